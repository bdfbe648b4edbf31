/*
 * Completes the trigger keyword, and after "trigger." the trigger context variable names, but only
 * in trigger files. A prefix-based activation strategy at the cursor decides the case. At a
 * top-level position it returns a single "trigger" item. Elsewhere, the completion prefix is
 * matched case-insensitively and, on a match, the fixed list of variable names is transformed into
 * items. Non-trigger URIs and unknown documents give an empty list, and a bad location is logged
 * and sent to telemetry.
 */
package apex.jorje.lsp.impl.completions.triggers;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.CompletionActivationFactory;
import apex.jorje.lsp.impl.completions.CompletionItemBuilder;
import apex.jorje.lsp.impl.completions.CompletionItemTransformer;
import apex.jorje.lsp.impl.completions.PrefixCompletionActivationStrategy;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.SourceFiles;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TriggerKeywordCompletionStrategy implements CompletionStrategy {
    /**
     * Fixed names offered after "trigger."; the list is immutable and passed to the transformer as
     * it stands.
     */
    private static final List<String> TRIGGER_VARIABLES = ImmutableList.of(
            "isExecuting", "isInsert", "isUpdate", "isDelete", "isBefore",
            "isAfter", "isUndelete", "new", "newMap", "old", "oldMap", "size"
    );

    private static final Logger logger = LoggerFactory.getLogger(TriggerKeywordCompletionStrategy.class);
    private final ApexDocumentService documentService;
    private final CompletionActivationFactory factory;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public TriggerKeywordCompletionStrategy(ApexDocumentService documentService,
                                            CompletionActivationFactory factory) {
        this.documentService = documentService;
        this.factory = factory;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {

        TelemetryData telemetryData = new TelemetryData(TriggerKeywordCompletionStrategy.class.getSimpleName());

        // Checked before the document lookup, so non-trigger files return at once.
        if (!SourceFiles.isTrigger(params.getTextDocument().getUri())) {
            return Collections.emptyList();
        }

        Optional<Document> optDoc = documentService.retrieve(URI.create(params.getTextDocument().getUri()));

        List<CompletionItem> items = Lists.newArrayList();

        optDoc.ifPresent(doc -> {
            PrefixCompletionActivationStrategy strategy = factory.createPrefixBasedStrategy(doc, params.getPosition());
            // A top-level position gets only the keyword item and never the variable list.
            if (strategy.shouldSuggestTopLevel()) {
                items.add(new CompletionItemBuilder("trigger")
                        .kind(CompletionItemKind.Variable)
                        .insertText("trigger")
                        .sortText("03/trigger")
                        .build());
            } else {
                try {
                    // getCompletionPrefix may throw BadLocationException, and an empty prefix adds
                    // nothing.
                    strategy.getCompletionPrefix().ifPresent(prefix -> {
                        // The whole prefix must match, ignoring case. "Trigger.is" and "TRIGGER."
                        // match, but "trigger" with no dot, "trigger.new.size" and "trigger.is_x"
                        // do not.
                        if (prefix.matches("(?i)trigger\\.[a-z]*")) {
                            items.addAll(CompletionItemTransformer.transformTriggerVariables(TRIGGER_VARIABLES));
                        }
                    });
                } catch (BadLocationException ble) {
                    // Only the prefix lookup can fail here, so the list is returned empty.
                    String errorTitle = "Encountered a bad location while providing trigger keyword completion";
                    logger.error(errorTitle, ble);
                    telemetryData.addError(errorTitle, ble);
                    telemetryHandler.send(telemetryData);
                }
            }
        });
        return items;
    }
}
