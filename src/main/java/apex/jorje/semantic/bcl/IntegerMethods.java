/*
 * Declares the built-in methods of Integer for the semantic checker in the same shape as the ID
 * table: a static builder and an instance builder that differ only in modifiers, feeding a
 * memoized initializer whose type argument is unused. The entries are two static valueOf
 * overloads, an instance and a static format, four addError overloads validated by
 * AddErrorValidator, and toString, equals and hashCode.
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
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

public final class IntegerMethods {
    /**
     * Class reference in slash-separated internal form, as JVM bytecode expects.
     */
    public static final String INTEGER_CLASS_REF = "com/salesforce/api/interop/apex/bcl/IntegerMethods";

    private IntegerMethods() {
    }

    /**
     * Static entries carry GLOBAL_STATIC with Integer as the defining type.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.INTEGER)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Instance entries carry ONLY_GLOBAL, not GLOBAL_VIRTUAL, with Integer as the defining type.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.INTEGER)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }

    /**
     * format is declared two ways: the instance form takes no arguments, while the static form
     * takes an Integer and alone carries DEFAULT_ALLOW_TESTING, so the two are told apart by the
     * static modifier and parameter count. valueOf accepts either a String or an Object. The
     * addError overloads match the ID table exactly: String; String, Boolean; Exception;
     * Exception, Boolean.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS = Initializers.memoize(type ->
            MethodTableFactory.newMethodTable(
                    getStaticBuilder().setReturnType(TypeInfos.INTEGER)
                            .setName("valueOf")
                            .setNamedParameterTypes(TypeInfos.STRING)
                            .build(),
                    getStaticBuilder().setReturnType(TypeInfos.INTEGER)
                            .setName("valueOf")
                            .setNamedParameterTypes(TypeInfos.OBJECT)
                            .build(),

                    getInstanceBuilder().setReturnType(TypeInfos.STRING)
                            .setName("format")
                            .build(),
                    getStaticBuilder().setReturnType(TypeInfos.STRING)
                            .setName("format")
                            .setNamedParameterTypes(TypeInfos.INTEGER)
                            .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                            .build(),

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

                    getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("toString").build(),
                    getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN).setName("equals")
                            .setNamedParameterTypes(TypeInfos.OBJECT)
                            .build(),
                    getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("hashCode").build()
            )
    );
}
