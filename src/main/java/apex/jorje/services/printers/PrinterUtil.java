/*
 * A singleton made at class load wraps one StandardPrinterFactory; get and getFactory return that
 * same instance and factory on every call.
 */
package apex.jorje.services.printers;

/**
 * Holds the standard printer factory.
 */
public final class PrinterUtil {
  private static final PrinterUtil INSTANCE = new PrinterUtil(new StandardPrinterFactory());

  private final PrinterFactory factory;

  private PrinterUtil(PrinterFactory factory) {
    this.factory = factory;
  }

  public static PrinterUtil get() {
    return INSTANCE;
  }

  public PrinterFactory getFactory() {
    return factory;
  }
}
