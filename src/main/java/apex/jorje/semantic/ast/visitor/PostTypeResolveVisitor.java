package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.compilation.VirtualMethodsCreator;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.Multimap;

/**
 * The pass after all signatures are resolved: builds the virtual method table of every declared
 * type from its parents' tables and its own methods, reporting the overriding rules it breaks.
 */
public class PostTypeResolveVisitor extends TypeResolveVisitor {

    @Override
    protected void resolve(Multimap<TypeInfo, CompilationException> errors, SymbolResolver symbols, TypeInfo type) {
        // There is no resolved check here, so every visit of a type builds its virtual method
        // table.
        VirtualMethodsCreator.create(errors, symbols, type);
    }
}
