package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.Multimap;

/**
 * The parent pass: resolves the super type and interfaces of every declared type and reports the
 * references that don't resolve or name the wrong kind of type.
 */
public class ParentVisitor extends TypeResolveVisitor {

    /**
     * The resolved check means a type whose parents were built from another unit's walk is not
     * built again when this unit reaches it.
     */
    @Override
    protected void resolve(Multimap<TypeInfo, CompilationException> errors, SymbolResolver symbols, TypeInfo type) {
        // A type resolved on demand by another unit's walk is done already.
        if (!type.parents().isResolved()) {
            ParentTableFactory.resolve(errors, symbols, type);
        }
    }
}
