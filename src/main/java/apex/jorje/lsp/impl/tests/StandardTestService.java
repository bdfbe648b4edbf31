/*
 * Lists the test methods recorded in the Apex index and turns each into a TestMethod holding its
 * name, its defining type's Apex name and a location built from that type's file. The index is
 * read under its read lock. Any exception is logged and sent as telemetry instead of being thrown,
 * so callers always receive a completed future.
 */
package apex.jorje.lsp.impl.tests;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.Locations;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StandardTestService implements TestService {

  private static final Logger logger = LoggerFactory.getLogger(StandardTestService.class);

  private final TelemetryHandler telemetryHandler;
  private final Provider<IApexIndex> apexIndexProvider;

  @Inject
  public StandardTestService(Provider<IApexIndex> apexIndexProvider) {
    this.apexIndexProvider = apexIndexProvider;
    // The handler comes from the factory rather than through injection.
    telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public CompletableFuture<List<TestMethod>> getTestMethods() {
    IApexIndex apexIndex = apexIndexProvider.get();
    List<TestMethod> result = Lists.newArrayList();
    // A telemetry record is created on every call but sent only when an exception occurs.
    TelemetryData telemetryData = new TelemetryData("StandardTestService");

    try (IReader ignore = apexIndex.getDb().acquireReadLock()) {
      // addAll runs only after the whole stream has been collected, so a failure partway through
      // leaves the result empty rather than partial.
      result.addAll(
          apexIndex
              .getTestMethods()
              .stream()
              .map(
                  m -> {
                    // URI.create throws IllegalArgumentException for a filename that is not a
                    // valid URI; the catch below then yields an empty list.
                    URI uri = URI.create(m.getDefiningType().getFile().getFilename());
                    return new TestMethod(
                        m.getMethodName(),
                        m.getDefiningType().getTypeId().getApexName(),
                        Locations.from(uri, m.getLocation()));
                  })
              .collect(Collectors.toList()));
    } catch (Exception e) {
      String errorTitle = "Error trying to get test method info";
      logger.error(errorTitle, e);
      telemetryData.addError(errorTitle, e);
      telemetryHandler.send(telemetryData);
    }

    // All work has already run on the caller's thread, so the future is returned already
    // completed.
    return CompletableFuture.completedFuture(result);
  }
}
