/*
 * Gathers completion items from every injected strategy for a cursor position and returns them as
 * one list. First it checks whether the position is inside a string literal; if so, no strategy
 * runs and the list is empty. A strategy that throws is logged, reported to telemetry and skipped.
 * When DebugOptions enables completion statistics, the total time and each strategy's time and
 * item count are added to telemetry and logged.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.debug.DebugOptions;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a singleton, one instance is shared by every completion request, together with its strategies
 * and services.
 */
@Singleton
public class ApexCompletionStrategyAggregator implements CompletionStrategy {

    private final Logger logger;
    private final Set<CompletionStrategy> strategies;
    private final ApexDocumentService documentService;
    private final CompletionActivationFactory factory;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public ApexCompletionStrategyAggregator(Set<CompletionStrategy> completionStrategies,
                                            ApexDocumentService documentService,
                                            CompletionActivationFactory factory) {
        this.strategies = completionStrategies;
        this.documentService = documentService;
        this.factory = factory;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
        logger = LoggerFactory.getLogger(ApexCompletionStrategyAggregator.class);
    }

    /**
     * Same wiring as the injected constructor, but the caller supplies the logger instead of
     * having it created here.
     */
    public ApexCompletionStrategyAggregator(Set<CompletionStrategy> completionStrategies,
                                            ApexDocumentService documentService,
                                            CompletionActivationFactory factory,
                                            Logger logger) {
        this.strategies = completionStrategies;
        this.documentService = documentService;
        this.factory = factory;
        this.logger = logger;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Shared by strategy errors and the statistics below, so it may be sent once per failure
        // and again at the end.
        TelemetryData telemetryData = new TelemetryData("Apex-Completions");
        List<CompletionItem> items = Lists.newArrayList();

        // Only strategies that return normally are recorded here; failed ones leave no entry.
        List<StrategyStatistics> statistics = new ArrayList<>();

        // Skip all strategies when the position is inside a string literal.
        if (isOutsideStringLiteralContext(params)) {
            for (CompletionStrategy strategy : strategies) {
                try {
                    // Measures just this strategy's provideCompletions call, read right after it
                    // returns.
                    Stopwatch strategyTime = Stopwatch.createStarted();
                    List<CompletionItem> strategyItems = strategy.provideCompletions(params);

                    statistics.add(new StrategyStatistics(
                            strategy.getClass().getSimpleName(),
                            strategyTime.elapsed(TimeUnit.MILLISECONDS),
                            strategyItems.size())
                    );

                    items.addAll(strategyItems);
                } catch (Exception e) {
                    String errorTitle = String.format("Encountered an error with strategy %s", strategy);
                    logger.error(errorTitle, e);
                    telemetryData.addError(errorTitle, e);
                    telemetryHandler.send(telemetryData);
                }
            }
        }

        // Stopped before the statistics are assembled, so the reported total leaves out logging
        // and telemetry work.
        stopwatch.stop();

        // Send elapsed time
        if (DebugOptions.shouldPrintCompletionStatistics()) {
            long executionTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            telemetryData.addExecutionTime(executionTime);
            logger.info("Completions for {} took {} ms.", params.getTextDocument().getUri(), executionTime);
            for (StrategyStatistics stat : statistics) {
                // A strategy class named Foo yields the keys "Foo-time" and "Foo-size".
                telemetryData.add(String.format("%s-time", stat.name), stat.time.longValue());
                telemetryData.add(String.format("%s-size", stat.name), stat.size);
                stat.printStats(logger);
            }
            telemetryHandler.send(telemetryData);
        }
        return items;
    }

    /**
     * Returns false when the position is inside a string literal,
     * in which case no completions are created.
     */
    private boolean isOutsideStringLiteralContext(TextDocumentPositionParams params) {
        // Starts from true, so an unknown URI or a BadLocationException leaves completions
        // enabled. Only a successful analysis that finds a string literal turns them off.
        String uri = params.getTextDocument().getUri();
        Optional<Document> optDoc = this.documentService.retrieve(URI.create(uri));
        TelemetryData telemetryData = new TelemetryData("Apex-Completions");
        // A MutableBoolean is used because the lambda below cannot assign to a local variable.
        MutableBoolean outsideStringLiteral = new MutableBoolean(true);
        optDoc.ifPresent(doc -> {
            // The strategy is built per request from the document and cursor position, and
            // analyze() runs before isStringLiteral() is read.
            StringCompletionActivationStrategy strategy = factory.createStringBasedStrategy(doc, params.getPosition());
            try {
                strategy.analyze();
                if (strategy.isStringLiteral()) {
                    outsideStringLiteral.setValue(false);
                }
            } catch (BadLocationException ble) {
                String errorTitle = "Encountered a bad location while providing completion";
                logger.error(errorTitle, ble);
                telemetryData.addError(errorTitle, ble);
                telemetryHandler.send(telemetryData);
            }
        });
        return outsideStringLiteral.getValue();
    }

    /**
     * Holds one successful strategy's class name, elapsed milliseconds and item count for the
     * statistics output.
     */
    private static class StrategyStatistics {
        private final String name;
        private final Long time;
        private final int size;

        public StrategyStatistics(String name, Long time, int size) {
            this.name = name;
            this.time = time;
            this.size = size;
        }

        /**
         * Prints one line per strategy in the form "Strategy: Foo; Time Taken [ms]: 12; Number of
         * Items Added: 3".
         */
        public void printStats(Logger logger) {
            logger.info("Strategy: " + name + "; Time Taken [ms]: " + time + "; Number of Items Added: " + size);
        }
    }
}
