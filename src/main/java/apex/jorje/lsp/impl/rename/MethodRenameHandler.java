/*
 * Builds the pre-rename checks and the text edits for renaming a method. The constructor creates a
 * signature that keeps the method's defining type, return type and parameter types but uses the
 * new name. Every conflict test compares against that signature: first the defining class, then
 * non-private methods up the parent chain in the index, then methods of subtypes. For edits, the
 * handler gathers reference locations and compiles the documents that hold them. For each location
 * it then writes either the bare new name or a qualified one, depending on whether an inner class
 * method conflicts at that spot.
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
import apex.jorje.lsp.impl.visitors.InnerUserClassScope;
import apex.jorje.lsp.impl.visitors.MethodNameConflictScope;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Sets;
import com.google.inject.Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

public class MethodRenameHandler implements RenameHandler {

    private static final Logger logger = LoggerFactory.getLogger(MethodRenameHandler.class);

    private final MethodInfo method;
    private final RenameParams renameParams;
    /**
     * Only the name differs from the renamed method's own signature, so whether another method
     * clashes depends on how SignatureEquivalence compares the remaining parts, not on the name
     * alone.
     */
    private final Signature newMethodSignature;
    private final ApexCompilerService compilerService;
    private final Provider<IApexIndex> apexIndexProvider;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final ApexDocumentService documentService;
    private final VisitorFactory visitorFactory;
    private final DependentCompilationTracker dependentCompilationTracker;
    private final TelemetryHandler telemetryHandler;

    /**
     * Package-private, so instances come from StandardRenameProvider in this package; the
     * telemetry handler is taken from TelemetryFactory here rather than passed in.
     */
    MethodRenameHandler(
            MethodInfo method,
            RenameParams renameParams,
            ApexCompilerService compilerService,
            Provider<IApexIndex> apexIndexProvider,
            ReferenceLocationProvider referenceLocationProvider,
            ApexDocumentService documentService,
            VisitorFactory visitorFactory,
            DependentCompilationTracker dependentCompilationTracker
    ) {
        this.method = method;
        this.renameParams = renameParams;
        this.compilerService = compilerService;
        this.apexIndexProvider = apexIndexProvider;
        this.referenceLocationProvider = referenceLocationProvider;
        this.documentService = documentService;
        this.visitorFactory = visitorFactory;
        this.dependentCompilationTracker = dependentCompilationTracker;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
        this.newMethodSignature = SignatureFactory.create(
                renameParams.getNewName(),
                method.getDefiningType(),
                method.getReturnType(),
                method.getParameterTypes()
        );
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        // static methods use the indexed reference locations, instance methods are resolved separately
        List<Location> methodReferenceLocations = method.getModifiers().has(ModifierTypeInfos.STATIC) ?
            referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), method) :
            referenceLocationProvider.getInstanceMethodLocations(apexIndexProvider, compilerService, method);

        // Grouping by URI gives one TextDocumentEdit per file; a URI whose document cannot be
        // retrieved is dropped from sourceDocuments below and its group is skipped in the loop.
        Map<String, List<Location>> uriToLocations = methodReferenceLocations.stream()
            .collect(Collectors.groupingBy(Location::getUri));

        List<Document> sourceDocuments = uriToLocations.keySet()
            .stream()
            .map(u -> documentService.retrieve(URI.create(u)))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());

        // All referencing documents are compiled in one call with hidden tokens ignored, so each
        // reference can be checked against an AST; RenameUtil then pairs each URI with its code
        // unit.
        List<CodeUnit> codeUnits = compilerService.compile(
                sourceDocuments,
                ParserEngine.HiddenTokenBehavior.IGNORE
        );

        Map<String, CodeUnit> uriToCodeUnit = RenameUtil.getUriToCodeUnitMap(sourceDocuments, codeUnits);

        // Keys come from each document's own URI string, and the containsKey test in the loop
        // skips any location group without a matching retrieved document.
        Map<String, Document> uriToSourceDocument = sourceDocuments.stream()
            .collect(Collectors.toMap(doc -> doc.getUri().toString(), doc -> doc));

        List<Either<TextDocumentEdit, ResourceOperation>> documentChanges = new ArrayList<>();
        TelemetryData telemetryData = new TelemetryData("MethodRenameHandler");
        // build the text edits for each referencing document
        for (Map.Entry<String, List<Location>> entry : uriToLocations.entrySet()) {
            if (!uriToSourceDocument.containsKey(entry.getKey())) {
                continue;
            }
            List<TextEdit> edits = new ArrayList<>();
            for (Location loc : entry.getValue()) {
                try {
                    int lineOffset = uriToSourceDocument.get(entry.getKey()).getLineOffset(loc.getRange().getStart().getLine());
                    int offset = lineOffset + loc.getRange().getStart().getCharacter();
                    // The conflict visitor fills this scope with the inner class, if any, whose
                    // method conflicts with the new signature at this offset.
                    MethodNameConflictScope methodNameConflictScope = new MethodNameConflictScope(newMethodSignature, offset);
                    uriToCodeUnit.get(entry.getKey()).getNode().traverse(visitorFactory.createMethodNameConflictVisitor(), methodNameConflictScope);
                    // If such an inner class exists and the reference is not already written fully
                    // qualified, RenameUtil's qualified form of the new name is written so the
                    // reference keeps pointing at the renamed method; otherwise the bare new name
                    // is used.
                    String newText = (methodNameConflictScope.getInnerClassHavingConflict().isPresent() &&
                        !RenameUtil.isFullyQualifiedReference((AstNode) methodNameConflictScope.getInnerClassHavingConflict().get(), offset)) ?
                        RenameUtil.getFullyQualifiedName(method, renameParams.getNewName()) :
                        renameParams.getNewName();
                    edits.add(new TextEdit(loc.getRange(), newText));
                } catch (BadLocationException ble) {
                    // Telemetry is sent once for each failing location, and the remaining
                    // locations are still processed.
                    String errorTitle = "Encountered a bad location while providing rename";
                    logger.error(errorTitle, ble);
                    telemetryData.addError(errorTitle, ble);
                    telemetryHandler.send(telemetryData);
                }
            }
            // Inner class method whose new signature clashes with a static method of the enclosing class.
            if (TypeInfoUtil.isInnerType(method.getDefiningType()) &&
                TypeInfoEquivalence.isEquivalent(method.getDefiningType().getEnclosingType(), uriToCodeUnit.get(entry.getKey()).getType()) &&
                method.getDefiningType().getEnclosingType().methods().all().stream()
                    .filter(m -> m.getModifiers().has(ModifierTypeInfos.STATIC))
                    .map(MethodInfo::getSignature)
                    .anyMatch(s -> SignatureEquivalence.isEquivalent(s, newMethodSignature))) {

                // Reached only when this file's code unit is the enclosing type itself; the
                // visitor finds the inner class node, and RenameUtil adds further edits for it
                // based on the new signature.
                InnerUserClassScope innerUserClassScope = new InnerUserClassScope(method.getDefiningType());
                uriToCodeUnit.get(entry.getKey()).getNode().traverse(visitorFactory.createInnerUserClassVisitor(), innerUserClassScope);
                edits.addAll(RenameUtil.methodNameRewrites(innerUserClassScope.getUserClass(), newMethodSignature));
            }
            // The version is left null, so these edits assert no particular document version.
            documentChanges.add(Either.forLeft(
                new TextDocumentEdit(new VersionedTextDocumentIdentifier(entry.getKey(), null),
                    edits))
            );
        }
        // The URIs registered include those whose document could not be retrieved, since the keys
        // come from the ungrouped location set.
        RenameUtil.addDependentCompilation(
                dependentCompilationTracker,
                method.getDefiningType().getCodeUnitDetails().getSource().getKnownName(),
                uriToLocations.keySet()
        );
        return documentChanges;
    }

    /**
     * For example, renaming foo to FOO returns empty before any signature is compared; any other
     * name goes through the class, ancestor and descendant checks in that order.
     */
    @Override
    public Optional<String> getConflictError() {
        if (renameParams.getNewName().equalsIgnoreCase(method.getName())) {
            // names equal ignoring case need no conflict check
            return Optional.empty();
        } else {
            return getMethodRenameConflictError(compilerService.getSymbolResolver(), apexIndexProvider, newMethodSignature, method);
        }
    }

    @Override
    public Optional<String> canBeRenamed() {
        // Empty means renaming is allowed; methods of types whose code unit details are not
        // user-sourced get the localized cannot.rename message.
        return CodeUnitDetailsProvider.isUserSourced(method.getDefiningType().getCodeUnitDetails()) ?
            Optional.empty() : Optional.of(I18nSupport.getLabel("cannot.rename"));
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // The new name is validated as a METHOD identifier in the context of the defining type,
        // with both flags false; the validator's error text is passed back unchanged.
        Result<Void> validationResult = IdentifierValidator.get().validate(method.getDefiningType(), renameParams.getNewName(), IdentifierValidator.Type.METHOD, false, false);
        if(validationResult.hasError()) {
            return Optional.of(validationResult.getError());
        }
        return Optional.empty();
    }

    /**
     * The three checks run in order and stop at the first hit, so when several types conflict the
     * message names the defining class before any ancestor, and any ancestor before any
     * descendant.
     */
    private Optional<String> getMethodRenameConflictError(SymbolResolver symbols, Provider<IApexIndex> apexIndexProvider, Signature signature, MethodInfo method) {
        //Checking for conflict within the same class.
        if(method.getDefiningType().methods().all().stream()
                .map(MethodInfo::getSignature).anyMatch(s -> SignatureEquivalence.isEquivalent(s, signature))) {
            return Optional.of(I18nSupport.getLabel("new.name.member.conflict",
                    method.getDefiningType().getApexName()));
        }

        //Checking for conflict with ancestors of the Class.
        Optional<TypeInfo> ancestorType = getAncestorTypeHavingMethodConflict(apexIndexProvider, symbols, signature, method.getDefiningType());
        if (ancestorType.isPresent()) {
            return Optional.of(I18nSupport.getLabel("new.name.member.conflict",
                    (ancestorType.get()).getApexName()));
        }

        //Checking for conflict with descendants of the Class.
        Optional<TypeInfo> descendantType = getDescendantTypeHavingMethodConflict(apexIndexProvider, symbols, signature, method.getDefiningType());
        // A private method never reports a descendant conflict, although the descendant search
        // above has already run.
        if (!method.getModifiers().has(ModifierTypeInfos.PRIVATE) && descendantType.isPresent()) {
            return Optional.of(I18nSupport.getLabel("new.name.member.conflict",
                    (descendantType.get()).getApexName()));
        }

        return Optional.empty();
    }

    /**
     * Holds the index read lock for the whole recursive walk, which starts from the direct
     * children recorded for the defining type in the index.
     */
    private Optional<TypeInfo> getDescendantTypeHavingMethodConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, Signature signature, TypeInfo typeInfo) {
        IApexIndex apexIndex = apexIndexProvider.get();

        try(IReader ignored = apexIndex.getDb().acquireReadLock()) {
            IApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
            return findDescendantTypeHavingMethodConflict(apexIndexProvider, symbols, signature, apexId.getChildren(), new HashSet<>());
        }
    }

    /**
     * Depth-first over subtypes: each child is resolved to a TypeInfo and all its methods, private
     * ones included, are compared with the signature. The first match is returned; otherwise the
     * walk descends into that child's own children before moving to the next sibling.
     */
    private Optional<TypeInfo> findDescendantTypeHavingMethodConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, Signature signature, List<IApexTypeId> children, HashSet<String> visitedTypes) {
        for (IApexTypeId childId : children) {
            TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, childId);
            if (apexTypeInfo.methods().all().stream().map(MethodInfo::getSignature)
                    .anyMatch(s -> SignatureEquivalence.isEquivalent(s, signature))
            ) {
                return Optional.of(apexTypeInfo);
            } else if(!visitedTypes.contains(apexTypeInfo.getApexName())) {
                Optional<TypeInfo> descendantType = findDescendantTypeHavingMethodConflict(apexIndexProvider, symbols, signature, childId.getChildren(), visitedTypes);
                if (descendantType.isPresent()) {
                    return descendantType;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Holds the index read lock for the upward walk. Seeding the visited set with Object and
     * System.ApexBaseClass stops the recursion before it steps into either of them.
     */
    private Optional<TypeInfo> getAncestorTypeHavingMethodConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, Signature signature, TypeInfo typeInfo) {
        IApexIndex apexIndex = apexIndexProvider.get();

        try(IReader ignored = apexIndex.getDb().acquireReadLock()) {
            IApexTypeId apexId = apexIndex.findExactTypeId(typeInfo.getApexName());
            return findAncestorTypeHavingMethodConflict(apexIndexProvider, symbols, signature, apexId.getParent(), Sets.newHashSet("Object", "System.ApexBaseClass"));
        }
    }

    /**
     * Examines one type per call and marks its name visited. Only non-private methods are compared
     * with the signature. With no match, the call recurses to the parent, unless the parent is
     * null or already visited, which also ends the walk on a cycle. For C extends B extends A, B
     * is checked before A and the first match wins.
     */
    private Optional<TypeInfo> findAncestorTypeHavingMethodConflict(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, Signature signature, IApexTypeId apexId, HashSet<String> visitedTypes) {
        TypeInfo apexTypeInfo = RenameUtil.getTypeInfo(apexIndexProvider, symbols, apexId);
        visitedTypes.add(apexId.getApexName());

        if (apexTypeInfo.methods().all().stream().filter(m -> !m.getModifiers().has(ModifierTypeInfos.PRIVATE))
                .map(MethodInfo::getSignature)
                .anyMatch(s -> SignatureEquivalence.isEquivalent(s, signature))
        ) {
            return Optional.of(apexTypeInfo);
        } else if(apexId.getParent() != null && !visitedTypes.contains(apexId.getParent().getApexName())) {
            return findAncestorTypeHavingMethodConflict(apexIndexProvider, symbols, signature, apexId.getParent(), visitedTypes);
        }

        return Optional.empty();
    }
}
