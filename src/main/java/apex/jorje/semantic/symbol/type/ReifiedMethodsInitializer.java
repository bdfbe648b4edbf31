/*
 * Builds the method table of a reified generic type by copying each method of its root unreified
 * type with the type arguments substituted. get converts the input into a GenericTypeInfo and
 * passes it, together with its root unreified type, to createClonedMethods. That method obtains a
 * resolution map from ArgumentTypeInfoConverter and wraps each source method in a
 * ReifiedMethodInfo, whose return and parameter types are converted and whose owner is the target
 * type. The isVirtual flag picks whether the root's virtual methods or its plain methods are
 * copied.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.ReifiedMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.type.common.ArgumentTypeInfoConverter;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;

import com.google.common.base.Equivalence;

import java.util.Map;
import java.util.Optional;

class ReifiedMethodsInitializer implements Initializer<MethodTable, TypeInfo> {
    private final boolean isVirtual;

    ReifiedMethodsInitializer(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    @Override
    public MethodTable get(TypeInfo inputType) {
        GenericTypeInfo type = GenericTypeInfoUtil.asGenericType(inputType);
        assert type.getUnreifiedType() != null : "using an unreified type for a reified table makes no sense";
        return createClonedMethods(type, type.getRootUnreifiedType());
    }

    private MethodTable createClonedMethods(GenericTypeInfo targetType, TypeInfo rootUnreifiedType) {
        Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> unparameterizedToParameterized =
            ArgumentTypeInfoConverter.getResolutionMap(targetType, rootUnreifiedType);
        MethodTable clonedMethods = new StandardMethodTable();
        Iterable<? extends MethodInfo> methodInfos = isVirtual ? rootUnreifiedType.virtualMethods().all() :
                rootUnreifiedType.methods().all();
        for (MethodInfo method : methodInfos) {
            MethodInfo cloneMethod = new ReifiedMethodInfo(
                method,
                ArgumentTypeInfoConverter.convertTypeWithPeelingIfNecessary(unparameterizedToParameterized, method.getReturnType(), Optional.of(targetType)),
                ArgumentTypeInfoConverter.convertParameters(unparameterizedToParameterized, method.getParameters()),
                targetType
            );
            // Each clone goes through the no-duplicates add, and the outcome is checked on every
            // iteration, so a rejected clone stops the table from being built.
            clonedMethods.addNoDuplicatesAllowed(cloneMethod).throwIfError();
        }
        return clonedMethods.resolve();
    }
}
