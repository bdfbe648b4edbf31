package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for reporting detected deadlocks.
 */

public class DeadlockDetection {
    /**
     * Set containing only thread IDs of threads marked as deadlocked or blocked.
     */
    private static final Set<Long> blockedThreadIds = new HashSet<>();

    /**
     * Instance of the TelemetryHandler class to send telemetry events to
     */
    private final TelemetryHandler telemetryHandler = TelemetryFactory.getTelemetryHandler();

    private static final Logger logger = LoggerFactory.getLogger(DeadlockDetection.class);

    /**
     * Checks for if any blocked threads have been detected.
     * 
     * A deadlock is reported for a thread that was already found deadlocked on an
     * earlier check. The saved thread IDs are cleared whenever a check finds no
     * deadlocks.
     */
    public void checkForBlockedThreads() {
        logger.debug("Checking for blocked threads");

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // findDeadlockedThreads returns null when nothing is deadlocked, and getBlockedThreads
        // turns that into an empty array.
        long[] blockedThreadIds = getBlockedThreads(threadMXBean);
        // Clear saved and blocked threads if there's no deadlocks. That way, if the
        // same thread ID is detected again on a future dispatch, we assume it's the
        // result of a new deadlock and not the same one that happened a while ago.
        if (blockedThreadIds.length == 0) {
            clearBlockedThreads();
            return;
        }

        // Example: thread 7 deadlocked on the first check is only recorded; if it is still
        // deadlocked on the second check it is reported, and again on every later check while the
        // deadlock lasts.
        for (long threadId : blockedThreadIds) {
            // Report only threads that were already seen deadlocked on an earlier check
            if (DeadlockDetection.blockedThreadIds.contains(threadId)) {
                reportDeadlock(threadId, threadMXBean);
            }

            DeadlockDetection.blockedThreadIds.add(threadId);
        }
    }

    /**
     * The set is static, so every instance shares the same history, and HashSet is not
     * synchronized, so checks must not run at the same time on different threads.
     */
    private static long[] getBlockedThreads(ThreadMXBean threadMXBean) {
        return Optional.ofNullable(threadMXBean.findDeadlockedThreads()).orElse(new long[0]);
    }

    private void reportDeadlock(long threadId, ThreadMXBean threadMXBean) {
        // getThreadInfo returns null when the thread has ended since detection.
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(threadId);
        DeadlockDetectionException deadlockDetectionException = new DeadlockDetectionException();
        // The exception carries the deadlocked thread's stack, not the stack of the checking
        // thread.
        deadlockDetectionException.setStackTrace(threadInfo.getStackTrace());

        TelemetryData telemetryData = new TelemetryData("Deadlock-Detected");
        telemetryData.add(deadlockDetectionException);
        telemetryHandler.send(telemetryData);
        logger.error("Deadlock Detected", deadlockDetectionException);
    }

    public void clearBlockedThreads() {
        blockedThreadIds.clear();
    }
}
