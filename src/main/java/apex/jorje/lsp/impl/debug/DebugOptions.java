package apex.jorje.lsp.impl.debug;

/**
 * Diagnostic switches, off by default, turned on with system properties.
 */
public final class DebugOptions {

    /** Logs every JSON-RPC message. */
    public static final String TRACE_PROTOCOL = "apex-lsp.traceProtocol";
    /** Logs how many items each completion strategy contributed and how long it took. */
    public static final String PRINT_COMPLETION_STATISTICS = "apex-lsp.printCompletionStatistics";

    private DebugOptions() {
    }

    public static boolean shouldTraceProtocol() {
        // Boolean.getBoolean is true only for the value "true", in any case. It is read on every
        // call, so it can change at run time.
        return Boolean.getBoolean(TRACE_PROTOCOL);
    }

    public static boolean shouldPrintCompletionStatistics() {
        return Boolean.getBoolean(PRINT_COMPLETION_STATISTICS);
    }
}
