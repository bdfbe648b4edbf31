/*
 * Declares the built-in methods available on ID values for the semantic checker: four addError
 * overloads, each checked by AddErrorValidator, plus equals, getSobjectType, to15, toString,
 * hashCode, two static valueOf overloads, and two entries that carry a JavaSfdcOnlyAnnotation
 * setting. The two builder factories differ only in modifiers: static entries get GLOBAL_STATIC
 * and instance entries get ONLY_GLOBAL, both with ID as the defining type. The table comes from a
 * memoized initializer whose type argument is unused, so every caller sees the same entries.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.validators.AddErrorValidator;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

public final class IdMethods {
    /**
     * Class reference in slash-separated internal form, as JVM bytecode expects, rather than a
     * dotted Java name.
     */
    public static final String ID_CLASS_REF = "com/salesforce/api/interop/apex/bcl/IdMethods";

    private IdMethods() {
    }

    /**
     * Static entries use GLOBAL_STATIC, so they are reached through the type, as in a call written
     * like Id.valueOf(s).
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.ID)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Instance entries use ONLY_GLOBAL rather than the GLOBAL_VIRTUAL set that the enum and
     * exception builders apply.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.ID)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }

    /**
     * Several names are overloaded and differ only in parameter lists: addError appears four times
     * (String; String, Boolean; Exception; Exception, Boolean) and valueOf twice (String; String,
     * Boolean). compareTo takes an ID followed by a Boolean. It and valueOfNullOk are the only
     * entries here marked JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING, and each addError gets its
     * own AddErrorValidator.get() result.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS = Initializers.memoize(type ->
            MethodTableFactory.newMethodTable(
                    getInstanceBuilder().setReturnType(TypeInfos.VOID)
                            .setName("addError")
                            .setNamedParameterTypes(TypeInfos.STRING)
                            .setValidators(AddErrorValidator.get())
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.VOID)
                            .setName("addError")
                            .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.BOOLEAN)
                            .setValidators(AddErrorValidator.get())
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.VOID)
                            .setName("addError")
                            .setNamedParameterTypes(TypeInfos.EXCEPTION)
                            .setValidators(AddErrorValidator.get())
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.VOID)
                            .setName("addError")
                            .setNamedParameterTypes(TypeInfos.EXCEPTION, TypeInfos.BOOLEAN)
                            .setValidators(AddErrorValidator.get())
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                            .setName("equals")
                            .setNamedParameterTypes(TypeInfos.OBJECT)
                            .build(),
                    getInstanceBuilder().setReturnType(InternalTypeInfos.SCHEMA_SOBJECT_TYPE)
                            .setName("getSobjectType").build(),

                    getStaticBuilder().setReturnType(TypeInfos.ID)
                            .setName("valueOf")
                            .setNamedParameterTypes(TypeInfos.STRING)
                            .build(),
                    getStaticBuilder().setReturnType(TypeInfos.ID)
                            .setName("valueOf")
                            .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.BOOLEAN)
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.INTEGER)
                            .setName("compareTo").setNamedParameterTypes(TypeInfos.ID, TypeInfos.BOOLEAN)
                            .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                            .build(),
                    getStaticBuilder().setReturnType(TypeInfos.ID)
                            .setName("valueOfNullOk")
                            .setNamedParameterTypes(TypeInfos.STRING)
                            .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("to15").build(),
                    getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("toString").build(),
                    getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("hashCode").build()
            )
    );
}
