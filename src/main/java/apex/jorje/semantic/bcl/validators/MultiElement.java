/*
 * Checks a resolved call whose first argument is itself a collection: it takes the element types
 * of receiver and argument, and marks the call invalid when the argument's elements cannot be
 * assigned to the receiver's, quoting both type names.
 */
package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.services.I18nSupport;

/**
 * For methods that take a whole collection of elements, such as addAll: the argument's element
 * type must fit the receiver's element type.
 */
public final class MultiElement implements BuiltInMethodValidator {
    private static final MultiElement INSTANCE = new MultiElement();

    private MultiElement() {
    }

    public static BuiltInMethodValidator get() {
        return INSTANCE;
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
        TypeInfo receiverType = call.getReferenceType();
        // With no argument, or a receiver that is not a collection, there is nothing to compare,
        // so the call passes.
        if (call.getInputParameters().isEmpty() || !CollectionTypeInfoUtil.isCollection(receiverType)) {
            return;
        }
        TypeInfo argumentType = call.getInputParameters().get(0).getType();
        // A first argument that is not a collection is not reported here either.
        if (!CollectionTypeInfoUtil.isCollection(argumentType)) {
            return;
        }
        TypeInfo elementType = CollectionTypeInfoUtil.getElementType(receiverType);
        TypeInfo argumentElementType = CollectionTypeInfoUtil.getElementType(argumentType);
        // An element type that is still a type argument is accepted; otherwise, for a
        // List<Integer> receiver given a List<String>, the question is whether String assigns to
        // Integer, judged from the calling type.
        if (elementType instanceof ArgumentTypeInfo
                || Distance.get().canAssign(call.getDefiningType(), argumentElementType, elementType)) {
            return;
        }
        scope.getErrors().markInvalid(call, I18nSupport.getLabel("collection.element.type.mismatch",
                argumentElementType.getApexName(), elementType.getApexName()));
    }
}
