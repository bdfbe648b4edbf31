package apex.jorje.services.printers;

/**
 * The settings a print runs with; printers hand it on to the printers they call. The standard
 * context, {@link PrintContexts#standard()}, is the only one there is so far.
 */
public final class PrintContext {
    /**
     * Package-private: outside this package, a context comes only from PrintContexts.
     */
    PrintContext() {}
}
