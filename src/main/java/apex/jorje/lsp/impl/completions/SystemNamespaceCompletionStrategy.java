/*
 * Suggests namespace names from Namespaces.NAMESPACES for the prefix at the cursor, but only
 * outside constructor and member contexts. The document is fetched first. The two context checks
 * run in order, and either one ends the request with no items. A prefix-based activation strategy
 * from the factory then supplies the typed prefix. A missing document or missing prefix gives an
 * empty list, and a bad location is logged and reported to telemetry.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.ConstructorContextUtil;
import apex.jorje.lsp.impl.utils.MembersContextUtil;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SystemNamespaceCompletionStrategy implements CompletionStrategy {
  private static final Logger logger = LoggerFactory.getLogger(SystemNamespaceCompletionStrategy.class);
  private final ApexDocumentService documentService;
  private final CompletionActivationFactory factory;
  private final ConstructorContextUtil constructorUtil;
  private final MembersContextUtil membersContextUtil;
  private final TelemetryHandler telemetryHandler;

  @Inject
  SystemNamespaceCompletionStrategy(
      ApexDocumentService documentService,
      CompletionActivationFactory factory,
      ConstructorContextUtil constructorUtil,
      MembersContextUtil membersContextUtil) {
    this.documentService = documentService;
    this.factory = factory;
    this.constructorUtil = constructorUtil;
    this.membersContextUtil = membersContextUtil;
    this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
    List<CompletionItem> items = Lists.newArrayList();
    Optional<Document> optDoc = documentService.retrieve(URI.create(params.getTextDocument().getUri()));

    TelemetryData telemetryData = new TelemetryData("SystemNamespaceCompletionStrategy");

    optDoc.ifPresent(
        doc -> {
          try {
            // The return exits only the lambda, so the method still returns the empty list. Other
            // strategies cover these contexts.
            if (constructorUtil.isConstructorContext(doc, params.getPosition())) {
              return;
            }

            if (membersContextUtil.isMemberContext(doc, params.getPosition())) {
              return;
            }

            PrefixCompletionActivationStrategy strategy =
                factory.createPrefixBasedStrategy(doc, params.getPosition());

            // No prefix means no namespace items. An empty prefix lists every namespace, and a
            // non-empty one keeps labels that start with it, ignoring case.
            if (strategy.getCompletionPrefix().isPresent()) {
              String prefix = strategy.getCompletionPrefix().get();
              if (prefix.isEmpty()) {
                items.addAll(CompletionItemTransformer.transformNamespaces(Namespaces.NAMESPACES));
              } else {
                // For example, the prefix "da" keeps Database, Datacloud, DataRetrieval,
                // DataSource and DataWeave.
                items.addAll(
                    CompletionItemTransformer.transformNamespaces(Namespaces.NAMESPACES)
                        .stream()
                        .filter(ns -> StringUtils.startsWith(ns.getLabel().toLowerCase(), prefix.toLowerCase()))
                        .collect(Collectors.toList()));
              }
            }
          } catch (BadLocationException ble) {
            // Any items added before the exception remain, and the method still returns normally.
            final String errorTitle = "Encountered a bad location while providing namespace completion";
            logger.error(errorTitle, ble);
            telemetryData.addError(errorTitle, ble);
            telemetryHandler.send(telemetryData);
          }
        });

    return items;
  }
}
