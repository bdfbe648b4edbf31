package apex.jorje.lsp.api.debug;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/**
 * Breakpoint data of the workspace for the debugger, served as the requests
 * "debugger/lineBreakpoints" and "debugger/exceptionBreakpoints".
 */
@JsonSegment("debugger")
public interface DebuggerService {
    /**
     * The method name joins the "debugger" segment to form the request name, so renaming it
     * changes the protocol.
     */
    @JsonRequest
    CompletableFuture<List<LineBreakpointInfo>> lineBreakpoints();

    @JsonRequest
    CompletableFuture<List<ExceptionBreakpointInfo>> exceptionBreakpoints();
}
