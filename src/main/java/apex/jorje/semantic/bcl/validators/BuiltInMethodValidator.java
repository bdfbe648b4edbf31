package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * An extra check attached to a built-in method. It runs once the call has resolved to that method
 * and reports a problem by marking the call invalid in the scope's errors.
 */
public interface BuiltInMethodValidator {
    /**
     * This runs after resolution. It returns nothing and reports only by marking the call invalid.
     */
    void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call);
}
