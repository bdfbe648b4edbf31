/*
 * Describes the methods every object has. toString, hashCode and equals are held in Guava
 * memoizing suppliers, so each is built on the first get and that same instance is returned
 * afterwards. The METHODS table reuses those instances and adds a void constructor. isEqualsMethod
 * recognizes any method whose shape matches equals(Object) returning Boolean.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.common.collect.MoreIterables;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class ObjectMethods {
    public static final Supplier<MethodInfo> HASH_CODE_METHOD = Suppliers.memoize(() -> {
        return getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("hashCode").build();
    });
    public static final Supplier<MethodInfo> EQUALS_METHOD = Suppliers.memoize(() -> {
        return getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN).setName("equals").setNamedParameterTypes(new TypeInfo[]{TypeInfos.OBJECT}).build();
    });
    public static final Supplier<MethodInfo> TO_STRING_METHOD = Suppliers.memoize(() -> {
        return getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("toString").build();
    });
    public static final Initializer<MethodTable, TypeInfo> METHODS;

    private ObjectMethods() {
    }

    /**
     * Uses GLOBAL_VIRTUAL modifiers, unlike the ONLY_GLOBAL instance templates in the other method
     * tables.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(TypeInfos.OBJECT).setModifiers(ModifierGroups.GLOBAL_VIRTUAL);
    }

    public static boolean isEqualsMethod(MethodInfo methodInfo) {
        // The checks run left to right with short-circuiting, so getOnlyElement is reached only
        // once exactly one parameter is confirmed. The name match ignores case: EQUALS(Object)
        // returning Boolean passes, while equals(String) or equals(Object, Object) fail.
        return methodInfo.getName().equalsIgnoreCase("equals") && methodInfo.getParameters().size() == 1 && TypeInfoEquivalence.isEquivalent(MoreIterables.getOnlyElement(methodInfo.getParameters()).getType(), TypeInfos.OBJECT) && TypeInfoEquivalence.isEquivalent(methodInfo.getReturnType(), TypeInfos.BOOLEAN);
    }

    static {
        METHODS = Initializers.memoize((type) -> {
            // Because the suppliers cache their results, the three shared entries here are the
            // same objects that HASH_CODE_METHOD, EQUALS_METHOD and TO_STRING_METHOD hand to other
            // callers. The fourth entry is a constructor with a void return and no name or
            // parameters set.
            return MethodTableFactory.newMethodTable(TO_STRING_METHOD.get(), HASH_CODE_METHOD.get(), EQUALS_METHOD.get(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setConstructor().build());
        });
    }
}
