/*
 * Renames a user-sourced class, interface or enum. Every indexed reference to the type or to one
 * of its constructors becomes a replacement with the new name, and these edits are grouped per
 * document. A top-level type in a matching .cls file also gets a file rename, placed after those
 * edits. References come from the index provider and the reference location provider. The edited
 * documents are recorded with the dependent compilation tracker against the defining file. The new
 * name is checked against the identifier rules and against the types already in the index.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.Result;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.services.I18nSupport;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RenameFile;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Renames a user class, interface or enum: its declaration, its constructors and every use of its
 * name. A top-level type's file is renamed with it.
 */
public class TypeRenameHandler implements RenameHandler {

    /**
     * The type being renamed; references to it and to its constructors all receive the new name.
     */
    private final TypeInfo type;
    private final RenameParams renameParams;
    private final ApexCompilerService compilerService;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final Provider<IApexIndex> apexIndexProvider;
    private final DependentCompilationTracker dependentCompilationTracker;

    TypeRenameHandler(TypeInfo type, RenameParams renameParams, ApexCompilerService compilerService,
                      ReferenceLocationProvider referenceLocationProvider, Provider<IApexIndex> apexIndexProvider,
                      ApexDocumentService documentService, DependentCompilationTracker dependentCompilationTracker) {
        this.type = type;
        this.renameParams = renameParams;
        this.compilerService = compilerService;
        this.referenceLocationProvider = referenceLocationProvider;
        this.apexIndexProvider = apexIndexProvider;
        this.dependentCompilationTracker = dependentCompilationTracker;
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        IApexIndex index = apexIndexProvider.get();
        // Constructors bear their type's name, so their references are collected too; the list is
        // copied so that more locations can be appended to it.
        List<Location> locations = new ArrayList<>(referenceLocationProvider.getReferenceLocations(index, type));
        for (MethodInfo method : type.methods().all()) {
            if (method.isConstructor()) {
                locations.addAll(referenceLocationProvider.getReferenceLocations(index, method));
            }
        }
        // The linked map and set keep documents and ranges in first-seen order. The set also drops
        // a range reported twice, such as one found by both the type search and a constructor
        // search.
        Map<String, Set<Range>> uriToRanges = new LinkedHashMap<>();
        for (Location location : locations) {
            uriToRanges.computeIfAbsent(location.getUri(), u -> new LinkedHashSet<>()).add(location.getRange());
        }

        List<Either<TextDocumentEdit, ResourceOperation>> documentChanges = new ArrayList<>();
        for (Map.Entry<String, Set<Range>> entry : uriToRanges.entrySet()) {
            List<TextEdit> edits = new ArrayList<>();
            for (Range range : entry.getValue()) {
                edits.add(new TextEdit(range, renameParams.getNewName()));
            }
            // Each document gets one edit, with a null version in its identifier.
            documentChanges.add(Either.forLeft(new TextDocumentEdit(new VersionedTextDocumentIdentifier(entry.getKey(), null), edits)));
        }
        // The file rename goes after all text edits because clients apply document changes in
        // order, and the edits refer to the file by its old URI.
        fileRename().ifPresent(rename -> documentChanges.add(Either.forRight(rename)));

        // The defining file's known name keys the dependency; with no source it is null and
        // nothing is recorded.
        SourceFile source = type.getCodeUnitDetails().getSource();
        RenameUtil.addDependentCompilation(dependentCompilationTracker, source == null ? null : source.getKnownName(),
            uriToRanges.keySet());
        return documentChanges;
    }

    @Override
    public Optional<String> canBeRenamed() {
        // Only types from user source can be renamed, and triggers are refused even then; either
        // refusal returns the localized cannot-rename label.
        return CodeUnitDetailsProvider.isUserSourced(type.getCodeUnitDetails()) && type.getUnitType() != UnitType.TRIGGER
            ? Optional.empty() : Optional.of(I18nSupport.getLabel("cannot.rename"));
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // A top-level name is validated without context, and an inner type's name in the context
        // of its enclosing type.
        Result<Void> result = IdentifierValidator.get().validate(TypeInfoUtil.isTopLevel(type) ? null : type.getEnclosingType(),
            renameParams.getNewName(), IdentifierValidator.Type.CLASS, false, false);
        return result.hasError() ? Optional.of(result.getError()) : Optional.empty();
    }

    /**
     * A type of the new name, ignoring case, already in the index: at the top level for a
     * top-level type, beside it in the enclosing type for an inner one.
     */
    @Override
    public Optional<String> getConflictError() {
        String newName = renameParams.getNewName();
        // A case-only change reports no conflict, since names are compared ignoring case and the
        // type would otherwise clash with itself.
        if (newName.equalsIgnoreCase(simpleName(type))) {
            return Optional.empty();
        }
        // Example: renaming Outer.Inner to Other looks up Outer.Other, while renaming top-level
        // Foo to Bar looks up Bar.
        String newApexName = TypeInfoUtil.isTopLevel(type) ? newName : type.getEnclosingType().getApexName() + "." + newName;
        IApexIndex index = apexIndexProvider.get();
        // The read lock is held only for this lookup and is released when the try block ends, even
        // if an exception is thrown.
        try (IReader ignored = index.getDb().acquireReadLock()) {
            IApexTypeId existing = index.findExactTypeId(newApexName);
            // An index entry counts as a conflict only when it carries a type.
            if (existing != null && existing.getType() != null) {
                return Optional.of(I18nSupport.getLabel("new.name.type.conflict", existing.getApexName()));
            }
        }
        // An inner type cannot take its enclosing type's name: renaming Outer.Inner to outer
        // conflicts even when nothing named Outer.outer is indexed.
        if (TypeInfoUtil.isInnerType(type) && type.getEnclosingType().getApexName().equalsIgnoreCase(newName)) {
            return Optional.of(I18nSupport.getLabel("new.name.type.conflict", newName));
        }
        return Optional.empty();
    }

    /**
     * Gives the last segment of the Apex name: Outer.Inner yields Inner, and a name without a dot
     * comes back whole, since lastIndexOf returns -1 and the substring starts at 0.
     */
    private static String simpleName(TypeInfo type) {
        String apexName = type.getApexName();
        return apexName.substring(apexName.lastIndexOf('.') + 1);
    }

    /**
     * A top-level type lives in a file of its name, which follows the new name.
     */
    private Optional<ResourceOperation> fileRename() {
        SourceFile source = type.getCodeUnitDetails().getSource();
        // Inner types get no file rename, and neither do types whose source has no known name.
        if (!TypeInfoUtil.isTopLevel(type) || source == null || source.getKnownName() == null) {
            return Optional.empty();
        }
        String oldUri = source.getKnownName();
        // The folder keeps its trailing slash: for src/classes/Foo.cls it is src/classes/, and
        // renaming to Bar gives src/classes/Bar.cls.
        String folder = oldUri.substring(0, oldUri.lastIndexOf('/') + 1);
        // A file whose name differs from the type's name plus .cls, ignoring case, is left where
        // it is.
        if (!oldUri.substring(folder.length()).equalsIgnoreCase(type.getApexName() + ".cls")) {
            return Optional.empty();
        }
        return Optional.of(new RenameFile(oldUri, folder + renameParams.getNewName() + ".cls"));
    }
}
