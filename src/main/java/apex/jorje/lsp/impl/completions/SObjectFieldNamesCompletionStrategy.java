/*
 * Offers SObject field-name completions for a cursor position. It fetches the document and passes
 * a callback to ConstructorContextUtil.constructorContext, which supplies type info and the
 * parameters already used. CompletionItemTransformer.addObjectFields then appends matching fields
 * to a shared list. A missing document yields an empty list. A bad location is logged and sent to
 * telemetry instead of being thrown.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.ConstructorContextUtil;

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
public class SObjectFieldNamesCompletionStrategy implements CompletionStrategy {
  private static final Logger logger =
      LoggerFactory.getLogger(MembersCompletionStrategy.class);
  private final ApexDocumentService documentService;
  private final ConstructorContextUtil constructorUtil;
  private final DocumentationService documentation;
  private final TelemetryHandler telemetryHandler;

  @Inject
  public SObjectFieldNamesCompletionStrategy(
      ApexDocumentService documentService,
      ConstructorContextUtil constructorUtil,
      DocumentationService documentation) {

    this.documentService = documentService;
    this.constructorUtil = constructorUtil;
    this.documentation = documentation;
    this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {

    String uri = params.getTextDocument().getUri();

    Optional<Document> optDoc = documentService.retrieve(URI.create(uri));

    // The list is mutable because the callback lambda appends to it. It is returned as is,
    // possibly empty.
    List<CompletionItem> items = Lists.newArrayList();

    // A telemetry object is built for every request, but it is sent only when a bad location is
    // caught.
    TelemetryData telemetryData = new TelemetryData("SObjectFieldNamesCompletionStrategy");

    optDoc.ifPresent(
        doc -> {
          try {
            // If the exception comes after the callback has already added items, those items stay
            // in the returned list.
            constructorUtil.constructorContext(
                doc,
                params.getPosition(),
                (info, usedParams) ->
                    CompletionItemTransformer.addObjectFields(
                        items, info, usedParams, documentation));
          } catch (BadLocationException ble) {
            final String errorTitle = "Encountered a bad location while providing completion";
            logger.error(errorTitle, ble);
            telemetryData.addError(errorTitle, ble);
            telemetryHandler.send(telemetryData);
          }
        });

    return items;
  }
}
