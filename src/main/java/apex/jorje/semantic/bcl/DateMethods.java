/*
 * Builds the built-in method table for Date: 30 entries, 9 started from the static helper and 21
 * from the instance helper. Whether an entry is static depends on which helper it starts from, not
 * on its position in the list, and the list interleaves the two kinds. Three entries carry a
 * JavaSfdcOnlyAnnotation. today(String) and getTimeZoneOffset get annotations built in place, and
 * compareTo uses the shared DEFAULT_ALLOW_TESTING constant. The four addError overloads repeat the
 * Boolean table's pattern, each with AddErrorValidator.get(). The table comes from a lambda
 * wrapped in Initializers.memoize that ignores its TypeInfo argument.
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

/** Defines the methods for the Date intrinsic object. */
public final class DateMethods {
    /**
     * Slash-separated internal-form class name for this class, exposed as a public constant.
     */
    public static final String DATE_CLASS_REF = "com/salesforce/api/interop/apex/bcl/DateMethods";
    /**
     * The static entries are today(), today(String), getTimeZoneOffset(String), valueOf(String),
     * valueOf(Object), parse(String), newInstance with three Integers, daysInMonth with two
     * Integers, and isLeapYear(Integer). getTimeZoneOffset is the only entry returning DOUBLE. The
     * two annotation builders differ: today(String) calls only setAllowInternalSfdc, while
     * getTimeZoneOffset also calls setAllowInApexFiles. A String argument fits both valueOf
     * parameter types, so which entry applies is left to the lookup that consumes this table.
     * Entries that call no setJavaSfdcOnlyAnnotation method carry no such annotation from this
     * code.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(
                    (type) ->
                            MethodTableFactory.newMethodTable(
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("today")
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("today")
                                            .setNamedParameterTypes(TypeInfos.STRING)
                                            .setJavaSfdcOnlyAnnotation(
                                                    JavaSfdcOnlyAnnotation.builder()
                                                            .setAllowInternalSfdc()
                                                            .build())
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("compareTo")
                                            .setNamedParameterTypes(TypeInfos.DATE)
                                            .setJavaSfdcOnlyAnnotation(
                                                    JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.DOUBLE)
                                            .setName("getTimeZoneOffset")
                                            .setNamedParameterTypes(TypeInfos.STRING)
                                            .setJavaSfdcOnlyAnnotation(
                                                    JavaSfdcOnlyAnnotation.builder()
                                                            .setAllowInternalSfdc()
                                                            .setAllowInApexFiles()
                                                            .build())
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("valueOf")
                                            .setNamedParameterTypes(TypeInfos.STRING)
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("valueOf")
                                            .setNamedParameterTypes(TypeInfos.OBJECT)
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("parse")
                                            .setNamedParameterTypes(TypeInfos.STRING)
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("newInstance")
                                            .setNamedParameterTypes(
                                                    TypeInfos.INTEGER,
                                                    TypeInfos.INTEGER,
                                                    TypeInfos.INTEGER)
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("daysInMonth")
                                            .setNamedParameterTypes(
                                                    TypeInfos.INTEGER, TypeInfos.INTEGER)
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.BOOLEAN)
                                            .setName("isLeapYear")
                                            .setNamedParameterTypes(TypeInfos.INTEGER)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("addDays")
                                            .setNamedParameterTypes(TypeInfos.INTEGER)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("addMonths")
                                            .setNamedParameterTypes(TypeInfos.INTEGER)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("addYears")
                                            .setNamedParameterTypes(TypeInfos.INTEGER)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("day")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("dayOfYear")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("daysBetween")
                                            .setNamedParameterTypes(TypeInfos.DATE)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.STRING)
                                            .setName("format")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.BOOLEAN)
                                            .setName("isSameDay")
                                            .setNamedParameterTypes(TypeInfos.DATE)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("monthsBetween")
                                            .setNamedParameterTypes(TypeInfos.DATE)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("month")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("toStartOfMonth")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.DATE)
                                            .setName("toStartOfWeek")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("year")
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
                                            .setNamedParameterTypes(
                                                    TypeInfos.STRING, TypeInfos.BOOLEAN)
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
                                            .setNamedParameterTypes(
                                                    TypeInfos.EXCEPTION, TypeInfos.BOOLEAN)
                                            .setValidators(AddErrorValidator.get())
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
                                            .build()));

    /**
     * Private constructor, so the class serves only as a holder for its static members and its
     * METHODS table.
     */
    private DateMethods() {}

    /**
     * Start for the nine static entries: it sets BUILT_IN, Date as defining type and the
     * GLOBAL_STATIC modifier group. Callers then add the return type, name, optional parameters
     * and, for two of the entries, a JavaSfdcOnlyAnnotation before build(). Moving an entry from
     * this helper to getInstanceBuilder changes only its modifier group. Its name, parameters and
     * return type stay as written in the entry.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DATE)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Start for the 21 instance entries, identical to getStaticBuilder apart from the ONLY_GLOBAL
     * modifier group. These include the arithmetic entries addDays, addMonths and addYears, which
     * take an Integer and return DATE. They also include the comparisons compareTo, daysBetween,
     * isSameDay and monthsBetween, which each take another DATE, the field readers day, dayOfYear,
     * month and year, and format, toStartOfMonth and toStartOfWeek. The helper is also used by the
     * four validated addError overloads and by toString, equals and hashCode.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DATE)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
