/*
 * Describes the built-in methods of the Time type to the semantic layer: one static factory plus
 * instance methods for time arithmetic, field accessors, error reporting, comparison, toString,
 * equals and hashCode. METHODS wraps a table-building lambda in Initializers.memoize, and the
 * lambda turns a list of StandardMethodInfo entries into a MethodTable. Each entry starts from one
 * of two private helpers that fix the defining type to Time, mark the entry BUILT_IN and set the
 * modifier group. The caller then adds the return type, name, parameters and any validators. The
 * lambda never reads its TypeInfo argument, so the entries it produces do not depend on which type
 * is passed.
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

public final class TimeMethods {
    /**
     * Slash-separated internal name, the same form used for the class references in
     * SystemEmitMethods.
     */
    public static final String TIME_CLASS_REF = "com/salesforce/api/interop/apex/bcl/TimeMethods";

    /**
     * Private so the class cannot be instantiated; it only offers static members.
     */
    private TimeMethods() {
    }

    /**
     * Keyed by TypeInfo to fit the Initializer interface, but the table contents are the same for
     * any argument because the lambda ignores it.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(
                    type -> {
                        // Only newInstance comes from the static builder and takes four INTEGER
                        // parameters. The four addError overloads take STRING, STRING plus
                        // BOOLEAN, EXCEPTION, or EXCEPTION plus BOOLEAN, and each is checked by
                        // AddErrorValidator. compareTo is the only entry carrying a
                        // JavaSfdcOnlyAnnotation. Entries with no setNamedParameterTypes call take
                        // no parameters.
                        return MethodTableFactory.newMethodTable(
                            getStaticBuilder()
                                .setReturnType(TypeInfos.TIME)
                                .setName("newInstance")
                                .setNamedParameterTypes(
                                        TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER)
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.TIME)
                                .setName("addHours")
                                .setNamedParameterTypes(TypeInfos.INTEGER)
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.TIME)
                                .setName("addMilliseconds")
                                .setNamedParameterTypes(TypeInfos.INTEGER)
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.TIME)
                                .setName("addMinutes")
                                .setNamedParameterTypes(TypeInfos.INTEGER)
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.TIME)
                                .setName("addSeconds")
                                .setNamedParameterTypes(TypeInfos.INTEGER)
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.INTEGER)
                                .setName("hour")
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.INTEGER)
                                .setName("millisecond")
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.INTEGER)
                                .setName("minute")
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.INTEGER)
                                .setName("second")
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.VOID)
                                .setName("addError")
                                .setNamedParameterTypes(TypeInfos.STRING)
                                .setValidators(AddErrorValidator.get())
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.VOID)
                                .setName("addError")
                                .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.BOOLEAN)
                                .setValidators(AddErrorValidator.get())
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.VOID)
                                .setName("addError")
                                .setNamedParameterTypes(TypeInfos.EXCEPTION)
                                .setValidators(AddErrorValidator.get())
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.VOID)
                                .setName("addError")
                                .setNamedParameterTypes(TypeInfos.EXCEPTION, TypeInfos.BOOLEAN)
                                .setValidators(AddErrorValidator.get())
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.INTEGER)
                                .setName("compareTo")
                                .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                                .setNamedParameterTypes(TypeInfos.TIME)
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.STRING)
                                .setName("toString")
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.BOOLEAN)
                                .setName("equals")
                                .setNamedParameterTypes(TypeInfos.OBJECT)
                                .build(),
                            getInstanceBuilder()
                                .setReturnType(TypeInfos.INTEGER)
                                .setName("hashCode")
                                .build());
                    });

    /**
     * Uses GLOBAL_STATIC, so entries built from here are static methods called on the type, not on
     * a value.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.TIME)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Uses ONLY_GLOBAL without the static modifier, so every entry built from here is an instance
     * method of a Time value.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.TIME)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
