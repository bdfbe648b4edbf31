/*
 * Creates one shared instance lazily on the first getElephant call and returns it afterwards.
 */
package apex.jorje.lsp.impl.telemetry;

public class Elephant {
  private static Elephant instance;

  public static Elephant getElephant() {
    if (instance == null) {
      instance = new Elephant();
    }
    return instance;
  }

  private Elephant() {
  }
}
