/*
 * Supplies member completions for a trigger context variable, but only in trigger files. For a
 * trigger URI with a stored document, the factory builds a validation-based activation strategy at
 * the cursor. If analysis finds a TriggerVariableExpression, that expression's resolved type is
 * turned into items. Otherwise the text "_();" is inserted at the cursor and the analysis is run
 * again on the resulting document. Non-trigger URIs and unknown documents give an empty list, and
 * a bad location is logged and sent to telemetry.
 */
package apex.jorje.lsp.impl.completions.triggers;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.CompletionActivationFactory;
import apex.jorje.lsp.impl.completions.CompletionItemTransformer;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.SourceFiles;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single shared instance is used; all fields are final and set in the constructor.
 */
@Singleton
public class TriggerContextVariablesCompletionStrategy implements CompletionStrategy {
    private static final Logger logger = LoggerFactory.getLogger(TriggerContextVariablesCompletionStrategy.class);
    private final ApexDocumentService documentService;
    private final CompletionActivationFactory factory;
    private final DocumentationService documentation;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public TriggerContextVariablesCompletionStrategy(ApexDocumentService documentService,
                                               CompletionActivationFactory factory, DocumentationService documentation) {
        this.documentService = documentService;
        this.factory = factory;
        this.documentation = documentation;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {

        TelemetryData telemetryData = new TelemetryData(TriggerContextVariablesCompletionStrategy.class.getSimpleName());

        // The URI check runs before any document lookup, so other file kinds cost nothing.
        if (!SourceFiles.isTrigger(params.getTextDocument().getUri())) {
            return Collections.emptyList();
        }

        String uri = params.getTextDocument().getUri();
        Optional<Document> optDoc = documentService.retrieve(URI.create(uri));

        List<CompletionItem> items = Lists.newArrayList();

        optDoc.ifPresent(doc -> {
            TriggerValidationBasedCompletionActivationStrategy strategy =
                    factory.createTriggerValidationBasedStrategy(doc, params.getPosition());
            try {
                // analyze must run before getExpression, which reads its result.
                strategy.analyze();
                if (strategy.getExpression().isPresent()) {
                    addCompletion(items, strategy.getExpression().get());
                } else {
                    // This path runs only when the first analysis found no trigger variable
                    // expression.
                    Position position = params.getPosition();
                    int lineOffset = doc.getLineOffset(position.getLine());
                    // The absolute offset is the line's start offset plus the character column.
                    int offset = lineOffset + position.getCharacter();

                    // The four-character text is placed at the cursor, so the code before the
                    // cursor is followed by a complete call statement for the second analysis.
                    String insertion = "_();";
                    // The second strategy gets the modified document and a position whose
                    // character is reduced by the insertion length. For example, character 12
                    // becomes 8.
                    TriggerValidationBasedCompletionActivationStrategy trickyClassStrategy =
                            factory.createTriggerValidationBasedStrategy(
                                    doc.insert(offset, insertion),
                                    new Position(params.getPosition().getLine(),
                                            params.getPosition().getCharacter() - insertion.length()));

                    trickyClassStrategy.analyze();
                    trickyClassStrategy.getExpression()
                            .ifPresent( expr -> addCompletion(items, expr));

                }
            } catch (BadLocationException ble) {
                // Reached when either analysis attempt fails on a location; any items already
                // added are still returned.
                String errorTitle = "Encountered a bad location while providing completion";
                logger.error(errorTitle, ble);
                telemetryData.addError(errorTitle, ble);
                telemetryHandler.send(telemetryData);
            }
        });
        return items;
    }

    private void addCompletion(List<CompletionItem> items, TriggerVariableExpression expr) {
        // An unresolved type adds nothing, so an expression the compiler could not type yields no
        // items.
        if (expr.getType().isResolved()) {
            items.addAll(CompletionItemTransformer.transform(
                    expr.getType(), expr.getDefiningType(), IdentifierContext.NONE, documentation));
        }
    }
}
