package apex.jorje.lsp.impl.concurrency;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cached pool of threads. The JSON-RPC connection runs its message reader on it for the
 * server's lifetime; the threads are not daemons, because that reader is what keeps the process
 * alive once the launcher's main returns (exit ends it).
 */
public class ExecutorServiceProvider implements Provider<ExecutorService> {

    @Override
    public ExecutorService get() {
        // Starts a thread for each task that finds no idle one, and reuses idle threads. Threads
        // are named apex-lsp-0, apex-lsp-1, and so on.
        return Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("apex-lsp-%d").setDaemon(false).build());
    }
}
