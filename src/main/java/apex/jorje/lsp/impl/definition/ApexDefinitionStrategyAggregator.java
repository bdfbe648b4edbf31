/*
 * Answers go-to-definition requests by asking every injected definition strategy and concatenating
 * their locations in the set's iteration order. A strategy that throws is logged and reported
 * through telemetry, and the rest still run, so one failure never empties the whole answer. The
 * total time for all strategies is logged for each request.
 */
package apex.jorje.lsp.impl.definition;

import apex.jorje.lsp.api.definition.DefinitionStrategy;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApexDefinitionStrategyAggregator implements DefinitionStrategy {

    private static final Logger logger = LoggerFactory.getLogger(ApexDefinitionStrategyAggregator.class);

    /**
     * The injected set of strategies whose results are merged.
     */
    private final Set<DefinitionStrategy> strategies;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public ApexDefinitionStrategyAggregator(Set<DefinitionStrategy> definitionStrategies) {
        this.strategies = definitionStrategies;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<? extends Location> provideDefinition(TextDocumentPositionParams params) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // One telemetry record serves the whole request and is sent after each failing strategy.
        TelemetryData telemetryData = new TelemetryData(ApexDefinitionStrategyAggregator.class.getSimpleName());

        List<Location> items = Lists.newArrayList();
        for (DefinitionStrategy strategy: strategies) {
            try {
                // Results are appended without removing duplicates, so two strategies finding the
                // same location report it twice.
                items.addAll(strategy.provideDefinition(params));
            } catch (Exception e) {
                final String errorTitle = String.format("Encountered an error with strategy %s", strategy);
                logger.error(errorTitle, e);
                telemetryData.addError(errorTitle, e);
                telemetryHandler.send(telemetryData);
            }
        }
        stopwatch.stop();
        // The elapsed time includes strategies that failed.
        logger.info("Definition for {} took {} ms.", params.getTextDocument().getUri(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Empty when no strategy found anything or every strategy threw.
        return items;
    }
}
