package apex.jorje.lsp.api.tests;

import apex.jorje.lsp.impl.tests.TestMethod;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/**
 * The workspace's test methods, served to the client as the request "test/getTestMethods".
 */
@JsonSegment("test")
public interface TestService {
    /**
     * The method name joins the "test" segment to form the request name; renaming either changes
     * the protocol.
     */
    @JsonRequest
    CompletableFuture<List<TestMethod>> getTestMethods();
}
