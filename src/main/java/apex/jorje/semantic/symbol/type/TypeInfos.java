package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.BlobMethods;
import apex.jorje.semantic.bcl.BooleanMethods;
import apex.jorje.semantic.bcl.DateMethods;
import apex.jorje.semantic.bcl.DateTimeMethods;
import apex.jorje.semantic.bcl.DecimalMethods;
import apex.jorje.semantic.bcl.DoubleMethods;
import apex.jorje.semantic.bcl.ExceptionMethods;
import apex.jorje.semantic.bcl.IdMethods;
import apex.jorje.semantic.bcl.IntegerMethods;
import apex.jorje.semantic.bcl.ListMethods;
import apex.jorje.semantic.bcl.LongMethods;
import apex.jorje.semantic.bcl.ObjectMethods;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.bcl.StringMethods;
import apex.jorje.semantic.bcl.TimeMethods;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;

import com.google.common.collect.ImmutableList;

/**
 * The built-in types of the language: the value types, Object, void, the generic SObject, the
 * unreified collections and Exception. Values whose runtime form is a plain Java class carry that
 * class's bytecode name, so a Java type and its Apex counterpart are equivalent.
 *
 * Declaration order matters: method tables that load with these constants read STRING (and the
 * collections) while this class is still being initialised, so the scalars come first, then the
 * collections, then the types whose tables read them.
 */
public final class TypeInfos {
    /**
     * A static final that is read before its initializer has run is still null in Java, so moving
     * STRING below a type whose method table reads it would hand that table null.
     */
    public static final TypeInfo STRING =
        scalar("String", "java/lang/String", BasicType.STRING, StringMethods.METHODS);
    /**
     * Id, Currency and Blob have System bytecode names, not Java class names, so JavaTypeInfoUtil
     * maps no Java class to them.
     */
    public static final TypeInfo ID = scalar("Id", "System/Id", BasicType.ID, IdMethods.METHODS);
    public static final TypeInfo BOOLEAN =
        scalar("Boolean", "java/lang/Boolean", BasicType.BOOLEAN, BooleanMethods.METHODS);
    public static final TypeInfo INTEGER =
        scalar("Integer", "java/lang/Integer", BasicType.INTEGER, IntegerMethods.METHODS);
    public static final TypeInfo LONG = scalar("Long", "java/lang/Long", BasicType.LONG, LongMethods.METHODS);
    public static final TypeInfo DOUBLE =
        scalar("Double", "java/lang/Double", BasicType.DOUBLE, DoubleMethods.METHODS);
    /**
     * Decimal runs as BigDecimal, so its values keep their exact decimal digits, unlike Double.
     */
    public static final TypeInfo DECIMAL =
        scalar("Decimal", "java/math/BigDecimal", BasicType.DECIMAL, DecimalMethods.METHODS);
    /**
     * Kept for old code only; it has no methods of its own.
     */
    public static final TypeInfo CURRENCY =
        scalar("Currency", "System/Currency", BasicType.CURRENCY, StandardMethodTable.EMPTY);
    /**
     * Date, Datetime and Time run as java.time classes; Datetime is an Instant, a point on the
     * timeline with no zone attached.
     */
    public static final TypeInfo DATE = scalar("Date", "java/time/LocalDate", BasicType.DATE, DateMethods.METHODS);
    public static final TypeInfo DATE_TIME =
        scalar("Datetime", "java/time/Instant", BasicType.DATE_TIME, DateTimeMethods.METHODS);
    public static final TypeInfo TIME = scalar("Time", "java/time/LocalTime", BasicType.TIME, TimeMethods.METHODS);
    public static final TypeInfo BLOB = scalar("Blob", "System/Blob", BasicType.BLOB, BlobMethods.METHODS);

    /**
     * The return type of methods that return nothing; its signature is the JVM's V.
     */
    public static final TypeInfo VOID = ScalarTypeInfo.builder()
        .setApexName("void")
        .setBytecodeName("void")
        .setTypeSignature("V")
        .setNamespace(Namespaces.SYSTEM)
        .setBasicType(BasicType.VOID)
        .buildResolved();

