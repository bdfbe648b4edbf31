/*
 * Finds where a type or member is declared in one document. It retrieves the document from the
 * document service, compiles it, and walks the syntax tree with a visitor that tests declaration
 * nodes against a predicate. The two public lookups differ only in that predicate. Both convert
 * the first match that has a real location into an LSP location for the given URI. A missing
 * document, a compile with no tree, or no match gives an empty result. Types are compared by Apex
 * name ignoring case, and methods are also compared by parameter types so that overloads are told
 * apart.
 */
package apex.jorje.lsp.impl.search;

import apex.jorje.data.Locations;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.search.MemberDefinitionLocator;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.lsp4j.Location;

/**
 * Compiles the file at the URI and finds the declaration there: a type by its Apex name, a member by
 * its defining type, its name and, for methods, its parameter types.
 */
public class StandardMemberDefinitionLocator implements MemberDefinitionLocator {

    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;

    @Inject
    public StandardMemberDefinitionLocator(ApexDocumentService documentService, ApexCompilerService compilerService) {
        this.documentService = documentService;
        this.compilerService = compilerService;
    }

    @Override
    public Optional<Location> locate(Member member, URI uri) {
        // Only methods, fields and properties of the member's defining type are candidates.
        return find(uri, node -> {
            if (!(node instanceof Method || node instanceof Field || node instanceof Property)
                || !sameType(node.getDefiningType(), member.getDefiningType())) {
                return false;
            }
            if (node instanceof Method) {
                MethodInfo method = ((Method) node).getMethodInfo();
                // A method node matches only a method member. A name alone cannot pick an
                // overload, since foo(Integer) and foo(String) differ only in their parameter type
                // lists, which are compared pairwise by Apex name.
                return member instanceof MethodInfo && method != null
                    && method.getName().equalsIgnoreCase(member.getName())
                    && sameTypes(method.getParameterTypes(), ((MethodInfo) member).getParameterTypes());
            }
            // Properties expose field info too, so fields and properties are matched by name
            // alone, and only against a member that is not a method.
            Member field = node instanceof Field ? ((Field) node).getFieldInfo() : ((Property) node).getFieldInfo();
            return !(member instanceof MethodInfo) && field != null && field.getName().equalsIgnoreCase(member.getName());
        });
    }

    @Override
    public Optional<Location> locate(TypeInfo type, URI uri) {
        // Triggers count as type declarations here; a node matches when its defining type has the
        // same Apex name as the requested type.
        return find(uri, node -> (node instanceof UserClass || node instanceof UserInterface
            || node instanceof UserEnum || node instanceof UserTrigger) && sameType(node.getDefiningType(), type));
    }

    private Optional<Location> find(URI uri, Predicate<AstNode> matches) {
        Optional<Document> doc = documentService.retrieve(uri);
        if (!doc.isPresent()) {
            return Optional.empty();
        }
        CodeUnit codeUnit = compilerService.compile(doc.get());
        // A compile that produces no unit or no tree gives no location.
        if (codeUnit == null || codeUnit.getNode() == null) {
            return Optional.empty();
        }
        DeclarationFinder finder = new DeclarationFinder(matches);
        codeUnit.getNode().traverse(finder, NoopScope.get());
        // The server's Locations helper is written out in full because the imported Locations
        // class is the one that supplies isReal.
        return finder.found.map(node -> apex.jorje.lsp.impl.utils.Locations.from(uri, node.getLoc()));
    }

    private static boolean sameType(TypeInfo a, TypeInfo b) {
        // A null on either side never matches.
        return a != null && b != null && a.getApexName().equalsIgnoreCase(b.getApexName());
    }

    private static boolean sameTypes(List<TypeInfo> a, List<TypeInfo> b) {
        // Lists of different lengths fail before any element is compared.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!sameType(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the first declaration with a real location that matches.
     */
    private static final class DeclarationFinder extends AstVisitor<NoopScope> {
        private final Predicate<AstNode> matches;
        /**
         * Set by the first match and never replaced afterwards.
         */
        private Optional<AstNode> found = Optional.empty();

        DeclarationFinder(Predicate<AstNode> matches) {
            this.matches = matches;
        }

        @Override
        protected boolean defaultVisit() {
            // Returning true lets the walk descend into every node, so members of nested types are
            // also reached.
            return true;
        }

        private void check(AstNode node) {
            // Nodes whose location is not real are skipped, so a found node always has a real
            // source location; once a match is stored, later nodes are ignored.
            if (!found.isPresent() && Locations.isReal(node.getLoc()) && matches.test(node)) {
                found = Optional.of(node);
            }
        }

        @Override
        public void visitEnd(UserClass node, NoopScope scope) {
            check(node);
        }

        @Override
        public void visitEnd(UserInterface node, NoopScope scope) {
            check(node);
        }

        @Override
        public void visitEnd(UserEnum node, NoopScope scope) {
            check(node);
        }

        @Override
        public void visitEnd(UserTrigger node, NoopScope scope) {
            check(node);
        }

        @Override
        public void visitEnd(Method node, NoopScope scope) {
            check(node);
        }

        @Override
        public void visitEnd(Field node, NoopScope scope) {
            check(node);
        }

        @Override
        public void visitEnd(Property node, NoopScope scope) {
            check(node);
        }
    }
}
