package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

/**
 * recalculateFormulas recomputes the formula fields of one record, so it must be called on a
 * record rather than on an sObject type.
 */
public final class SObjectRecalculateFormulasValidator implements BuiltInMethodValidator {
    private static final SObjectRecalculateFormulasValidator INSTANCE = new SObjectRecalculateFormulasValidator();

    private SObjectRecalculateFormulasValidator() {
    }

    public static BuiltInMethodValidator get() {
        return INSTANCE;
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
        // Only a STATIC reference context is rejected, as in Account.recalculateFormulas(); every
        // other context passes.
        if (call.getReferenceContext().getContext() == IdentifierContext.STATIC) {
            scope.getErrors().markInvalid(call, I18nSupport.getLabel("recalculate.formulas.requires.record",
                    call.getReferenceType().getApexName()));
        }
    }
}
