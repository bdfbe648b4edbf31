package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * Built-in methods of flow interviews: start the interview and read one of its variables by name.
 */
public final class FlowInterviewMethods {
    private FlowInterviewMethods() {
    }

    /**
     * Returns a fresh memoized initializer; its entries are global instance methods defined on the
     * type the table is first built for.
     */
    public static Initializer<MethodTable, TypeInfo> methods() {
        // Each call memoizes separately, so tables are never shared between calls. start takes
        // nothing and returns void; getVariableValue takes the name as a String and returns
        // Object.
        return Initializers.memoize(type -> MethodTableFactory.newMethodTable(
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("start").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.OBJECT).setName("getVariableValue")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
        ));
    }

    private static StandardMethodInfoBuilder getInstanceBuilder(TypeInfo type) {
        // Entries are built-in and only global, with no static modifier, so both are instance
        // methods on the given type.
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(type)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
