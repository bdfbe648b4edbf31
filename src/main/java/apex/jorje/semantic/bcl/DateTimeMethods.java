/*
 * Declares the signatures of the built-in methods of the DateTime type and gathers them into one
 * method table. Two private helpers fix the settings every entry shares: built-in origin, DateTime
 * as defining type, and a static or instance modifier group. buildMethods then adds each entry's
 * return type, name, parameter types and any annotation or validator, and MethodTableFactory
 * collects the finished entries into a MethodTable. The public METHODS initializer is the only
 * path to buildMethods, because it passes that method to Initializers.memoize.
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
 * Has only static members and a private constructor. The set of DateTime methods this table offers
 * is decided entirely by the entry list in buildMethods, so a new or changed signature means
 * editing that list and nothing else here.
 */
public final class DateTimeMethods {

    /**
     * Holds a class name in the slash-separated JVM internal-name form rather than dotted Java
     * notation. It is public and nothing in this class reads it, so whatever reads it lies outside
     * this class.
     */
    public static final String DATE_TIME_CLASS_REF = "com/salesforce/api/interop/apex/bcl/DatetimeMethods";

    /**
     * Public entry point to the table. buildMethods is handed to Initializers.memoize as a
     * function from TypeInfo to MethodTable. This field is the only reference to buildMethods, so
     * any DateTime table obtained through this class comes from this initializer.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS = Initializers.memoize(
            DateTimeMethods::buildMethods);

    /**
     * Private and empty so the class cannot be instantiated; all its state and behaviour is
     * static.
     */
    private DateTimeMethods() {
    }

    @SuppressWarnings({"checkstyle:methodlength"})
    private static MethodTable buildMethods(TypeInfo type) {
        // Overloads share a name and differ only in their parameter type lists, so a new overload
        // must differ there. newInstance has five forms: Long; Date and Time; Date; three
        // Integers; six Integers. newInstanceGmt has only three, lacking the Long and single-Date
        // forms. Likewise format has three forms (none, one String, two Strings) while formatGmt
        // has only the one-String form. Return types vary by entry: getTime gives Long, isSameDay
        // Boolean, compareTo Integer, date and dateGmt Date, time and timeGmt Time. toString,
        // equals(Object) and hashCode are declared here too, with DateTime as defining type.
        return MethodTableFactory.newMethodTable(
                // static
                getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstance")
                        .setNamedParameterTypes(TypeInfos.LONG)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstance")
                        .setNamedParameterTypes(TypeInfos.DATE, TypeInfos.TIME)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstance")
                        .setNamedParameterTypes(TypeInfos.DATE)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstanceGmt")
                        .setNamedParameterTypes(TypeInfos.DATE, TypeInfos.TIME)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstance")
                        .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstanceGmt")
                        .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstance")
                        .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("newInstanceGmt")
                        .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("now")
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("parse")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("valueOf")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("valueOf")
                        .setNamedParameterTypes(TypeInfos.OBJECT)
                        .build()
                , getStaticBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("valueOfGmt")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
                // instance
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("addDays")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("addDays")
                        .setNamedParameterTypes(TypeInfos.DOUBLE)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("addHours")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("addMinutes")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("addMonths")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("addSeconds")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE_TIME)
                        .setName("addYears")
                        .setNamedParameterTypes(TypeInfos.INTEGER)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("compareTo")
                        .setNamedParameterTypes(TypeInfos.DATE_TIME)
                        .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE)
                        .setName("date")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.DATE)
                        .setName("dateGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("day")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("dayGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("dayOfYear")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("dayOfYearGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("format")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("format")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("format")
                        .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("formatGmt")
                        .setNamedParameterTypes(TypeInfos.STRING)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.STRING)
                        .setName("formatLong")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.LONG)
                        .setName("getTime")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("hour")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("hourGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.BOOLEAN)
                        .setName("isSameDay")
                        .setNamedParameterTypes(TypeInfos.DATE_TIME)
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("millisecond")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("millisecondGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("minute")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("minuteGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("month")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("monthGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("second")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("secondGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.TIME)
                        .setName("time")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.TIME)
                        .setName("timeGmt")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("year")
                        .build()
                , getInstanceBuilder()
                        .setReturnType(TypeInfos.INTEGER)
                        .setName("yearGmt")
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
     * Starts every static entry. It marks the entry BUILT_IN, sets DateTime as its defining type
     * and applies GLOBAL_STATIC, so an entry is static only because it was begun here, not because
     * of where it sits in the list. Each of the thirteen static entries (five newInstance, three
     * newInstanceGmt, now, parse, two valueOf and valueOfGmt) calls this helper anew and then
     * chains its own setters.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        // These three settings come before the entry's own setters, since buildMethods chains onto
        // the builder returned here. They match getInstanceBuilder except for the modifier group.
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DATE_TIME)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Starts every instance entry with the same origin and defining type as getStaticBuilder, but
     * with ONLY_GLOBAL instead of GLOBAL_STATIC. That group is the only difference between the two
     * helpers. The add* arithmetic, the local and Gmt field getters, the format variants, addError
     * and the Object methods all begin here.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        // Forty-two entries begin with this call, so a change to these settings reaches every
        // instance method in the table at once, including the four addError overloads and
        // toString, equals and hashCode.
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.DATE_TIME)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
