package apex.jorje.lsp.impl.rename;

import apex.jorje.data.Identifier;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.expression.EmptyReferenceExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

/**
 * Helpers shared by the rename handlers.
 */
final class RenameUtil {

    private RenameUtil() {
    }

    /**
     * Pairs each document with the unit compiled from it, keyed by the document's URI string. A
     * unit is found by its source's known name, else by its position in the list.
     */
    static Map<String, CodeUnit> getUriToCodeUnitMap(List<Document> documents, List<CodeUnit> codeUnits) {
        // When two units share a known name, the later one wins.
        Map<String, CodeUnit> byKnownName = new HashMap<>();
        for (CodeUnit codeUnit : codeUnits) {
            SourceFile source = codeUnit.getSourceFile();
            if (source != null && source.getKnownName() != null) {
                byKnownName.put(source.getKnownName(), codeUnit);
            }
        }
        Map<String, CodeUnit> result = new HashMap<>();
        for (int i = 0; i < documents.size(); i++) {
            String uri = documents.get(i).getUri().toString();
            CodeUnit codeUnit = byKnownName.get(uri);
            // The positional fallback relies on both lists being in the same order.
            if (codeUnit == null && i < codeUnits.size()) {
                codeUnit = codeUnits.get(i);
            }
            if (codeUnit != null) {
                result.put(uri, codeUnit);
            }
        }
        return result;
    }

    /**
     * @return whether the name at the offset is written after a dot ({@code Foo.bar}, {@code this.bar}),
     *     read from the source of the node's file
     */
    static boolean isFullyQualifiedReference(AstNode node, int offset) {
        TypeInfo type = node.getDefiningType();
        SourceFile source = type == null || type.getCodeUnitDetails() == null ? null : type.getCodeUnitDetails().getSource();
        String body = source == null ? null : source.getBody();
        // An offset equal to the length is allowed, because scanning starts one character before
        // it.
        if (body == null || offset > body.length()) {
            return false;
        }
        // Whitespace is skipped backwards, so "Foo . bar" still counts as qualified.
        int i = offset - 1;
        while (i >= 0 && Character.isWhitespace(body.charAt(i))) {
            i--;
        }
        return i >= 0 && body.charAt(i) == '.';
    }

    /**
     * @return the new name qualified by the member's defining type, e.g. {@code Outer.newName}
     */
    static String getFullyQualifiedName(Member member, String newName) {
        // The full Apex name is used, so a field of Outer.Inner becomes "Outer.Inner.newName".
        return member.getDefiningType().getApexName() + "." + newName;
    }

    /**
     * Qualifies the inner class's bare uses of the enclosing class's static field called
     * {@code newName}, which the renamed field would otherwise hide.
     */
    static Collection<TextEdit> fieldNameRewrites(Optional<UserClass> innerClass, String newName) {
        return rewrites(innerClass, (node, outer) -> {
            if (!(node instanceof VariableExpression)) {
                return false;
            }
            Variable variable = ((VariableExpression) node).getVariable();
            // Locals are excluded, because an inner class's own locals are not hidden by the
            // renamed field. Only static members of the enclosing type itself are qualified.
            return variable != null && variable.getMemberType() != Member.Type.LOCAL
                && variable.getName().equalsIgnoreCase(newName)
                && variable.getModifiers().has(ModifierTypeInfos.STATIC)
                && TypeInfoEquivalence.isEquivalent(variable.getDefiningType(), outer);
        });
    }

    /**
     * Qualifies the inner class's bare calls to the enclosing class's static method with the new
     * signature, which the renamed method would otherwise hide.
     */
    static Collection<TextEdit> methodNameRewrites(Optional<UserClass> innerClass, Signature newSignature) {
        return rewrites(innerClass, (node, outer) -> {
            if (!(node instanceof MethodCallExpression)) {
                return false;
            }
            Optional<MethodInfo> method = ((MethodCallExpression) node).getMethod();
            return method.isPresent()
                && method.get().getModifiers().has(ModifierTypeInfos.STATIC)
                && TypeInfoEquivalence.isEquivalent(method.get().getDefiningType(), outer)
                && SignatureEquivalence.isEquivalent(method.get().getSignature(), newSignature);
        });
    }

    /**
     * Records that the files touched by a rename are re-indexed once the defining file changes.
     */
    static void addDependentCompilation(DependentCompilationTracker tracker, String definingKnownName,
                                        Set<String> referencingUris) {
        if (definingKnownName != null) {
            // With no known name for the defining file, nothing is recorded.
            tracker.add(definingKnownName, referencingUris);
        }
    }

    /**
     * The cached type of an index entry, else one built from it. The caller holds the index's read lock.
     */
    static TypeInfo getTypeInfo(Provider<IApexIndex> apexIndexProvider, SymbolResolver symbols, IApexTypeId typeId) {
        // The cache is keyed by the lowercased Apex name.
        TypeInfo cached = TypeInfoCache.getTypeInfo(typeId.getApexName().toLowerCase());
        return cached != null ? cached
            : new VirtualStandardTypeInfo.Builder(symbols, apexIndexProvider).setApexTypeId(typeId).buildResolved();
    }

    private static Collection<TextEdit> rewrites(Optional<UserClass> innerClass, BiPredicate<AstNode, TypeInfo> matches) {
        List<TextEdit> edits = new ArrayList<>();
        // An absent class, or a class with no enclosing type, gives no edits.
        if (!innerClass.isPresent() || innerClass.get().getDefiningType().getEnclosingType() == null) {
            return edits;
        }
        TypeInfo outer = innerClass.get().getDefiningType().getEnclosingType();
        innerClass.get().traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                return true;
            }

            @Override
            public void visitEnd(VariableExpression node, NoopScope scope) {
                // Only bare uses need qualifying; uses already written with a qualifier resolve as
                // before.
                if (EmptyReferenceExpression.isEmptyReference(node.getReferenceContext()) && matches.test(node, outer)) {
                    edits.add(qualify(node.getName(), outer));
                }
            }

            @Override
            public void visitEnd(MethodCallExpression node, NoopScope scope) {
                if (EmptyReferenceExpression.isEmptyReference(node.getReferenceContext()) && matches.test(node, outer)) {
                    edits.add(qualify(node.getNameUsed(), outer));
                }
            }
        }, NoopScope.get());
        return edits;
    }

    private static TextEdit qualify(Identifier name, TypeInfo outer) {
        apex.jorje.data.Location loc = name.getLoc();
        // Source locations count lines and columns from 1, and LSP positions count from 0, clamped
        // at 0. The zero-width range inserts "Outer." before the name, so "count" becomes
        // "Outer.count".
        Position start = new Position(Math.max(loc.getLine() - 1, 0), Math.max(loc.getColumn() - 1, 0));
        return new TextEdit(new Range(start, start), outer.getApexName() + ".");
    }
}
