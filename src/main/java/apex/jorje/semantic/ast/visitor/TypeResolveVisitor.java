package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

/**
 * A pass that works on each type a unit declares, outer types before their inner types. Errors are
 * collected per type: resolving one type may record errors of a type of another unit (a parent
 * resolved first), which wait in this visitor until that unit's walk reaches the type.
 */
abstract class TypeResolveVisitor extends AstVisitor<SymbolScope> {
    /**
     * Insertion order is kept per type, so errors are marked in the order they were recorded. The
     * map outlives one unit's walk, so waiting errors reach their unit only if the same visitor
     * instance walks it.
     */
    private final ListMultimap<TypeInfo, CompilationException> errors = LinkedListMultimap.create();

    /**
     * Does the pass's work on one declared type, recording errors in the map under their type.
     */
    protected abstract void resolve(Multimap<TypeInfo, CompilationException> errors, SymbolResolver symbols, TypeInfo type);

    private boolean visitType(AstNode node, SymbolScope scope) {
        resolve(errors, scope.getSymbols(), node.getDefiningType());
        // removeAll clears the type's entry, so each error is marked once. Errors recorded for
        // types whose units haven't been walked stay in the map.
        List<CompilationException> found = errors.removeAll(node.getDefiningType());
        for (CompilationException error : found) {
            scope.getErrors().markInvalid(error);
        }
        // The node is marked invalid once, however many errors it has.
        if (!found.isEmpty()) {
            scope.getErrors().markInvalid(node);
        }
        // This always returns true, so inner types are visited after their outer type.
        return true;
    }

    @Override
    public boolean visit(UserClass node, SymbolScope scope) {
        return visitType(node, scope);
    }

    @Override
    public boolean visit(UserInterface node, SymbolScope scope) {
        return visitType(node, scope);
    }

    @Override
    public boolean visit(UserEnum node, SymbolScope scope) {
        return visitType(node, scope);
    }

    @Override
    public boolean visit(UserTrigger node, SymbolScope scope) {
        return visitType(node, scope);
    }

    @Override
    public boolean visit(AnonymousClass node, SymbolScope scope) {
        return visitType(node, scope);
    }
}
