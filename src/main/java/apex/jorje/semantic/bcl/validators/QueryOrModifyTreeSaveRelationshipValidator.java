package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import java.util.List;

/**
 * addToRelationship, markForDelete, getAddedToRelationship and getMarkedForDeletion work on the
 * child records of a parent record, so the receiver must be an sObject list reached through a
 * field of that record, as in {@code account.Contacts}. Their emitted calls take the parent and
 * the field instead of the list.
 */
public final class QueryOrModifyTreeSaveRelationshipValidator implements BuiltInMethodValidator {
    private static final QueryOrModifyTreeSaveRelationshipValidator INSTANCE = new QueryOrModifyTreeSaveRelationshipValidator();

    private QueryOrModifyTreeSaveRelationshipValidator() {
    }

    public static BuiltInMethodValidator get() {
        return INSTANCE;
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
        List<Variable> variables = call.getReferenceContext().getVariables();
        // The receiver must come from a field load, as in account.Contacts; a plain local list has
        // no parent record to pass.
        boolean isRelationshipField = !variables.isEmpty() && variables.get(variables.size() - 1) instanceof SObjectFieldInfo;
        // Both parts must hold. A local List<Contact> fails the field test, and a field whose type
        // is not an sObject list fails the type test.
        if (!isRelationshipField || !SObjectTypeInfoUtil.isSObjectList(call.getReferenceType())) {
            scope.getErrors().markInvalid(call, I18nSupport.getLabel("tree.save.relationship.required", call.getMethodName()));
        }
    }
}
