/*
 * Calls DeadlockDetection's blocked-thread check on a fixed schedule from Guava's
 * scheduled-service thread, reusing one checker instance for every run.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.impl.utils.DeadlockDetection;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

@Singleton
public class DeadlockDetectionService extends AbstractScheduledService {
  private static final int INTERVAL_SECONDS = 30;

  private final DeadlockDetection deadlockDetection = new DeadlockDetection();

  @Inject
  public DeadlockDetectionService() {}

  @Override
  protected void runOneIteration() throws Exception {
    deadlockDetection.checkForBlockedThreads();
  }

  @Override
  protected Scheduler scheduler() {
    // The first run happens at once on start, then every 30 seconds; an exception from a run stops
    // the schedule and fails the service.
    return Scheduler.newFixedRateSchedule(0, INTERVAL_SECONDS, TimeUnit.SECONDS);
  }
}
