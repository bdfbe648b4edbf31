/*
 * Keeps one standard context, built at class load and returned by every standard() call.
 */
package apex.jorje.services.printers;

/**
 * The shared print contexts.
 */
public final class PrintContexts {
    private static final PrintContext STANDARD = new PrintContext();

    private PrintContexts() {}

    public static PrintContext standard() {
        return STANDARD;
    }
}
