/*
 * Renames an Apex field everywhere it is referenced, for a language-server rename request.
 * getDocumentChanges asks the index for every reference to the field and groups them by document.
 * It compiles each document it can retrieve and builds one text edit per reference, writing a
 * qualified name where the new name would clash with something at that spot. The other
 * RenameHandler methods check the request beforehand: the field's type must be user-sourced, the
 * new name must be a valid identifier, and no field in the same type, an ancestor or (for
 * non-private fields) a descendant may already use it, ignoring case. Hierarchy lookups in the
 * index run under the database read lock.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.Result;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.visitors.FieldNameConflictScope;
import apex.jorje.lsp.impl.visitors.InnerUserClassScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.services.I18nSupport;

import com.google.inject.Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one field and one rename request, both fixed at construction, and every
 * method answers for that pair.
 */
public class FieldRenameHandler implements RenameHandler {
    private static final Logger logger = LoggerFactory.getLogger(FieldRenameHandler.class);
    /**
     * The field being renamed; its defining type drives the conflict checks, the qualified
     * replacement text and the dependency record.
     */
    private final Variable variable;
    private final RenameParams renameParams;
    private final ApexCompilerService compilerService;
    private final Provider<IApexIndex> apexIndexProvider;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final ApexDocumentService documentService;
    private final VisitorFactory visitorFactory;
    private final DependentCompilationTracker dependentCompilationTracker;
    private final TelemetryHandler telemetryHandler;