    /**
     * The root of every type; classes may extend it, hence virtual.
     */
    public static final TypeInfo OBJECT = StandardTypeInfoImpl.builder()
        .setApexName("Object")
        .setBytecodeName("java/lang/Object")
        .setNamespace(Namespaces.SYSTEM)
        .setBasicType(BasicType.OBJECT)
        .setModifiers(ModifierGroups.GLOBAL_VIRTUAL)
        .setMethods(ObjectMethods.METHODS)
        .buildResolved();

    /**
     * List&lt;T&gt;; it implements Iterable&lt;T&gt;.
     */
    public static final TypeInfo LIST = collection("List", "System/List", BasicType.LIST, ListMethods.METHODS,
        iterableParents(), ArgumentTypeInfos.T);

    /**
     * Set&lt;T&gt;; it implements Iterable&lt;T&gt; (seen from V244 on, see ParentTableFactory).
     */
    public static final TypeInfo SET = collection("Set", "System/Set", BasicType.SET, CollectionMethods.SET,
        iterableParents(), ArgumentTypeInfos.T);

    /**
     * Unlike List and Set, Map gets only Object as parent and no Iterable. K comes before V, and
     * getKeyType and getValueType read them as indexes 0 and 1.
     */
    public static final TypeInfo MAP = collection("Map", "System/Map", BasicType.MAP, CollectionMethods.MAP,
        Initializers.memoize(type -> ParentTableFactory.create(OBJECT)), ArgumentTypeInfos.K, ArgumentTypeInfos.V);

    /**
     * The generic sObject: a scalar with basic type SOBJECT, which every concrete sObject extends.
     */
    public static final TypeInfo SOBJECT = ScalarTypeInfo.builder()
        .setApexName("SObject")
        .setBytecodeName("System/SObject")
        .setNamespace(Namespaces.SYSTEM)
        .setBasicType(BasicType.SOBJECT)
        .setMethods(SObjectMethods.get())
        .buildResolved();

    /**
     * The base of all exceptions; user exceptions extend it and get its constructors.
     */
    public static final TypeInfo EXCEPTION = StandardTypeInfoImpl.builder()
        .setApexName("Exception")
        .setBytecodeName("System/Exception")
        .setNamespace(Namespaces.SYSTEM)
        .setModifiers(ModifierGroups.GLOBAL_VIRTUAL)
        .setParents(Initializers.memoize(type -> ParentTableFactory.create(OBJECT)))
        .setMethods(ExceptionMethods.methodsWithConstructors())
        .buildResolved();

    private TypeInfos() {
    }

    /**
     * Every built-in scalar lives in the System namespace and is built already resolved.
     */
    private static TypeInfo scalar(String apexName, String bytecodeName, BasicType basicType,
        Initializer<MethodTable, TypeInfo> methods) {
        return ScalarTypeInfo.builder()
            .setApexName(apexName)
            .setBytecodeName(bytecodeName)
            .setNamespace(Namespaces.SYSTEM)
            .setBasicType(basicType)
            .setMethods(methods)
            .buildResolved();
    }

    /**
     * An unreified collection root, named and typed by the arguments it declares.
     */
    private static TypeInfo collection(String apexName, String bytecodeName, BasicType basicType,
        Initializer<MethodTable, TypeInfo> methods, Initializer<ParentTable, TypeInfo> parents,
        TypeInfo... typeArguments) {
        // The type arguments given here are the parameters (T, K, V) that
        // ArgumentTypeInfoConverter later pairs, by position, with a reified type's arguments.
        return GenericTypeInfo.builder()
            .setApexName(apexName)
            .setBytecodeName(bytecodeName)
            .setNamespace(Namespaces.SYSTEM)
            .setBasicType(basicType)
            .setTypeArguments(typeArguments)
            .setMethods(methods)
            .setParents(parents)
            .buildResolved();
    }

    /**
     * Built on first use, because Iterable comes from InternalTypeInfos, which may still be
     * loading when this class is.
     */
    private static Initializer<ParentTable, TypeInfo> iterableParents() {
        // Each call makes a fresh memoized initializer, so List and Set each build their own
        // parent table, both naming Iterable over the same T.
        return Initializers.memoize(type -> ParentTableFactory.create(OBJECT,
            ImmutableList.of(GenericTypeInfoFactory.create(InternalTypeInfos.SYSTEM_ITERABLE, ArgumentTypeInfos.T))));
    }
}
