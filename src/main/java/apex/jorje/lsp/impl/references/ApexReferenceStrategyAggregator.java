/*
 * Runs every injected reference strategy for one cursor position and concatenates their locations
 * into a single list, timing the whole pass and logging the elapsed milliseconds with the document
 * URI. A strategy that throws is logged and reported through telemetry, and the loop moves on to
 * the next one, so a failure only drops that strategy's own results.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexReferenceStrategyAggregator implements ReferenceStrategy {

  private static final Logger logger = LoggerFactory.getLogger(ApexReferenceStrategyAggregator.class);

  private final Set<ReferenceStrategy> strategies;
  private final TelemetryHandler telemetryHandler;

  @Inject
  public ApexReferenceStrategyAggregator(Set<ReferenceStrategy> referenceStrategies) {
    strategies = referenceStrategies;
    telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public List<? extends Location> provideReferences(TextDocumentPositionParams params) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    // One telemetry record is made per call, so each failing strategy appends its error to it and
    // sends it again, and a later send also carries the earlier errors.
    var telemetryData = new TelemetryData(ApexReferenceStrategyAggregator.class.getSimpleName());
    
    List<Location> items = Lists.newArrayList();

    for (ReferenceStrategy strategy : strategies) {
      try {
        // Results are appended in the set's iteration order, and duplicates across strategies are
        // kept.
        items.addAll(strategy.provideReferences(params));
      } catch (Exception e) {
        String errorTitle = String.format("Encountered an error with strategy %s", strategy);
        logger.error(errorTitle, e);
        telemetryData.addError(errorTitle, e);
        telemetryHandler.send(telemetryData);
      }
    }

    stopwatch.stop();
    logger.info("Find References for {} took {} ms.", params.getTextDocument().getUri(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

    return items;
  }

}
