package apex.jorje.lsp.impl.utils;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Visits a type declaration and then each parent it names in its extends and implements
 * clauses. Returning false stops the walk.
 */
public interface ParentTableVisitor {
    /**
     * Returning false skips all of the parents.
     */
    boolean visit(Compilation node);

    /**
     * The typeRef is the parent as written and the typeInfo is what it resolved to; returning
     * false ends the walk.
     */
    boolean visit(TypeRef typeRef, TypeInfo typeInfo);
}
