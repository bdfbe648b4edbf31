package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

import java.util.List;

/**
 * addError on a field value, such as {@code record.Name.addError('...')}, reports the error on that
 * field of the record, so the receiver must end in a field of an sObject.
 */
public final class AddErrorValidator implements BuiltInMethodValidator {
    /**
     * The validator is stateless, so one shared instance serves every call.
     */
    private static final AddErrorValidator INSTANCE = new AddErrorValidator();

    private AddErrorValidator() {
    }

    public static BuiltInMethodValidator get() {
        return INSTANCE;
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
        List<Variable> variables = call.getReferenceContext().getVariables();
        // The last variable in the receiver's chain must be an sObject field. An empty chain, as
        // with a plain local or a call result, is reported too.
        if (variables.isEmpty() || !(variables.get(variables.size() - 1) instanceof SObjectFieldInfo)) {
            scope.getErrors().markInvalid(call,
                    I18nSupport.getLabel("add.error.requires.sobject.field", call.getReferenceType().getApexName()));
        }
    }
}
