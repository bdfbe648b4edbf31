/*
 * Declares the built-in methods of the system list iterator type: next returning the generic
 * element type T, hasNext, and toString, equals and hashCode. Every entry is an instance method
 * with ONLY_GLOBAL modifiers, defined on WrapperTypeInfos.SYSTEM_LIST_ITERATOR and built in a
 * memoized initializer that ignores its type argument.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.WrapperTypeInfos;

public final class ListIteratorMethods {
    private ListIteratorMethods() {
    }

    /**
     * A new builder is made for each entry, so settings applied to one entry never carry into the
     * next.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(WrapperTypeInfos.SYSTEM_LIST_ITERATOR)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }

    /**
     * next returns ArgumentTypeInfos.T rather than a concrete type, leaving the element type
     * generic here, while hasNext returns Boolean and takes no parameters.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(type -> MethodTableFactory.newMethodTable(
                    getInstanceBuilder().setReturnType(ArgumentTypeInfos.T)
                            .setName("next")
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                            .setName("hasNext")
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.STRING)
                            .setName("toString")
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                            .setName("equals")
                            .setNamedParameterTypes(TypeInfos.OBJECT)
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("hashCode").build()
            ));
}
