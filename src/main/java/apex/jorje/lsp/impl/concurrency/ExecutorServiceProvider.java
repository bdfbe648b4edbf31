package apex.jorje.lsp.impl.concurrency;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cached pool of daemon threads. The JSON-RPC connection runs its message reader on it for the
 * server's lifetime.
 */
public class ExecutorServiceProvider implements Provider<ExecutorService> {

    @Override
    public ExecutorService get() {
        return Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("apex-lsp-%d").setDaemon(true).build());
    }
}
