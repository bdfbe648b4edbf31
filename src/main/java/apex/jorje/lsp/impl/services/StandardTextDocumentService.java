/*
 * Serves LSP text-document requests for Apex by handing each one to an injected strategy or
 * provider. Most query handlers run on a background executor and time the work, record any
 * exception and send one telemetry record before the future completes. For anonymous Apex
 * documents, the hover, completion, definition and references handlers first wrap the stored body
 * in a synthetic class. They store that wrapped source under a temporary URI, rewrite the request
 * to point there with the line moved down by one, and remove the temporary source in the finally
 * block. Definition and reference results that land in the temporary document are mapped back to
 * the original URI with the line shift undone. Open, change, close and save notifications go
 * directly to the lifecycle handler.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.definition.DefinitionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.hover.HoverProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.SourceFiles;
import apex.jorje.lsp.impl.visitors.StandardDocumentSymbolVisitor;
import apex.jorje.semantic.compiler.CodeUnit;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice binds one shared instance, so every concurrent request sees the same fields and the same
 * source service.
 */
@Singleton
public class StandardTextDocumentService implements TextDocumentService {

  private static final Logger logger = LoggerFactory.getLogger(StandardTextDocumentService.class);

  private final ApexDocumentService sourceService;
  private final ApexCompilerService compilerService;
  private final DocumentLifecycleHandler documentHandler;
  private final DefinitionStrategy definitionStrategy;
  private final ReferenceStrategy referenceStrategy;
  private final VisitorFactory visitorFactory;
  private final CompletionStrategy completionAggregator;
  private final CodeActionsProvider codeActionProvider;
  private final CodeLensProvider codeLensProvider;
  private final RenameProvider renameProvider;
  private final HoverProvider hoverProvider;
  /**
   * Not injected: the constructor takes this from TelemetryFactory's static accessor, so tests
   * that build the service through Guice still get the factory's handler.
   */
  private final TelemetryHandler telemetryHandler;

  private final ParamCreator<CompletionParams> createCompletion =
      (params, tempUri) ->
          new CompletionParams(
              new TextDocumentIdentifier(tempUri.toASCIIString()),
              createPosition(params.getPosition()),
              params.getContext());

  /**
   * Used for hover and definition; the result carries only the document identifier and the shifted
   * position, so any request-specific fields of the incoming params are not copied.
   */
  private final ParamCreator<TextDocumentPositionParams> createAnon =
      (params, tempUri) ->
          new TextDocumentPositionParams(
              new TextDocumentIdentifier(tempUri.toASCIIString()),
              createPosition(params.getPosition()));

  /**
   * Keeps the reference context (whether the declaration is included) and then sets the temporary
   * document and the shifted position.
   */
  private final ParamCreator<ReferenceParams> createReference =
      (params, tempUri) -> {
        ReferenceParams referenceParams = new ReferenceParams(params.getContext());
        referenceParams.setTextDocument(new TextDocumentIdentifier(tempUri.toASCIIString()));
        referenceParams.setPosition(createPosition(params.getPosition()));
        return referenceParams;
      };

  @Inject
  public StandardTextDocumentService(
      ApexDocumentService sourceService,
      ApexCompilerService compilerService,
      DocumentLifecycleHandler documentHandler,
      CompletionStrategy completionAggregator,
      DefinitionStrategy definitionStrategy,
      ReferenceStrategy referenceStrategy,
      VisitorFactory visitorFactory,
      CodeActionsProvider codeActionProvider,
      CodeLensProvider codeLensProvider,
      RenameProvider renameProvider,
      HoverProvider hoverProvider) {
    this.sourceService = sourceService;
    this.compilerService = compilerService;
    this.documentHandler = documentHandler;
    this.completionAggregator = completionAggregator;
    this.definitionStrategy = definitionStrategy;
    this.referenceStrategy = referenceStrategy;
    this.visitorFactory = visitorFactory;
    this.codeActionProvider = codeActionProvider;
    this.codeLensProvider = codeLensProvider;
    this.renameProvider = renameProvider;
    this.hoverProvider = hoverProvider;
    // The telemetry handler is fixed for the lifetime of this singleton.
    this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(
      CompletionParams params) {
    logger.info(
        "Completion requested for {} at {}",
        params.getTextDocument().getUri(),
        params.getPosition());
    // lsp4j runs the lambda asynchronously and returns a future the client can cancel; the
    // supplied cancel checker is not consulted inside the lambda.
    return CompletableFutures.computeAsync(
        cancelChecker -> {
          Stopwatch stopwatch = Stopwatch.createStarted();
          TelemetryData telemetryData = new TelemetryData("Completion");
          URI tempUri = createTempUri("completion", params.getPosition());
          // Empty for ordinary documents, and also for anonymous ones whose source the document
          // service does not hold; in both cases the original params are used unchanged.
          Optional<CompletionParams> anonParams = createParams(params, tempUri, createCompletion);
          try {
            // The first argument marks the list as complete, so the client filters it locally
            // instead of asking again as the user types.
            return Either.forRight(
                new CompletionList(
                    false,
                    completionAggregator.provideCompletions(anonParams.orElse(params))));
          } catch (Exception e) {
            // The exception is swallowed after being recorded, so control falls through to the
            // empty-list result below once the finally block has run.
            telemetryData.add(e);
          } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
            // Only remove the temporary source when createParams actually stored one; otherwise
            // nothing exists under tempUri.
            if (anonParams.isPresent()) {
              cleanupAnonParams(tempUri);
            }
          }
          // keeping this here instead of in the finally block to keep the compiler
          // happy with the guarantee of a return statement
          return Either.forLeft(ImmutableList.of());
        });
  }

