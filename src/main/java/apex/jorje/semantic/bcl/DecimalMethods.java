/*
 * Declares the signatures of the built-in methods of the Decimal type as a method table, built the
 * same way as DateTimeMethods and DoubleMethods. Two private helpers fix the built-in origin,
 * Decimal as defining type, and a static or instance modifier group. buildMethods completes each
 * entry, and MethodTableFactory collects them. Callers reach the table only through the public
 * METHODS initializer, which hands buildMethods to Initializers.memoize.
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

/**
 * Has only static members and a private constructor. What Decimal offers in this table is decided
 * entirely by the entry list in buildMethods.
 */
public final class DecimalMethods {

    /**
     * Holds a class name in the slash-separated JVM internal-name form. It is public and nothing
     * in this class reads it, so its readers lie outside this class.
     */
    public static final String DECIMAL_CLASS_REF = "com/salesforce/api/interop/apex/bcl/DecimalMethods";

    /**
     * The only reference to buildMethods, which is passed to Initializers.memoize as a function
     * from TypeInfo to MethodTable. Any Decimal table obtained through this class comes from here.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS = Initializers.memoize(
            DecimalMethods::buildMethods);

    /**
     * Private and empty so the class cannot be instantiated.
     */
    private DecimalMethods() {
    }

    @SuppressWarnings({"checkstyle:methodlength"})
    private static MethodTable buildMethods(TypeInfo type) {
        // Position in the list does not decide whether an entry is static. The block after the
        // addError overloads mixes instance entries (add and compareTo) with static ones
        // (valueOfBytecode and both valueOfNullOk forms), each made static only by starting from
        // getStaticBuilder. That block is also not the only annotated one: divide(Decimal),
        // multiply, negate and subtract carry DEFAULT_ALLOW_TESTING too, nine entries in all. The
        // four addError overloads alone carry AddErrorValidator.get().
        return MethodTableFactory.newMethodTable(
                // static
                getStaticBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("valueOf")
                        .setNamedParameterTypes(TypeInfos.DOUBLE)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("valueOf")
                        .setNamedParameterTypes(TypeInfos.LONG)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("valueOf")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
                // instance
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("abs")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("divide")
                        .setNamedParameterTypes(TypeInfos.DECIMAL)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("divide")
                        .setNamedParameterTypes(TypeInfos.DECIMAL, TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("divide")
                        .setNamedParameterTypes(TypeInfos.DECIMAL, TypeInfos.INTEGER, TypeInfos.OBJECT)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DOUBLE)
                        .setName("doubleValue")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("format")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("intValue")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("longValue")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("multiply")
                        .setNamedParameterTypes(TypeInfos.DECIMAL)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("negate")
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("pow")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("precision")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("round")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("round")
                        .setNamedParameterTypes(InternalTypeInfos.SYSTEM_ROUNDING_MODE)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("scale")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("setScale")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("setScale")
                        .setNamedParameterTypes(TypeInfos.INTEGER, InternalTypeInfos.SYSTEM_ROUNDING_MODE)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("stripTrailingZeros")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("subtract")
                        .setNamedParameterTypes(TypeInfos.DECIMAL)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("toPlainString")
                        .build()

                /* addError overloads */
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.VOID)
                        .setName("addError")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .setValidators(AddErrorValidator.get())
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.VOID)
                        .setName("addError")
                        .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.BOOLEAN)
                        .setValidators(AddErrorValidator.get())
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.VOID)
                        .setName("addError")
                        .setNamedParameterTypes(TypeInfos.EXCEPTION)
                        .setValidators(AddErrorValidator.get())
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.VOID)
                        .setName("addError")
                        .setNamedParameterTypes(TypeInfos.EXCEPTION, TypeInfos.BOOLEAN)
                        .setValidators(AddErrorValidator.get())
                        .build()

                /* Java SFDC only methods */
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("add")
                        .setNamedParameterTypes(TypeInfos.DECIMAL)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("compareTo")
                        .setNamedParameterTypes(TypeInfos.DECIMAL)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("valueOfBytecode")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("valueOfNullOk")
                        .setNamedParameterTypes(TypeInfos.DOUBLE)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DECIMAL)
                        .setName("valueOfNullOk")
                        .setNamedParameterTypes(TypeInfos.LONG)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()

                /* methods on Object */
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("toString")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.BOOLEAN)
                        .setName("equals")
                        .setNamedParameterTypes(TypeInfos.OBJECT)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("hashCode")
                        .build()
        );
    }

    /**
     * Starts the six static entries (three valueOf, valueOfBytecode and two valueOfNullOk) with
     * BUILT_IN origin, Decimal as defining type and GLOBAL_STATIC. An entry becomes static solely
     * by beginning here.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        // These settings are applied before each entry's own setters, because buildMethods chains
        // its calls onto the builder returned here.
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DECIMAL)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Starts the twenty-nine instance entries. It sets the same origin and defining type as
     * getStaticBuilder but uses ONLY_GLOBAL instead of GLOBAL_STATIC; that group is the only
     * difference between the two.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        // Every instance entry, including addError, add, compareTo and the Object methods, begins
        // here, so changing a setting here moves all of them at once.
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DECIMAL)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