    FieldRenameHandler(Variable variable, RenameParams renameParams, ApexCompilerService compilerService,
            Provider<IApexIndex> apexIndexProvider, ReferenceLocationProvider referenceLocationProvider,
            ApexDocumentService apexDocumentService, VisitorFactory visitorFactory,
                       DependentCompilationTracker dependentCompilationTracker) {
        this.variable = variable;
        this.renameParams = renameParams;
        this.compilerService = compilerService;
        this.apexIndexProvider = apexIndexProvider;
        this.referenceLocationProvider = referenceLocationProvider;
        this.documentService = apexDocumentService;
        this.visitorFactory = visitorFactory;
        this.dependentCompilationTracker = dependentCompilationTracker;
        // Telemetry comes from the factory, not the constructor arguments, and is used only to
        // report bad locations during edit building.
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        List<Location> fieldReferences = referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), variable);
        // Grouping by URI string gives each document a single TextDocumentEdit holding all of its
        // reference edits.
        Map<String, List<Location>> uriToLocations = fieldReferences.stream().collect(Collectors.groupingBy(Location::getUri));

        // URIs whose document the service cannot retrieve are dropped here; their locations are
        // then skipped by the containsKey check in the loop below.
        List<Document> sourceDocuments = uriToLocations.keySet()
                .stream()
                .map(u -> documentService.retrieve(URI.create(u)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // Hidden tokens are ignored; the code units are only walked by the conflict and
        // inner-class visitors.
        List<CodeUnit> codeUnits = compilerService.compile(sourceDocuments, ParserEngine.HiddenTokenBehavior.IGNORE);
        Map<String, CodeUnit> uriToCodeUnit = RenameUtil.getUriToCodeUnitMap(sourceDocuments, codeUnits);
        // Keyed by URI string so it can be looked up with the same keys as uriToLocations.
        Map<String, Document> uriToSourceDocument = sourceDocuments.stream().collect(Collectors.toMap(doc -> doc.getUri().toString(), doc -> doc));

        List<Either<TextDocumentEdit, ResourceOperation>> documentChanges = new ArrayList<>();

        // A single telemetry record is shared by every location, so each bad location adds an
        // error to it and sends the accumulated record again.
        TelemetryData telemetryData = new TelemetryData(FieldRenameHandler.class.getSimpleName());
        for (Map.Entry<String, List<Location>> entry : uriToLocations.entrySet()) {
            if (!uriToSourceDocument.containsKey(entry.getKey())) {
                continue;
            }
            List<TextEdit> edits = new ArrayList<>();

            for (Location loc : entry.getValue()) {
                try {
                    int lineOffset = uriToSourceDocument.get(entry.getKey()).getLineOffset(loc.getRange().getStart().getLine());
                    // Converts the reference's line and column into an absolute offset, e.g. a
                    // line starting at offset 120 with the reference at column 8 gives 128.
                    int offset = lineOffset + loc.getRange().getStart().getCharacter();
                    // The scope carries the new name and the offset; after the traversal it holds
                    // the node, if any, where the new name would clash at that offset.
                    FieldNameConflictScope fieldNameConflictScope = new FieldNameConflictScope(renameParams.getNewName(), offset);
                    uriToCodeUnit.get(entry.getKey()).getNode().traverse(visitorFactory.createFieldNameConflictVisitor(), fieldNameConflictScope);
                    // A clash at a reference that is not already fully qualified gets the field's
                    // fully qualified new name from RenameUtil; every other reference gets the
                    // bare new name.
                    String newText = fieldNameConflictScope.getNodeHavingConflict().isPresent() && !RenameUtil.isFullyQualifiedReference(fieldNameConflictScope.getNodeHavingConflict().get(), offset) ? RenameUtil.getFullyQualifiedName(variable, renameParams.getNewName()) :
                            renameParams.getNewName();
                    edits.add(new TextEdit(loc.getRange(), newText));
                } catch (BadLocationException ble) {
                    String errorTitle = "Encountered a bad location while providing rename";
                    logger.error(errorTitle, ble);
                    telemetryData.addError(errorTitle, ble);
                    telemetryHandler.send(telemetryData);
                }
            }

            // Extra rewrites apply only when the field belongs to an inner type, this document
            // compiles to that inner type's enclosing type, and the enclosing type has a static
            // field whose name equals the new name ignoring case.
            if(TypeInfoUtil.isInnerType(variable.getDefiningType()) && TypeInfoEquivalence.isEquivalent(variable.getDefiningType().getEnclosingType(), uriToCodeUnit.get(entry.getKey()).getType())
                    && variable.getDefiningType().getEnclosingType().fields().all().stream().filter(f -> f.getModifiers().has(ModifierTypeInfos.STATIC))
                    .map(Member::getName).anyMatch(renameParams.getNewName()::equalsIgnoreCase)) {
                //find inner classes having references to outer class variable
                InnerUserClassScope innerUserClassScope = new InnerUserClassScope(variable.getDefiningType());
                // Collects the inner user class for the field's defining type in this code unit;
                // RenameUtil then builds rewrites for it with the new name.
                uriToCodeUnit.get(entry.getKey()).getNode().traverse(visitorFactory.createInnerUserClassVisitor(), innerUserClassScope);
                edits.addAll(RenameUtil.fieldNameRewrites(innerUserClassScope.getUserClass(), renameParams.getNewName()));
            }
            // A null version is passed, so the edit does not name a document version.
            documentChanges.add(Either.forLeft(new TextDocumentEdit(new VersionedTextDocumentIdentifier(entry.getKey(), null), edits)));
        }

        // Records the defining type's source against every URI that held a reference, including
        // URIs skipped above because no document was retrieved.
        RenameUtil.addDependentCompilation(dependentCompilationTracker, variable.getDefiningType().getCodeUnitDetails().getSource().getKnownName(), uriToLocations.keySet());
        return documentChanges;
    }

    @Override
    public Optional<String> getConflictError() {
        // Renaming to the current name, or to a case variant of it, reports no conflict; otherwise
        // the field would match itself in the same-type check.
        if (renameParams.getNewName().equalsIgnoreCase(variable.getName())) {
            return Optional.empty();
        }
        return getFieldRenameConflictError(compilerService.getSymbolResolver(), apexIndexProvider, renameParams, variable);
    }

    @Override
    public Optional<String> canBeRenamed() {
        // Fields of types that are not user-sourced are refused with the localized "cannot.rename"
        // message.
        return CodeUnitDetailsProvider.isUserSourced(variable.getDefiningType().getCodeUnitDetails()) ? Optional.empty() : Optional.of(I18nSupport.getLabel("cannot.rename"));
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // The new name is validated as a variable in the context of the field's defining type.
        Result<Void> validationResult = IdentifierValidator.get()
               .validate(variable.getDefiningType(), renameParams.getNewName(), IdentifierValidator.Type.VARIABLE, false,
                        false);
        if (validationResult.hasError()) {
            return Optional.of(validationResult.getError());
        }
        return Optional.empty();
    }

    /**
     * Checks run in order: the same type, then ancestors, then descendants. The first conflict
     * found is returned, and its message names the type that holds the clashing field.
     */
    private Optional<String> getFieldRenameConflictError(SymbolResolver symbols, Provider<IApexIndex> apexIndexProvider, RenameParams params, Variable variable) {

        /*Make sure no other variable on the same scope */
        if(variable.getDefiningType().fields().all().stream().map(Member::getName).anyMatch(params.getNewName()::equalsIgnoreCase)) {
            // Every field of the defining type counts here, private ones included, compared by
            // name ignoring case.
            return Optional.of(I18nSupport.getLabel("new.name.member.conflict", variable.getDefiningType().getApexName()));
        }

        /*Make sure no variables at the super class level */
        Optional<TypeInfo> ancestorType = getAncestorTypeHavingFieldConflict(apexIndexProvider, symbols, params.getNewName(), variable.getDefiningType());
        // Only non-private ancestor fields count; that filtering happens in
        // findAncestorTypeHavingFieldConflict.
        if(ancestorType.isPresent()) {
            return Optional.of(I18nSupport.getLabel("new.name.member.conflict", ancestorType.get().getApexName()));
        }

        /*Make sure no variables at the child level */
        Optional<TypeInfo> descendantType = getDescendantTypeHavingFieldConflict(apexIndexProvider, symbols, params.getNewName(), variable.getDefiningType());
        // The descendant search always runs, but its result only counts when the renamed field is
        // not private.
        if(!variable.getModifiers().has(ModifierTypeInfos.PRIVATE) && descendantType.isPresent()) {
            return Optional.of(I18nSupport.getLabel("new.name.member.conflict", descendantType.get().getApexName()));
        }

        return Optional.empty();
    }

    private Optional<TypeInfo> getDescendantTypeHavingFieldConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, String newName, TypeInfo typeInfo) {
        IApexIndex apexIndex = apexIndexProvider.get();
        // The read lock covers the whole recursive walk and is released by try-with-resources even
        // if the walk throws.
        try(IReader ignored = apexIndex.getDb().acquireReadLock()) {
            IApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
            // The walk starts from the type's direct children with an empty visited set.
            return findDescendantTypeHavingFieldConflict(apexIndexProvider, symbols, newName, apexId.getChildren(), new HashSet<>());
        }
    }

    /**
     * Depth-first search that returns the first descendant with a field of the new name, private
     * or not. For A with children B and C, where B has child D, the order is B, D, C. A matching
     * type is returned before it is marked visited. A type already visited is not expanded again,
     * which stops repeat walks when a type is reached by more than one path.
     */
    private Optional<TypeInfo> findDescendantTypeHavingFieldConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, String newName, List<IApexTypeId> children, Set<String> visitedTypes) {
        for(IApexTypeId childId : children) {
            TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, childId);
            if( apexTypeInfo.fields().all().stream().map(Member::getName).anyMatch(newName::equalsIgnoreCase)) {
                return Optional.of(apexTypeInfo);
            } else if(!visitedTypes.contains(apexTypeInfo.getApexName())) {
                visitedTypes.add(apexTypeInfo.getApexName());
                Optional<TypeInfo> descendantType = findDescendantTypeHavingFieldConflict(apexIndexProvider, symbols, newName, childId.getChildren(), visitedTypes);
                if (descendantType.isPresent()) {
                    return descendantType;
                }
            }
        }
        return Optional.empty();
    }

    private Optional<TypeInfo> getAncestorTypeHavingFieldConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, String newName, TypeInfo typeInfo) {
        IApexIndex apexIndex = apexIndexProvider.get();
        try(IReader ignored = apexIndex.getDb().acquireReadLock()) {
            // Resolves the type by its exact Apex name so its parent chain can be read from the
            // index.
            IApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
            return findAncestorTypeHavingFieldConflict(apexIndexProvider, symbols, newName, apexId.getParent(), new HashSet<>());
        }
    }

    /**
     * Walks up the parent chain one type at a time, marking each type visited before checking it.
     * It stops at the first match, when there is no parent, or when the parent was already
     * visited, so a cyclic chain ends.
     */
    private Optional<TypeInfo> findAncestorTypeHavingFieldConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, String newName, IApexTypeId apexId, Set<String> visitedTypes) {
        TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, apexId);
        visitedTypes.add(apexId.getApexName());
        // Only non-private ancestor fields are compared with the new name, ignoring case.
        if(apexTypeInfo.fields().all().stream().filter(f -> !f.getModifiers().has(ModifierTypeInfos.PRIVATE)).map(Member::getName).anyMatch(newName::equalsIgnoreCase)) {
            return Optional.of(apexTypeInfo);
        } else if(apexId.getParent() != null && !visitedTypes.contains(apexId.getParent().getApexName())) {
            return findAncestorTypeHavingFieldConflict(apexIndexProvider, symbols, newName, apexId.getParent(), visitedTypes);
        } else {
            return Optional.empty();
        }
    }
}