  @Override
  public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem completionItem) {
    return null;
  }

  @Override
  public CompletableFuture<Hover> hover(HoverParams params) {
    logger.info(
        "Hover requested for {} at {}", params.getTextDocument().getUri(), params.getPosition());
    return CompletableFutures.computeAsync(
        cancelChecker -> {
          Stopwatch stopwatch = Stopwatch.createStarted();
          TelemetryData telemetryData = new TelemetryData("Hover");
          URI tempUri = createTempUri("hover", params.getPosition());
          Optional<TextDocumentPositionParams> hoverParams =
              createParams(params, tempUri, createAnon);
          try {
            // Unlike definition and references, the hover result is returned as the provider
            // produced it, without any location remapping.
            return hoverProvider.provideHover(hoverParams.orElse(params));
          } catch (Exception e) {
            telemetryData.add(e);
          } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
            if (hoverParams.isPresent()) {
              cleanupAnonParams(tempUri);
            }
          }
          // keeping this here instead of in the finally block to keep the compiler
          // happy with the guarantee of a return statement
          return new Hover();
        });
  }

  @Override
  public CompletableFuture<SignatureHelp> signatureHelp(SignatureHelpParams textDocumentPositionParams) {
    return null;
  }

  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>>
      definition(DefinitionParams params) {
    logger.info(
        "Definition requested for {} at {}",
        params.getTextDocument().getUri(),
        params.getPosition());
    return CompletableFutures.computeAsync(
        cancelChecker -> {
          Stopwatch stopwatch = Stopwatch.createStarted();
          TelemetryData telemetryData = new TelemetryData("Definition");
          URI tempUri = createTempUri("definition", params.getPosition());
          Optional<TextDocumentPositionParams> anonParams =
              createParams(params, tempUri, createAnon);
          try {
            // For anonymous documents the strategy answers against the wrapped source, so its
            // locations must be translated back before reaching the client.
            if (anonParams.isPresent()) {
              List<? extends Location> locations =
                  definitionStrategy.provideDefinition(anonParams.get());
              return Either.forLeft(
                  adjustLocations(params.getTextDocument().getUri(), tempUri, locations));
            }
            return Either.forLeft(definitionStrategy.provideDefinition(params));
          } catch (Exception e) {
            telemetryData.add(e);
          } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
            if (anonParams.isPresent()) {
              cleanupAnonParams(tempUri);
            }
          }
          // keeping this here instead of in the finally block to keep the compiler
          // happy with the guarantee of a return statement
          return Either.forLeft(null);
        });
  }

  @Override
  public CompletableFuture<List<? extends Location>> references(ReferenceParams referenceParams) {
    logger.info(
        "References requested for {} at {}",
        referenceParams.getTextDocument().getUri(),
        referenceParams.getPosition());
    return CompletableFutures.computeAsync(
        cancelChecker -> {
          Stopwatch stopwatch = Stopwatch.createStarted();
          TelemetryData telemetryData = new TelemetryData("References");
          // The temporary path segment is "reference", so reference and other requests at the same
          // position use different temporary URIs.
          URI tempUri = createTempUri("reference", referenceParams.getPosition());
          Optional<ReferenceParams> anonParams =
              createParams(referenceParams, tempUri, createReference);
          try {
            if (anonParams.isPresent()) {
              List<? extends Location> locations =
                  referenceStrategy.provideReferences(anonParams.get());
              // Locations in other files pass through untouched; only hits in the temporary
              // document are renamed and shifted back.
              return adjustLocations(referenceParams.getTextDocument().getUri(), tempUri, locations);
            }
            return referenceStrategy.provideReferences(referenceParams);
          } catch (Exception e) {
            telemetryData.add(e);
          } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
            if (anonParams.isPresent()) {
              cleanupAnonParams(tempUri);
            }
          }
          // Reached only after an exception; an empty list is returned once telemetry has been
          // sent and any temporary source removed.
          return ImmutableList.of();
        });
  }

  @Override
  public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(
      DocumentHighlightParams params) {
    return null;
  }

  @Override
  public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
      DocumentSymbolParams params) {
    // Retrieval and compilation happen on the calling thread before any future is created; only
    // the conversion of collected symbols runs asynchronously.
    URI uri = URI.create(params.getTextDocument().getUri());
    Optional<Document> optDoc = sourceService.retrieve(uri);
    List<DocumentSymbol> symbols = new ArrayList<>();
    if (optDoc.isPresent()) {
      Document doc = optDoc.get();
      // Compiles the document now, so a compilation failure here propagates to the caller instead
      // of being recorded in telemetry.
      StandardDocumentSymbolVisitor visitor = generateDocumentSymbols(uri, doc);
      // Uses the common fork-join pool through CompletableFuture.supplyAsync rather than lsp4j's
      // computeAsync, so the returned future carries no cancel checker.
      return CompletableFuture.supplyAsync(
          () -> {
            Stopwatch stopwatch = Stopwatch.createStarted();
            // The telemetry record is created with the label "Definition".
            TelemetryData telemetryData = new TelemetryData("Definition");
            try {
              List<Either<SymbolInformation, DocumentSymbol>> syms =
                  visitor
                      .getDocumentSymbol()
                      .stream()
                      .map(s -> Either.<SymbolInformation, DocumentSymbol>forRight(s))
                      .collect(Collectors.toList());
              return syms;
            } catch (Exception e) {
              telemetryData.add(e);
            } finally {
              stopwatch.stop();
              telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
              telemetryHandler.send(telemetryData);
            }
            return ImmutableList.of();
          });
    }
    // Reached only when the document is not stored; symbols is still empty here, so this completes
    // immediately with an empty list.
    return CompletableFuture.completedFuture(
        symbols
            .stream()
            .map(s -> Either.<SymbolInformation, DocumentSymbol>forRight(s))
            .collect(Collectors.toList()));
  }

  @Override
  public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(
      CodeActionParams codeActionParams) {
    logger.info(
        "CodeActions requested for {} at {}",
        codeActionParams.getTextDocument().getUri(),
        codeActionParams.getRange());
    return CompletableFutures.computeAsync(
        cancelChecker -> {
          Stopwatch stopwatch = Stopwatch.createStarted();
          TelemetryData telemetryData = new TelemetryData("CodeAction");
          try {
            // The provider receives the telemetry record itself, so it can add its own details
            // before the finally block sends it.
            return codeActionProvider.provideCodeActions(codeActionParams, telemetryData);
          } catch (Exception e) {
            telemetryData.add(e);
          } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
          }
          return ImmutableList.of();
        });
  }

  @Override
  public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams codeLensParams) {
    logger.info("CodeLens requested for {}", codeLensParams.getTextDocument().getUri());
    return CompletableFutures.computeAsync(
        cancelChecker -> {
          Stopwatch stopwatch = Stopwatch.createStarted();
          TelemetryData telemetryData = new TelemetryData("CodeLens");
          try {
            // Code lenses are computed on the original params; anonymous documents get no wrapping
            // here.
            return codeLensProvider.provideCodeLenses(codeLensParams);
          } catch (Exception e) {
            telemetryData.add(e);
          } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
          }
          return ImmutableList.of();
        });
  }

  @Override
  public CompletableFuture<CodeLens> resolveCodeLens(CodeLens codeLens) {
    return null;
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> formatting(
      DocumentFormattingParams documentFormattingParams) {
    return null;
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> rangeFormatting(
      DocumentRangeFormattingParams documentRangeFormattingParams) {
    return null;
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(
      DocumentOnTypeFormattingParams documentOnTypeFormattingParams) {
    return null;
  }

  @Override
  public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
    logger.info("Rename requested for {} at {}", params.getTextDocument().getUri(), params.getPosition());
    return CompletableFutures.computeAsync(
        cancelChecker -> {
          Stopwatch stopwatch = Stopwatch.createStarted();
          TelemetryData telemetryData = new TelemetryData("Rename");
          try {
            // Rename also passes the telemetry record to the provider and skips the anonymous-Apex
            // wrapping, so positions are used as the client sent them.
            return renameProvider.provideRename(params, telemetryData);
          } catch (Exception e) {
            telemetryData.add(e);
          } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
          }
          // An empty edit after a failure tells the client there is nothing to change.
          return new WorkspaceEdit();
        });
  }

  @Override
  public void didOpen(DidOpenTextDocumentParams params) {
    logger.debug("Document {} opened", params.getTextDocument().getUri());
    // Notifications run synchronously on the calling thread, and no telemetry is sent for them.
    documentHandler.handleDidOpen(params);
  }

  @Override
  public void didChange(DidChangeTextDocumentParams params) {
    logger.debug("Document {} changed", params.getTextDocument().getUri());
    documentHandler.handleDidChange(params);
  }

  @Override
  public void didClose(DidCloseTextDocumentParams params) {
    logger.debug("Document {} closed", params.getTextDocument().getUri());
    documentHandler.handleDidClose(params);
  }

  @Override
  public void didSave(DidSaveTextDocumentParams params) {
    logger.debug("Document {} saved", params.getTextDocument().getUri());
    documentHandler.handleDidSave(params);
  }

  @VisibleForTesting
  public StandardDocumentSymbolVisitor generateDocumentSymbols(URI uri, Document doc) {
    // The visitor is created for this URI and given the document before compiling. The compiled
    // unit's additionalValidate is then called with it, and the caller reads the collected symbols
    // from the visitor afterwards.
    StandardDocumentSymbolVisitor visitor = visitorFactory.createDocumentSymbolVisitor(uri);
    visitor.setDocument(doc);
    CodeUnit codeUnit = compilerService.compile(doc);
    codeUnit.additionalValidate(visitor);
    return visitor;
  }

  /**
   * Returns a value only for anonymous-Apex URIs whose source is stored. In that case it has
   * stored the wrapped source under tempUri as a side effect, so every caller that gets a value
   * must call cleanupAnonParams in a finally block.
   */
  private <T extends TextDocumentPositionParams> Optional<T> createParams(
      T params, URI tempUri, ParamCreator<T> creator) {
    String uri = params.getTextDocument().getUri();
    if (SourceFiles.isAnonApex(uri)) {
      Optional<Document> anonSource = sourceService.retrieve(URI.create(uri));
      if (!anonSource.isPresent()) {
        return Optional.empty();
      }

      T newParams = creator.create(params, tempUri);
      // The original anonymous document is left as it is; only the copy stored under tempUri holds
      // the wrapper.
      String tempSource = createFauxApexClass(anonSource.get().getSource());

      // store the anonymous body wrapped in a class under the temporary uri
      sourceService.store(tempUri, tempSource);
      return Optional.of(newParams);
    }
    return Optional.empty();
  }

  private String createFauxApexClass(String body) {
    return String.format("public class AnonApex { private void anon() {\n%s\n}}", body);
  }

  private Position createPosition(Position paramPosition) {
    return new Position(paramPosition.getLine() + 1, paramPosition.getCharacter());
  }

  private List<? extends Location> adjustLocations(
      String originalUri, URI tempUri, List<? extends Location> locations) {
    // map locations in the temporary document back to the original uri,
    // undoing the line offset added by the wrapper class
    String uri = tempUri.toASCIIString();
    // Collected into a new list, so the strategy's list is not modified.
    return locations
        .stream()
        .map(
            location -> {
              // The comparison is a plain string match against the ASCII form of the temporary
              // URI, the same form written into the rewritten params.
              if (location.getUri().equals(uri)) {
                return offsetLocation(originalUri, location);
              }
              return location;
            })
        .collect(Collectors.toList());
  }

  private Location offsetLocation(String originalUri, Location originalLocation) {
    Range locRange = originalLocation.getRange();
    return new Location(
        originalUri,
        new Range(
            new Position(locRange.getStart().getLine() - 1, locRange.getStart().getCharacter()),
            new Position(locRange.getEnd().getLine() - 1, locRange.getEnd().getCharacter())));
  }

  private void cleanupAnonParams(URI tempUri) {
    // Removes the wrapped source so later requests do not see a stale copy under the same
    // temporary URI.
    sourceService.remove(tempUri);
  }

  private URI createTempUri(String messageType, Position position) {
    // A missing position falls back to 0-0, so the URI can still be formatted.
    Position pos = position == null ? new Position(0, 0) : position;
    return URI.create(
        String.format(
            "file:///AnonApex/%s/%d-%d",
            messageType, pos.getLine(), pos.getCharacter()));
  }

  @FunctionalInterface
  interface ParamCreator<T extends TextDocumentPositionParams> {
    T create(T params, URI tempUri);
  }
}
