/*
 * Answers an LSP rename request. It compiles the document at the request position, finds the
 * symbol under the cursor and picks a rename handler by symbol kind. Before asking for document
 * changes, it asks the handler in turn whether the symbol may be renamed, whether the new name is
 * a valid identifier and whether it conflicts. The first check that fails shows its message to the
 * client and leaves the returned WorkspaceEdit without changes. Types and constructors go to
 * TypeRenameHandler, methods to MethodRenameHandler, locals to LocalRenameHandler, and properties,
 * fields and dynamic members to FieldRenameHandler.
 */
package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.error.ErrorHandler;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.ReferenceSourceVisitor;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;
import java.util.Optional;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A standard {@link RenameProvider} implementation relying on the {@link RenameHandler} building blocks.
 */
public class StandardRenameProvider implements RenameProvider {

    private static final Logger logger = LoggerFactory.getLogger(StandardRenameProvider.class);

    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final Provider<IApexIndex> apexIndexProvider;
    /**
     * Resolved only when an error message must be shown, to reach the language client.
     */
    private final Provider<ServerSetup> serverSetupProvider;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final VisitorFactory visitorFactory;
    private final ErrorHandler errorHandler;
    private final DependentCompilationTracker dependentCompilationTracker;
    private final TelemetryHandler telemetryHandler;

    /**
     * Guice supplies the collaborators; the telemetry handler comes from TelemetryFactory instead.
     */
    @Inject
    public StandardRenameProvider(
            ApexCompilerService compilerService,
            ApexDocumentService documentService,
            Provider<IApexIndex> apexIndexProvider,
            Provider<ServerSetup> serverSetupProvider,
            ReferenceLocationProvider referenceLocationProvider,
            VisitorFactory visitorFactory,
            ErrorHandler errorHandler,
            DependentCompilationTracker dependentCompilationTracker
    ) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.apexIndexProvider = apexIndexProvider;
        this.serverSetupProvider = serverSetupProvider;
        this.referenceLocationProvider = referenceLocationProvider;
        this.visitorFactory = visitorFactory;
        this.errorHandler = errorHandler;
        this.dependentCompilationTracker = dependentCompilationTracker;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Always returns a WorkspaceEdit. An unknown document URI, no symbol at the position, or no
     * handler all give an edit without changes and without any message. The caller's telemetryData
     * receives the symbol kind, while location errors go to a separate record that is sent from
     * here.
     */
    @Override
    public WorkspaceEdit provideRename(RenameParams params, TelemetryData telemetryData) {
        URI docUri = URI.create(params.getTextDocument().getUri());
        Optional<Document> optDoc = documentService.retrieve(docUri);
        WorkspaceEdit workspaceEdit = new WorkspaceEdit();
        TelemetryData errorTelemetryData = new TelemetryData("StandardRenameProvider");

        optDoc.ifPresent(doc -> {
            try {
                // The visitor is seeded with the absolute cursor offset and records the symbol
                // found there while the document compiles; a BadLocationException raised in this
                // block is caught below and leaves the edit empty.
                ReferenceSourceVisitor visitor = new ReferenceSourceVisitor(Locations.getOffset(doc, params.getPosition()));
                CodeUnit codeUnit = compilerService.compile(doc, visitor);

                Optional<Either<TypeInfo, Member>> refSymbol = visitor.getSymbol();
                // The return leaves only the lambda, so provideRename still returns the empty
                // edit.
                if(!refSymbol.isPresent()) return;
                if (refSymbol.get().isLeft()) {
                    // Types are recorded as Type, while members report their member type's message
                    // name, so telemetry shows which kind of symbol was renamed.
                    telemetryData.add("SymbolKind", "Type");
                } else {
                    telemetryData.add("SymbolKind", refSymbol.get().getRight().getMemberType().getNameForMessage());
                }

                Optional<RenameHandler> renameHandler = getRenameHandler(refSymbol.get(), params, codeUnit);
                if (!renameHandler.isPresent()) return;

                // The checks run in a fixed order and each failure returns at once: a symbol that
                // cannot be renamed is rejected before its name is validated, and the conflict
                // search runs only for a valid name.
                Optional<String> canRename = renameHandler.get().canBeRenamed();
                if(canRename.isPresent()) {
                    errorHandler.showError(serverSetupProvider.get().getLanguageClient(), canRename.get());
                    return;
                }

                Optional<String> identifierInvalidError = renameHandler.get().isIdentifierNameInvalid();
                if(identifierInvalidError.isPresent()) {
                    errorHandler.showError(serverSetupProvider.get().getLanguageClient(), identifierInvalidError.get());
                    return;
                }

                Optional<String> conflictError = renameHandler.get().getConflictError();
                if(conflictError.isPresent()) {
                    errorHandler.showError(serverSetupProvider.get().getLanguageClient(), conflictError.get());
                    return;
                }

                // Reached only when all three checks returned empty.
                workspaceEdit.setDocumentChanges(renameHandler.get().getDocumentChanges());
            } catch (BadLocationException ble) {
                String errorTitle = "Encountered a bad location while providing rename";
                logger.error(errorTitle, ble);
                errorTelemetryData.addError(errorTitle, ble);
                telemetryHandler.send(errorTelemetryData);
            }
        });
        return workspaceEdit;
    }

