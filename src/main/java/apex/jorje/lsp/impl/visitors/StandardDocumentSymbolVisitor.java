/*
 * Builds an outline tree of document symbols while a code unit is walked. A stack holds the types
 * currently open: visiting a class, interface, enum or trigger adds its symbol under the top of
 * the stack and pushes it, and the matching visitEnd pops it. Members added in between therefore
 * land under the innermost open type, and inner types nest under outer ones. Fields, properties
 * and methods return false, so their bodies are not walked. Symbols turns each node, together with
 * the target URI, into a DocumentSymbol. If the assisted URI is null, setDocument must be called
 * before the walk so that target has a URI to use.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.utils.Symbols;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.eclipse.lsp4j.DocumentSymbol;

/**
 * Builds the outline of a document while its code unit is walked: each type with its fields,
 * properties, methods and inner types as children. Compiler-made methods are left out.
 */
public class StandardDocumentSymbolVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * Builds each DocumentSymbol and tells compiler-generated methods apart.
     */
    private final Symbols symbols;
    /**
     * May be null, in which case target falls back to the document.
     */
    private final URI uri;
    /**
     * Top-level symbols, added only while the stack is empty; getDocumentSymbol returns this same
     * list.
     */
    private final List<DocumentSymbol> roots = new ArrayList<>();
    /**
     * Stack of open type symbols, whose top is the parent of the next symbol added. Every push in
     * a visit is paired with a pop in the matching visitEnd, so the stack is empty again after a
     * full walk.
     */
    private final Deque<DocumentSymbol> containers = new ArrayDeque<>();
    private Document document;

    @Inject
    public StandardDocumentSymbolVisitor(Symbols symbols, @Assisted URI uri) {
        this.symbols = symbols;
        this.uri = uri;
    }

    /**
     * The document whose code unit is walked; its URI stands in when the factory got none.
     */
    public void setDocument(Document document) {
        this.document = document;
    }

    public List<DocumentSymbol> getDocumentSymbol() {
        return roots;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        // open adds the symbol to the current container before pushing it, so an inner class
        // becomes a child of its outer class.
        open(symbols.from(target(), node));
        return true;
    }

    @Override
    public void visitEnd(UserClass node, AdditionalPassScope scope) {
        containers.pop();
    }

    @Override
    public boolean visit(UserInterface node, AdditionalPassScope scope) {
        open(symbols.from(target(), node));
        return true;
    }

    @Override
    public void visitEnd(UserInterface node, AdditionalPassScope scope) {
        containers.pop();
    }

    @Override
    public boolean visit(UserEnum node, AdditionalPassScope scope) {
        open(symbols.from(target(), node));
        return true;
    }

    @Override
    public void visitEnd(UserEnum node, AdditionalPassScope scope) {
        containers.pop();
    }

    @Override
    public boolean visit(UserTrigger node, AdditionalPassScope scope) {
        open(symbols.from(target(), node));
        return true;
    }

    @Override
    public void visitEnd(UserTrigger node, AdditionalPassScope scope) {
        containers.pop();
    }

    @Override
    public boolean visit(Field node, AdditionalPassScope scope) {
        add(symbols.from(target(), node));
        // Returning false stops the walk from entering the field's children.
        return false;
    }

    @Override
    public boolean visit(Property node, AdditionalPassScope scope) {
        add(symbols.from(target(), node));
        return false;
    }

    @Override
    public boolean visit(Method node, AdditionalPassScope scope) {
        // Only callable methods that Symbols does not mark as generated are listed. Either way the
        // body is not walked.
        if (node.isCallable() && !symbols.isGenerated(node)) {
            add(symbols.from(target(), node));
        }
        return false;
    }

    private URI target() {
        // Uses the assisted URI when it is set. Otherwise it uses the document's URI, or null when
        // no document was set either.
        return uri != null || document == null ? uri : document.getUri();
    }

    private void open(DocumentSymbol symbol) {
        add(symbol);
        containers.push(symbol);
    }

    /**
     * With no open container the symbol becomes a root. Otherwise it is appended to the
     * container's children, and that list is created on first use because a fresh DocumentSymbol
     * may have none.
     */
    private void add(DocumentSymbol symbol) {
        DocumentSymbol container = containers.peek();
        if (container == null) {
            roots.add(symbol);
            return;
        }
        if (container.getChildren() == null) {
            container.setChildren(new ArrayList<>());
        }
        container.getChildren().add(symbol);
    }
}
