/*
 * Supplies method-name completions by handing a MethodProcessor to the shared
 * NamesCompletionStrategies routine, which calls back processClass with a compiled type and the
 * list to fill. The processor checks the text on the current line up to the cursor. After a
 * lowercase word followed by "override " it offers only overridable, visible instance methods,
 * built as method declarations. Otherwise it offers static methods plus visible instance methods
 * as ordinary items. A bad location is logged and sent to telemetry, and the processor then falls
 * back to the ordinary list.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.NamesCompletionStrategies;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.visibility.Visibility;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MethodNamesCompletionStrategy implements CompletionStrategy {
  private static final Logger logger = LoggerFactory.getLogger(MethodNamesCompletionStrategy.class);
  private final ApexCompilerService compilerService;
  private final ApexDocumentService documentService;
  private final CompletionActivationFactory factory;
  private final DocumentationService documentation;
  private final TelemetryHandler telemetryHandler;

  @Inject
    public MethodNamesCompletionStrategy(
      ApexCompilerService compilerService,
      ApexDocumentService documentService,
      CompletionActivationFactory factory,
      DocumentationService documentation) {
    this.compilerService = compilerService;
    this.documentService = documentService;
    this.factory = factory;
    this.documentation = documentation;
    // The telemetry handler comes from a static factory rather than through injection like the
    // other dependencies.
    this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
    // The document is looked up again here for the processor. If it is absent, the processor gets
    // null, and override detection then always answers false.
    return NamesCompletionStrategies.provideCompletions(
        params,
        documentService,
        compilerService,
        factory,
        new MethodProcessor(
            documentService.retrieve(URI.create(params.getTextDocument().getUri())),
            params.getPosition()));
  }

  /**
   * The class is non-static so its lambdas can reach the enclosing strategy's documentation
   * service. Each instance holds the document and cursor of a single request.
   */
  private class MethodProcessor implements NamesCompletionStrategies.NameProcessor {
    private final Document doc;
    private final Position position;

    MethodProcessor(Optional<Document> doc, Position position) {
      this.position = position;
      // Null marks a document the service could not find. isVirtualMethodOverride checks for it
      // before doing any offset arithmetic.
      this.doc = doc.orElse(null);
    }

    @Override
    public void processClass(TypeInfo compiledType, List<CompletionItem> items) {
      // The two branches differ as follows. The override branch skips static methods, adds the
      // isOverridableMethod filter, and builds items with transformMethodDeclaration instead of
      // transform.
      if (isVirtualMethodOverride()) {
        items.addAll(
            compiledType
                .virtualMethods()
                .getInstance()
                .stream()
                .filter(m -> !NamesCompletionStrategies.isFilteredOutMethod(m, compiledType))
                .filter(NamesCompletionStrategies::isOverridableMethod)
                .filter(
                    m ->
                        Visibility.isMemberVisibleThroughModifiers(
                            new TestAccessEvaluator(),
                            compiledType,
                            m.getDefiningType(),
                            m.getModifiers(),
                            false))
                .map(
                    m ->
                        CompletionItemTransformer.transformMethodDeclaration(
                            m, MethodNamesCompletionStrategy.this.documentation.getDocumentation(m)))
                .collect(Collectors.toList()));
      } else {
        // Static methods pass only the shared filter; unlike the instance methods below, they are
        // not checked for visibility.
        items.addAll(
            compiledType
                .methods()
                .getStatics()
                .stream()
                .filter(m -> !NamesCompletionStrategies.isFilteredOutMethod(m, compiledType))
                .map(
                    m ->
                        CompletionItemTransformer.transform(
                            m, MethodNamesCompletionStrategy.this.documentation.getDocumentation(m)))
                .collect(Collectors.toList()));

        // A fresh TestAccessEvaluator is built for every method checked, and visibility is judged
        // from compiledType toward each method's defining type.
        items.addAll(
            compiledType
                .virtualMethods()
                .getInstance()
                .stream()
                .filter(m -> !NamesCompletionStrategies.isFilteredOutMethod(m, compiledType))
                .filter(
                    m ->
                        Visibility.isMemberVisibleThroughModifiers(
                            new TestAccessEvaluator(),
                            compiledType,
                            m.getDefiningType(),
                            m.getModifiers(),
                            false))
                .map(
                    m ->
                        CompletionItemTransformer.transform(
                            m,
                            "05/",
                            MethodNamesCompletionStrategy.this.documentation.getDocumentation(m)))
                .collect(Collectors.toList()));
      }
    }

    /**
     * Returns true only when the line text from its start up to the cursor ends in a lowercase
     * modifier followed by "override ". Null input or a bad location gives false.
     */
    private Boolean isVirtualMethodOverride() {
      boolean isOverridable = false;
      TelemetryData telemetryData = new TelemetryData("MethodNamesCompletionStrategy");

      // This early exit happens before any telemetry is sent, even though the telemetry object was
      // already created.
      if (doc == null || position == null) return isOverridable;
      try {
        int endOffset = Locations.getOffset(doc, position);
        int lineNumber = doc.getLineNumberOfOffset(endOffset);
        int startOffset = doc.getLineOffset(lineNumber);
        // The substring runs from the start of the cursor's line to the cursor, so text after the
        // cursor is ignored.
        String lineText = doc.getSource().substring(startOffset, endOffset);
        // Because matches requires the whole string to match, "  public override " qualifies.
        // "public override" (no trailing space), "Public override " (uppercase) and "x = public
        // override " do not.
        isOverridable = lineText.matches("^\\s*([a-z]+)\\s+override $");
      } catch (BadLocationException ble) {
        final String errorTitle =
            "Encountered a bad location while building method autocompletions.";
        logger.error(errorTitle, ble);
        telemetryData.addError(errorTitle, ble);
        telemetryHandler.send(telemetryData);
      }

      return isOverridable;
    }
  }
}
