/*
 * Builds the method table for enum values: name and toString returning String and ordinal
 * returning Integer, all built-in, global virtual and declared on the internal enum type. The
 * lambda given to Initializers.memoize never reads its type argument, so every enum gets the same
 * three entries.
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
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

public final class EnumMethods {
    private EnumMethods() {
    }

    /**
     * Each call returns a new builder, so the three entries never share builder state; they differ
     * only in return type and name.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(InternalTypeInfos.ENUM)
                .setModifiers(ModifierGroups.GLOBAL_VIRTUAL);
    }

    public static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(type -> MethodTableFactory.newMethodTable(
                    getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("name").build(),
                    getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("ordinal").build(),
                    getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("toString").build()
            ));

}
