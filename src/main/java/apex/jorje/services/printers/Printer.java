package apex.jorje.services.printers;

/**
 * Prints a node back to source text.
 */
public interface Printer<T> {
    /**
     * Returns the source text of x, handing ctx on to the printers of its parts.
     */
    String print(T x, PrintContext ctx);
}
