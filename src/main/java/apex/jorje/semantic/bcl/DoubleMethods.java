/*
 * Declares the signatures of the built-in methods of the Double type as a method table, built the
 * same way as for Decimal and DateTime. Private helpers fix the built-in origin, Double as
 * defining type, and a static or instance modifier group. buildMethods completes each entry, and
 * the public METHODS initializer hands buildMethods to Initializers.memoize.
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

/**
 * Static-only holder with a private constructor; the table's content lives entirely in
 * buildMethods.
 */
public final class DoubleMethods {

    /**
     * Holds a class name in the slash-separated JVM internal-name form. Nothing in this class
     * reads it.
     */
    public static final String DOUBLE_CLASS_REF = "com/salesforce/api/interop/apex/bcl/DoubleMethods";

    /**
     * The only reference to buildMethods, so any Double table obtained through this class comes
     * from this initializer.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS = Initializers.memoize(
            DoubleMethods::buildMethods);

    /**
     * Private and empty so the class cannot be instantiated.
     */
    private DoubleMethods() {
    }

    /**
     * Each of format, intValue, longValue and round appears twice under one name and one return
     * type. One form is a parameterless instance method; the other is a static method taking one
     * Double and carrying DEFAULT_ALLOW_TESTING. For example, round is an instance method
     * returning Long and also a static round(Double) returning Long, told apart by modifier group
     * and parameter list.
     */
    @SuppressWarnings({"checkstyle:methodlength"})
    private static MethodTable buildMethods(TypeInfo type) {
        // valueOf has two static overloads, taking String or Object. The four addError overloads
        // are the only entries with a validator, and toString, equals and hashCode are declared
        // here with Double as defining type.
        return MethodTableFactory.newMethodTable(
                // static
                getStaticBuilder()
                        .setReturnType(TypeInfos.DOUBLE)
                        .setName("valueOf")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DOUBLE)
                        .setName("valueOf")
                        .setNamedParameterTypes(TypeInfos.OBJECT)
                        .build()
                // instance methods, each followed by a static counterpart taking a Double
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("format")
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("format")
                        .setNamedParameterTypes(TypeInfos.DOUBLE)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("intValue")
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("intValue")
                        .setNamedParameterTypes(TypeInfos.DOUBLE)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("longValue")
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("longValue")
                        .setNamedParameterTypes(TypeInfos.DOUBLE)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("round")
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("round")
                        .setNamedParameterTypes(TypeInfos.DOUBLE)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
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
     * Starts the six static entries: the two valueOf overloads and the four static counterparts.
     * It applies GLOBAL_STATIC and Double as defining type.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DOUBLE)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Starts the eleven instance entries with ONLY_GLOBAL. Apart from that group, it sets the same
     * origin and defining type as getStaticBuilder.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DOUBLE)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
