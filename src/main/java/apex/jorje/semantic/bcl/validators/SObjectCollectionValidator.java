/*
 * Marks a resolved call invalid unless its receiver is a collection whose element type has the
 * SOBJECT basic type; the error names the method and the receiver type.
 */
package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.services.I18nSupport;

/**
 * For collection methods that only make sense on records, such as deepClone and getSObjectType:
 * the receiver's elements must be sObjects.
 */
public final class SObjectCollectionValidator implements BuiltInMethodValidator {
    private static final SObjectCollectionValidator INSTANCE = new SObjectCollectionValidator();

    private SObjectCollectionValidator() {
    }

    public static BuiltInMethodValidator get() {
        return INSTANCE;
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
        TypeInfo receiverType = call.getReferenceType();
        // The || short-circuits, so the element type is only fetched from a collection; a receiver
        // that is not a collection is reported with the same message as a List<Integer> would be.
        if (!CollectionTypeInfoUtil.isCollection(receiverType)
                || CollectionTypeInfoUtil.getElementType(receiverType).getBasicType() != BasicType.SOBJECT) {
            scope.getErrors().markInvalid(call, I18nSupport.getLabel("sobject.collection.required",
                    call.getMethodName(), receiverType.getApexName()));
        }
    }
}
