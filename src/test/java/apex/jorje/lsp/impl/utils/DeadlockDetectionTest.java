/*
 * Builds a real two-thread deadlock and checks that DeadlockDetection reports it as telemetry on
 * the language client. A proxy client records each telemetryEvent argument, Guice wires the
 * telemetry classes around it, and two checks run: the first reports nothing, the second one event
 * per thread.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.StandardTelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Singleton;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

public class DeadlockDetectionTest {

    @Test
    @SuppressWarnings("unchecked")
    public void deadlockOfTwoThreadsIsReportedThroughTelemetry() throws Exception {
        // Synchronized because telemetry may be added from another thread while the test thread
        // reads the list.
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        ServerSetup serverSetup = new ServerSetup();
        // Only telemetryEvent does anything: it records its first argument, the event.
        serverSetup.setLanguageClient((ExtendedLanguageClient) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {ExtendedLanguageClient.class},
            (proxy, method, args) -> {
                if (method.getName().equals("telemetryEvent")) {
                    events.add(args[0]);
                }
                return null;
            }));
        Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServerSetup.class).toInstance(serverSetup);
                bind(TelemetryHandler.class).to(StandardTelemetryHandler.class).in(Singleton.class);
                // Eager, so it is built inside createInjector; the injector is otherwise unused.
                bind(TelemetryFactory.class).asEagerSingleton();
            }
        });

        ReentrantLock first = new ReentrantLock();
        ReentrantLock second = new ReentrantLock();
        // Each thread counts down after taking its outer lock and then waits, so neither reaches
        // for its inner lock before the other holds its outer one.
        CountDownLatch bothHeld = new CountDownLatch(2);
        Thread a = lockInOrder(first, second, bothHeld);
        Thread b = lockInOrder(second, first, bothHeld);
        try {
            assertThat(bothHeld.await(5, TimeUnit.SECONDS), is(true));
            // The latch doesn't prove both threads are blocked yet, so this polls every 10 ms, up
            // to 500 times (about 5 seconds), until the JVM reports deadlocked threads.
            for (int i = 0; i < 500 && ManagementFactory.getThreadMXBean().findDeadlockedThreads() == null; i++) {
                Thread.sleep(10);
            }
            DeadlockDetection detection = new DeadlockDetection();
            detection.clearBlockedThreads();
            // The first check only records the deadlocked threads; the second reports each of them.
            detection.checkForBlockedThreads();
            assertThat(events, hasSize(0));
            detection.checkForBlockedThreads();
            assertThat(events, hasSize(2));
            Map<String, Map<String, String>> event = (Map<String, Map<String, String>>) events.get(0);
            assertThat(event.get("properties").get("Feature"), is("Deadlock-Detected"));
            assertThat(event.get("properties").get("Exception"), containsString(DeadlockDetectionException.class.getName()));
        } finally {
            // lockInterruptibly lets the blocked threads leave on interrupt.
            a.interrupt();
            b.interrupt();
            new DeadlockDetection().clearBlockedThreads();
        }
    }

    /**
     * Takes outer, meets the other thread at the latch, then blocks on inner; an interrupt at any
     * wait ends the thread.
     */
    private static Thread lockInOrder(ReentrantLock outer, ReentrantLock inner, CountDownLatch bothHeld) {
        Thread thread = new Thread(() -> {
            try {
                outer.lockInterruptibly();
                bothHeld.countDown();
                bothHeld.await();
                inner.lockInterruptibly();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Daemon so a stuck thread can't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
