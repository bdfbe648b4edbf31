package apex.jorje.lsp.impl.connection;

import apex.jorje.lsp.api.connection.ConnectionStreamProvider;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects over the process's standard input and output. Once initialized, System.out points at
 * System.err, so stray prints cannot corrupt the protocol stream.
 */
public class StandardIoProvider implements ConnectionStreamProvider {

    private InputStream inputStream;
    private OutputStream outputStream;

    @Override
    public synchronized void initialize() {
        // The guard makes later calls no-ops. A second run would otherwise capture the redirected
        // System.out, which is System.err by then, as the protocol stream.
        if (outputStream == null) {
            inputStream = System.in;
            outputStream = System.out;
            // Must come after the real stdout is saved; in the other order protocol output would
            // go to stderr.
            System.setOut(System.err);
        }
    }

    @Override
    public synchronized InputStream getInputStream() {
        Preconditions.checkState(inputStream != null, "initialize() must be called first");
        return inputStream;
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        Preconditions.checkState(outputStream != null, "initialize() must be called first");
        return outputStream;
    }
}
