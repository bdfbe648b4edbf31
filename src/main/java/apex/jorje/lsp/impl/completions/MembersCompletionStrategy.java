/*
 * Offers members for the cursor position. It retrieves the open document, asks MembersContextUtil
 * for candidate items at that position, and removes duplicate labels before returning them. A
 * document that is not found gives an empty list. A BadLocationException is logged and sent as
 * telemetry, and an empty list is returned.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.MembersContextUtil;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MembersCompletionStrategy implements CompletionStrategy {
    private static final Logger logger = LoggerFactory.getLogger(MembersCompletionStrategy.class);

    private final ApexDocumentService documentService;
    private final MembersContextUtil membersContextUtil;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public MembersCompletionStrategy(
        ApexDocumentService documentService,
        MembersContextUtil membersContextUtil
    ) {
        this.documentService = documentService;
        this.membersContextUtil = membersContextUtil;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<CompletionItem> provideCompletions(final TextDocumentPositionParams params) {
        String uri = params.getTextDocument().getUri();
        final Optional<Document> optDoc = documentService.retrieve(URI.create(uri));

        final List<CompletionItem> items = Lists.newArrayList();
        TelemetryData telemetryData = new TelemetryData("MembersCompletionStrategy");
        optDoc.ifPresent(
            doc -> {
                try {
                    List<CompletionItem> memberItems = membersContextUtil.getMemberCompletionItems(
                        doc,
                        params.getPosition()
                    );

                    // dedup keeps the first item for each label and returns the survivors ordered
                    // by label.
                    items.addAll(CompletionItemTransformer.dedup(memberItems));
                } catch (BadLocationException ble) {
                    // The error is both logged locally and sent as telemetry, and the caller still
                    // receives the empty list.
                    String errorTitle = "Encountered a bad location while providing completion";
                    logger.error(errorTitle, ble);
                    telemetryData.addError(errorTitle, ble);
                    telemetryHandler.send(telemetryData);
                }
            }
        );
        return items;
    }
}
