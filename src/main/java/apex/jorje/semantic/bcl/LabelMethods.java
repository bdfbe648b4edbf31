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

/**
 * Built-in methods of System.Label. Calls to them are emitted by the label interceptor, which
 * passes the String arguments in order (namespace, label name, then the language when given) to
 * the matching SystemEmitMethods translation call.
 */
public final class LabelMethods {
    /**
     * All entries are global static and defined on SYSTEM_LABEL, which the interceptor checks. The
     * lambda ignores its type argument.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(type -> MethodTableFactory.newMethodTable(
                    getStaticBuilder().setReturnType(TypeInfos.STRING).setName("get")
                            .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                            .build(),
                    getStaticBuilder().setReturnType(TypeInfos.STRING).setName("get")
                            .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING)
                            .build(),
                    getStaticBuilder().setReturnType(TypeInfos.BOOLEAN).setName("translationExists")
                            .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING)
                            .build()
            ));

    private LabelMethods() {
    }

    /**
     * Called once per entry. The two get overloads differ by arity: namespace and name, or those
     * plus the language. translationExists always takes all three, and the memoized table is built
     * once, whatever type is passed first.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(InternalTypeInfos.SYSTEM_LABEL)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }
}
