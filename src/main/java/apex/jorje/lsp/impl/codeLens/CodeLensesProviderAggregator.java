/*
 * Merges the code lenses from every injected provider into one list and logs how long the whole
 * pass took for the document. A provider that throws is logged and reported to telemetry, and the
 * remaining providers still run. Results appear in the order the set iterates.
 */
package apex.jorje.lsp.impl.codeLens;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeLensesProviderAggregator implements CodeLensProvider {
    private static final Logger logger = LoggerFactory.getLogger(CodeLensesProviderAggregator.class);

    /**
     * The providers whose lenses are combined; results keep the set's iteration order.
     */
    private final Set<CodeLensProvider> codeLensProviders;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public CodeLensesProviderAggregator(Set<CodeLensProvider> codeLensProviders) {
        this.codeLensProviders = codeLensProviders;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<? extends CodeLens> provideCodeLenses(CodeLensParams codeLensParams) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<CodeLens> cmds = Lists.newLinkedList();
        // Errors from all providers go into this one object. Each failure sends it again, carrying
        // every error recorded so far.
        TelemetryData telemetryData = new TelemetryData(CodeLensesProviderAggregator.class.getSimpleName());
        codeLensProviders.forEach(codeLensProvider -> {
            try {
                // The try sits around each provider separately, so one failure does not drop the
                // lenses of the others.
                cmds.addAll(codeLensProvider.provideCodeLenses(codeLensParams));
            } catch (Exception e) {
                String errorTitle = String.format("Encountered an error with code lens provider %s", codeLensProvider);
                logger.error(errorTitle, e);
                telemetryData.addError(errorTitle, e);
                telemetryHandler.send(telemetryData);
            }
        });
        stopwatch.stop();
        // The logged time covers all providers, including any that failed.
        logger.info("CodeLens for {} took {} ms.", codeLensParams.getTextDocument().getUri(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return cmds;
    }
}
