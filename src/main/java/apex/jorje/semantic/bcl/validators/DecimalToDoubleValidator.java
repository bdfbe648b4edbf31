package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.services.I18nSupport;

/**
 * Element arguments of collection methods are declared as Object, so this checks that the
 * argument at a fixed position fits the receiver's element type. A Decimal argument is also
 * accepted by a collection of Double.
 */
public final class DecimalToDoubleValidator implements BuiltInMethodValidator {
    /**
     * Index 0 is the argument position checked, as in add(element).
     */
    private static final DecimalToDoubleValidator KEY = new DecimalToDoubleValidator(0);
    /**
     * Index 1 covers the forms that take a position first, as in add(index, element).
     */
    private static final DecimalToDoubleValidator KEY_SECOND_PARAMETER = new DecimalToDoubleValidator(1);

    private final int argumentIndex;

    private DecimalToDoubleValidator(int argumentIndex) {
        this.argumentIndex = argumentIndex;
    }

    /** Checks the first argument, as in add(element), contains and indexOf. */
    public static BuiltInMethodValidator getKey() {
        return KEY;
    }

    /** Checks the second argument, as in add(index, element) and set. */
    public static BuiltInMethodValidator getKeySecondParameter() {
        return KEY_SECOND_PARAMETER;
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
        TypeInfo receiverType = call.getReferenceType();
        // A non-collection receiver, or a call with too few arguments to reach the index, is left
        // alone without an error.
        if (!CollectionTypeInfoUtil.isCollection(receiverType) || call.getInputParameters().size() <= argumentIndex) {
            return;
        }
        TypeInfo elementType = CollectionTypeInfoUtil.getElementType(receiverType);
        TypeInfo argumentType = call.getInputParameters().get(argumentIndex).getType();
        // The check passes if the element type is an ArgumentTypeInfo, or if it is Double and the
        // argument is Decimal (so a List<Double> accepts add(1.5)), or if Distance allows the
        // assignment from the call's defining type.
        if (elementType instanceof ArgumentTypeInfo
                || TypeInfoEquivalence.isEquivalent(elementType, TypeInfos.DOUBLE)
                && TypeInfoEquivalence.isEquivalent(argumentType, TypeInfos.DECIMAL)
                || Distance.get().canAssign(call.getDefiningType(), argumentType, elementType)) {
            return;
        }
        // The label gets the argument's type name first, then the element type name.
        scope.getErrors().markInvalid(call, I18nSupport.getLabel("collection.element.type.mismatch",
                argumentType.getApexName(), elementType.getApexName()));
    }
}
