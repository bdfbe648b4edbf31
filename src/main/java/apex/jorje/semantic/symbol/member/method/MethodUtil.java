package apex.jorje.semantic.symbol.member.method;

import apex.common.base.Result;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Static helpers on methods.
 */
public final class MethodUtil {
    private MethodUtil() {
    }

    /** Unwraps reified copies down to the generic method they were made from. */
    public static MethodInfo getUnreifiedMethod(MethodInfo method) {
        // Only ReifiedMethodInfo layers are removed. A VirtualMethodInfo around a reified method
        // stops the loop and is returned as it is.
        MethodInfo current = method;
        while (current instanceof ReifiedMethodInfo) {
            current = ((ReifiedMethodInfo) current).getOriginal();
        }
        return current;
    }

    /** The error for a call that binds equally well to more than one method. */
    public static Result<MethodInfo> ambiguousBind(String name, List<TypeInfo> parameterTypes) {
        // For example, types [String, Integer] give "String, Integer", and an empty list gives an
        // empty string.
        String types = parameterTypes.stream().map(TypeInfo::getApexName).collect(Collectors.joining(", "));
        return Result.error(I18nSupport.getLabel("method.ambiguous.bind", name, types));
    }

    public static boolean returnsVoid(MethodInfo method) {
        // Compared by type equivalence, not by identity, so any VOID-equivalent return type
        // counts.
        return TypeInfoEquivalence.isEquivalent(method.getReturnType(), TypeInfos.VOID);
    }

    public static boolean returnsNonVoid(MethodInfo method) {
        return !returnsVoid(method);
    }
}
