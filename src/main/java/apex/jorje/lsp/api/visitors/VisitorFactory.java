package apex.jorje.lsp.api.visitors;

import apex.jorje.lsp.impl.visitors.FieldNameConflictVisitor;
import apex.jorje.lsp.impl.visitors.InnerUserClassVisitor;
import apex.jorje.lsp.impl.visitors.MethodNameConflictVisitor;
import apex.jorje.lsp.impl.visitors.StandardDocumentSymbolVisitor;

import java.net.URI;

/**
 * Assisted-inject factory of the visitors the services run over a code unit. Each method returns
 * the concrete visitor, so the generated factory builds it directly.
 */
public interface VisitorFactory {
    /**
     * The URI is the assisted argument; the visitor's other constructor arguments come from the
     * injector.
     */
    StandardDocumentSymbolVisitor createDocumentSymbolVisitor(URI uri);

    /**
     * With no parameters, every constructor argument is injected.
     */
    FieldNameConflictVisitor createFieldNameConflictVisitor();

    MethodNameConflictVisitor createMethodNameConflictVisitor();

    InnerUserClassVisitor createInnerUserClassVisitor();
}
