/*
 * getComparedType finds the type a comparator argument compares, and validate asks whether the
 * receiver's element type can be assigned to it, marking the call invalid only when it cannot. Any
 * case the lookup cannot settle, such as no argument, a null argument, a comparator without type
 * arguments or an unresolved type argument, passes unreported.
 */
package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.services.I18nSupport;

/**
 * sort(System.Comparator): the comparator must compare values the receiver's elements can be
 * assigned to. The compared type is the argument's System.Comparator type argument, taken from
 * the argument type itself or from the interfaces it implements.
 */
public final class SystemComparatorValidator implements BuiltInMethodValidator {
    private static final SystemComparatorValidator INSTANCE = new SystemComparatorValidator();

    private SystemComparatorValidator() {
    }

    public static BuiltInMethodValidator get() {
        return INSTANCE;
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
        TypeInfo receiverType = call.getReferenceType();
        // No argument, or a receiver that is not a collection, leaves nothing to check.
        if (call.getInputParameters().isEmpty() || !CollectionTypeInfoUtil.isCollection(receiverType)) {
            return;
        }
        TypeInfo comparedType = getComparedType(call.getInputParameters().get(0).getType());
        TypeInfo elementType = CollectionTypeInfoUtil.getElementType(receiverType);
        // Assignability runs from element to compared type: a Comparator<String> on a
        // List<Integer> asks whether Integer assigns to String, and if not reports the two names
        // in that order.
        if (comparedType == null || comparedType instanceof ArgumentTypeInfo || elementType instanceof ArgumentTypeInfo
                || Distance.get().canAssign(call.getDefiningType(), elementType, comparedType)) {
            return;
        }
        scope.getErrors().markInvalid(call, I18nSupport.getLabel("comparator.type.mismatch",
                comparedType.getApexName(), elementType.getApexName()));
    }

    /** Null when the argument is null or does not name its compared type. */
    private static TypeInfo getComparedType(TypeInfo argumentType) {
        if (argumentType.getBasicType() == BasicType.NULL) {
            return null;
        }
        // The argument's own type is tried first, then its interfaces in the order allInterfaces
        // yields them; the first comparator found is used.
        TypeInfo comparator = isComparator(argumentType) ? argumentType : null;
        if (comparator == null) {
            for (TypeInfo interfaceType : argumentType.parents().allInterfaces()) {
                if (isComparator(interfaceType)) {
                    comparator = interfaceType;
                    break;
                }
            }
        }
        // A comparator with no type arguments gives null, which validate treats as nothing to
        // check; otherwise the first type argument is the compared type.
        return comparator == null || comparator.getTypeArguments().isEmpty() ? null : comparator.getTypeArguments().get(0);
    }

    private static boolean isComparator(TypeInfo type) {
        // Root types are compared, so a comparator matches whatever its type argument is.
        return TypeInfoEquivalence.isEquivalent(GenericTypeInfoUtil.getRootType(type), InternalTypeInfos.SYSTEM_COMPARATOR);
    }
}
