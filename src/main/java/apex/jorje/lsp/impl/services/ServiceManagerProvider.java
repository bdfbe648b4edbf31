/*
 * Builds one Guava ServiceManager at injection time over the prelude service and the deadlock
 * detection service, then returns that same instance from every get, so callers start and stop
 * both together; the set gives no order between the two.
 */
package apex.jorje.lsp.impl.services;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Set;

@Singleton
public class ServiceManagerProvider implements Provider<ServiceManager> {

  private final ServiceManager serviceManager;

  @Inject
  public ServiceManagerProvider(
      ApexPreludeManagedService apexPrelude, DeadlockDetectionService deadlockDetectionService) {
    Set<Service> services = Sets.newHashSet(apexPrelude);

    services.add(deadlockDetectionService);

    serviceManager = new ServiceManager(services);
  }

  @Override
  public ServiceManager get() {
    return serviceManager;
  }
}
