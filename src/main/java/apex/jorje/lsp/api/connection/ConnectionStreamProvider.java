package apex.jorje.lsp.api.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams the JSON-RPC connection reads from and writes to.
 */
public interface ConnectionStreamProvider {

    /**
     * Sets up the streams; like both getters, it can fail with an IOException.
     */
    void initialize() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
