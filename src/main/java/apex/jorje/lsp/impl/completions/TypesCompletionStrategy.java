/*
 * Suggests type names from the Apex index for the prefix at the cursor, skipping constructor
 * contexts. For each prefix it searches twice, once as typed and once with "System." prepended, so
 * that System types can be reached without the namespace. Both results go through
 * getSystemTypeCompletionItems, which holds the index read lock, filters the type ids and drops
 * dotted labels. The combined list is deduplicated before it is returned.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.ConstructorContextUtil;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TypesCompletionStrategy implements CompletionStrategy {
  private static final Logger logger = LoggerFactory.getLogger(TypesCompletionStrategy.class);
  /**
   * A Provider is held instead of the index itself, so a fresh index instance is fetched on every
   * search.
   */
  private final Provider<IApexIndex> apexIndexProvider;
  private final ApexDocumentService documentService;
  private final CompletionActivationFactory factory;
  private final ConstructorContextUtil constructorUtil;
  private final TelemetryHandler telemetryHandler;

  @Inject
  public TypesCompletionStrategy(
      Provider<IApexIndex> apexIndexProvider,
      ApexDocumentService documentService,
      CompletionActivationFactory factory,
      ConstructorContextUtil constructorUtil) {
    this.apexIndexProvider = apexIndexProvider;
    this.documentService = documentService;
    this.factory = factory;
    this.constructorUtil = constructorUtil;
    this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {

    Optional<Document> optDoc = documentService.retrieve(URI.create(params.getTextDocument().getUri()));

    List<CompletionItem> items = Lists.newArrayList();

    TelemetryData telemetryData = new TelemetryData("TypesCompletionStrategy");

    optDoc.ifPresent(
        doc -> {
          try {
            // Constructor contexts get nothing from this strategy. The lambda's return leaves the
            // list empty, and it is still passed through dedup.
            if (constructorUtil.isConstructorContext(doc, params.getPosition())) {
              return;
            }

            PrefixCompletionActivationStrategy strategy =
                factory.createPrefixBasedStrategy(doc, params.getPosition());

            strategy
                .getCompletionPrefix()
                .ifPresent(
                    prefix -> {

                      // This first search, with the prefix as typed, drops every type whose Apex
                      // name begins with "System.", unless the user typed that namespace.
                      items.addAll(getSystemTypeCompletionItems(prefix));
                      // System types only survive the filter when the prefix itself starts
                      // with "System.", so search again with it prepended
                      items.addAll(getSystemTypeCompletionItems("System." + prefix));
                    });
          } catch (BadLocationException ble) {
            final String errorTitle = "Encountered a bad location while providing completion";
            logger.error(errorTitle, ble);
            telemetryData.addError(errorTitle, ble);
            telemetryHandler.send(telemetryData);
          }
        });

    // The two searches can return the same item, so the results are deduplicated before they are
    // returned.
    return CompletionItemTransformer.dedup(items);
  }

  /**
   * fullPrefix both drives the fuzzy search and decides whether System types may stay. The result
   * is then built by transform, using the same prefix.
   */
  private List<CompletionItem> getSystemTypeCompletionItems(String fullPrefix) {
    IApexIndex apexIndex = apexIndexProvider.get();
    // The read lock is held for the whole search and transform, and try-with-resources releases it
    // even if either throws. The variable itself is never read.
    try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
      // A type id survives if its Apex name does not start with "System.", or if fullPrefix does,
      // in both cases ignoring case. With fullPrefix "Str", any "System."-prefixed id is dropped;
      // with "System.Str", it is kept.
      List<IApexTypeId> typeIds =
          apexIndex
              .fuzzyFindTypeIds(fullPrefix)
              .stream()
              .filter(
                  id ->
                      !StringUtils.startsWithIgnoreCase(id.getApexName(), "System.")
                          || StringUtils.startsWithIgnoreCase(fullPrefix, "System."))
              .collect(Collectors.toList());
      // Items whose label contains a dot are discarded, so only single-segment labels are offered.
      return CompletionItemTransformer.transform(fullPrefix, typeIds)
          .stream()
          .filter(item -> !StringUtils.contains(item.getLabel(), "."))
          .collect(Collectors.toList());
    }
  }
}
