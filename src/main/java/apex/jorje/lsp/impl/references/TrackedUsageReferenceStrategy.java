/*
 * Finds references for the symbol under the cursor: it compiles the open document with a visitor
 * that records the symbol at the cursor offset, then picks a lookup by the symbol's kind. Types,
 * static methods, constructors, properties, dynamic members and fields use the index lookup by
 * key; local variables are searched only inside this document's compiled unit; instance methods
 * use the hierarchy walk so that overrides and implementations are included. If the document
 * cannot be retrieved or no symbol is found, the list stays empty.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.ReferenceLocationsUtil;
import apex.jorje.lsp.impl.visitors.ReferenceSourceVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackedUsageReferenceStrategy implements ReferenceStrategy {

  private static final Logger logger =
      LoggerFactory.getLogger(TrackedUsageReferenceStrategy.class);

  private final ApexCompilerService compilerService;
  private final ApexDocumentService documentService;
  private final Provider<IApexIndex> apexIndexProvider;
  private final ReferenceLocationProvider referenceLocationProvider;  
  private final TelemetryHandler telemetryHandler;

  @Inject
  public TrackedUsageReferenceStrategy(
      ApexCompilerService compilerService,
      ApexDocumentService documentService,
      Provider<IApexIndex> apexIndexProvider,
      ReferenceLocationProvider referenceLocationProvider) {
    this.compilerService = compilerService;
    this.documentService = documentService;
    this.apexIndexProvider = apexIndexProvider;
    this.referenceLocationProvider = referenceLocationProvider;
    this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public List<? extends Location> provideReferences(
      TextDocumentPositionParams params) {
    // URI.create throws on a URI with invalid syntax, and that exception is not caught here.
    URI docUri = URI.create(params.getTextDocument().getUri());
    Optional<Document> optDoc = documentService.retrieve(docUri);
    List<Location> items = Lists.newArrayList();
    var telemetryData = new TelemetryData(TrackedUsageReferenceStrategy.class.getSimpleName());

    optDoc.ifPresent(doc -> {
      try {
        // The visitor is given a character offset, so the LSP line and column position is
        // converted first; a bad position raises BadLocationException and is handled below.
        ReferenceSourceVisitor referenceSourceVisitor = new ReferenceSourceVisitor(
            Locations.getOffset(doc, params.getPosition()));
        // Compiling drives the visitor, and the returned CodeUnit is kept for the local-variable
        // search.
        CodeUnit codeUnit = compilerService.compile(doc, referenceSourceVisitor);
        Optional<Either<TypeInfo, Member>> refSymbol = referenceSourceVisitor.getSymbol();

        refSymbol.ifPresent(symbol -> {
          // The left side of the Either holds a type and the right side holds a member.
          if (symbol.getLeft() != null) {
            items.addAll(referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), symbol.getLeft()));
          } else if (symbol.getRight() != null) {
            Member memberSymbol = symbol.getRight();
            switch (memberSymbol.getMemberType()) {
              case LOCAL:
                // Locals are found by scanning this document's compiled unit rather than the
                // index, so every location is mapped with this document's URI.
                List<apex.jorje.data.Location> matchingLocations =
                    ReferenceLocationsUtil.getVariableReferenceLocations(codeUnit, (Variable) memberSymbol);
                List<Location> localVarLocations = matchingLocations.stream()
                    .map(ref -> Locations.from(docUri, ref))
                    .collect(Collectors.toList());
                items.addAll(localVarLocations);
                break;
              case METHOD:
                MethodInfo method = (MethodInfo) memberSymbol;
                // Static methods and constructors are looked up by their exact signature key,
                // without walking the type hierarchy.
                if (method.getModifiers().has(ModifierTypeInfos.STATIC) || method.isConstructor()) {
                  items.addAll(referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), method));
                } else {
                  // Instance methods take the hierarchy walk, which gets the index provider itself
                  // because it may need the index many times.
                  items.addAll(referenceLocationProvider.getInstanceMethodLocations(apexIndexProvider, compilerService, method));
                }
                break;
              case PROPERTY:
              case DYNAMIC:
              case FIELD:
                items.addAll(referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), memberSymbol));
                break;
              default:
                // An unknown member type is logged and reported, then thrown; it is not caught in
                // this method and reaches the caller, where the aggregator catches it per
                // strategy.
                String errorTitle = "Unknown member type encountered when processing find all references: " + memberSymbol.getMemberType().name();
                logger.error(errorTitle);
                telemetryData.add("Error" ,errorTitle);
                telemetryHandler.send(telemetryData);
                throw new UnexpectedCodePathException(errorTitle);
            }
          }
        });
      } catch (BadLocationException ble) {
        // The message says definition although this is a reference search; any locations already
        // gathered are still returned.
        String errorTitle = "Encountered a bad location while providing definition";
        logger.error(errorTitle, ble);
        telemetryData.addError(errorTitle, ble);
        telemetryHandler.send(telemetryData);
      }
    });

    return items;
  }
}