    /**
     * A left side (a type) is chosen whenever it is set; otherwise the member's kind selects the
     * handler. Unknown kinds throw UnexpectedCodePathException, which provideRename does not
     * catch, so it propagates to the caller.
     */
    private Optional<RenameHandler> getRenameHandler(Either<TypeInfo, Member> symbol, RenameParams params, CodeUnit codeUnit) {
        // Created on every call but sent only on the unknown member kind path.
        TelemetryData telemetryData = new TelemetryData("StandardRenameProvider");

        if (symbol.getLeft() != null) {
            return Optional.of(new TypeRenameHandler(
                    symbol.getLeft(),
                    params,
                    compilerService,
                    referenceLocationProvider,
                    apexIndexProvider,
                    documentService,
                    dependentCompilationTracker
            ));
        }

        if (symbol.getRight() != null) {
            Member member = symbol.getRight();
            switch (member.getMemberType()) {
                case LOCAL:
                    return Optional.of(new LocalRenameHandler((LocalInfo) member, codeUnit, params));
                case METHOD:
                    MethodInfo method = (MethodInfo) member;
                    // A constructor carries the name of its type, so renaming one is handled as
                    // renaming the defining type.
                    return method.isConstructor() ?
                            Optional.of(new TypeRenameHandler(
                                    method.getDefiningType(),
                                    params,
                                    compilerService,
                                    referenceLocationProvider,
                                    apexIndexProvider,
                                    documentService,
                                    dependentCompilationTracker
                            )) :
                            Optional.of(new MethodRenameHandler(
                                    method,
                                    params,
                                    compilerService,
                                    apexIndexProvider,
                                    referenceLocationProvider,
                                    documentService,
                                    visitorFactory,
                                    dependentCompilationTracker
                            ));
                // Properties, fields and dynamic members share one handler, which requires the
                // member to be a Variable.
                case PROPERTY:
                case FIELD:
                case DYNAMIC:
                    return Optional.of(new FieldRenameHandler(
                            (Variable) member,
                            params,
                            compilerService,
                            apexIndexProvider,
                            referenceLocationProvider,
                            documentService,
                            visitorFactory,
                            dependentCompilationTracker
                    ));
                default:
                    // Logged and sent to telemetry before throwing, so the failure is recorded
                    // even if the exception is handled higher up.
                    String errorTitle = "Unknown member type encountered when handling renames: " + member.getMemberType().name();
                    logger.error(errorTitle);
                    telemetryData.add("Error", errorTitle);
                    telemetryHandler.send(telemetryData);
                    throw new UnexpectedCodePathException(errorTitle);
            }
        }
        // Reached only when the Either holds neither side.
        return Optional.empty();
    }
}
