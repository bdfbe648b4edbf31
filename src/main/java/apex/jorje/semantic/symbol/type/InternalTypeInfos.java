/*
 * Holds a fixed catalogue of built-in type descriptors, each made once during class initialization
 * by chaining an InternalTypeInfo builder and finishing with buildResolved. Each entry pairs an
 * Apex-visible name with a bytecode name and may add a namespace, unit type, basic type,
 * modifiers, type arguments, methods, fields or parents. Fields and parents that depend on other
 * types are passed as initializers, so their tables are built only when the initializer is called
 * rather than while this class loads. Static fields initialize top to bottom, so a shared
 * initializer such as PARENT_OBJECT has to stay above every constant that uses it.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.EnumMethods;
import apex.jorje.semantic.bcl.FlowInterviewMethods;
import apex.jorje.semantic.bcl.LabelMethods;
import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;

public final class InternalTypeInfos {
    /**
     * THROWABLE and CLASS take both their names from a Java class through setNameViaClass instead
     * of spelling the strings out, and set nothing else.
     */
    public static final InternalTypeInfo THROWABLE = InternalTypeInfo.builder().setNameViaClass(Throwable.class)
            .buildResolved();
    public static final InternalTypeInfo CLASS = InternalTypeInfo.builder().setNameViaClass(Class.class).buildResolved();

    /**
     * ENUM starts from the same class-derived name but also carries a method set and
     * GLOBAL_VIRTUAL modifiers.
     */
    public static final InternalTypeInfo ENUM = InternalTypeInfo.builder().setNameViaClass(Enum.class)
            .setMethods(EnumMethods.METHODS).setModifiers(ModifierGroups.GLOBAL_VIRTUAL).buildResolved();

    /**
     * TRIGGER sets no namespace, and its bytecode path sits under com/salesforce/spi, like the two
     * SFDC entries further down.
     */
    public static final InternalTypeInfo TRIGGER = InternalTypeInfo.builder().setBytecodeName("com/salesforce/spi/Trigger").setApexName("Trigger").buildResolved();
    /**
     * NULL is the only entry here tagged BasicType.NULL, and its bytecode name is the bare string
     * null rather than a slash-separated path.
     */
    public static final InternalTypeInfo NULL = InternalTypeInfo.builder().setBytecodeName("null")
            .setApexName("NULL").setBasicType(BasicType.NULL).buildResolved();

    /**
     * Each primitive uses one JVM descriptor letter as both its Apex bytecode name and its type
     * signature. These four constants and the two SFDC ones are typed as TypeInfo, so callers
     * reach only that interface through them.
     */
    public static final TypeInfo PRIMITIVE_BOOLEAN  = InternalTypeInfo.builder().setApexBytecodeName("Z").setTypeSignature("Z").buildResolved();
    public static final TypeInfo PRIMITIVE_INTEGER  = InternalTypeInfo.builder().setApexBytecodeName("I").setTypeSignature("I").buildResolved();
    public static final TypeInfo PRIMITIVE_LONG     = InternalTypeInfo.builder().setApexBytecodeName("J").setTypeSignature("J").buildResolved();
    public static final TypeInfo PRIMITIVE_DOUBLE   = InternalTypeInfo.builder().setApexBytecodeName("D").setTypeSignature("D").buildResolved();

    /**
     * Neither SFDC entry sets a namespace, so each is identified only by its plain Apex name and
     * its bytecode path.
     */
    public static final TypeInfo SFDC_ADDITIONAL_TYPE   = InternalTypeInfo.builder().setApexName("SFDCAdditionalTypeInfo").setBytecodeName("com/salesforce/spi/SFDCAdditionalTypeInfo").buildResolved();
    public static final TypeInfo SFDC_MODIFIERS         = InternalTypeInfo.builder().setApexName("SFDCModifiers").setBytecodeName("com/salesforce/spi/SFDCModifiers").buildResolved();

    /**
     * SYSTEM stands for the System namespace itself. Its bytecode path sits under
     * com/salesforce/api, while most other System entries below use the shorter System/... form,
     * so the path can't be inferred from the Apex name.
     */
    public static final InternalTypeInfo SYSTEM = InternalTypeInfo.builder()
            .setBytecodeName("com/salesforce/api/System")
            .setApexName("System")
            .setNamespace(Namespaces.SYSTEM)
            .buildResolved();

    /**
     * StatusCode is marked UnitType.ENUM. Entries that never call setUnitType leave the unit type
     * at whatever the builder defaults to.
     */
    public static final InternalTypeInfo SYSTEM_STATUS_CODE = InternalTypeInfo.builder()
        .setBytecodeName("System/StatusCode")
        .setApexName("System.StatusCode")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.ENUM)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_TYPE = InternalTypeInfo.builder()
        .setBytecodeName("System/Type")
        .setApexName("System.Type")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_PATTERN = InternalTypeInfo.builder()
        .setBytecodeName("System/Pattern")
        .setApexName("System.Pattern")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_REST_RESPONSE = InternalTypeInfo.builder()
        .setBytecodeName("System/RestResponse")
        .setApexName("System.RestResponse")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_REST_REQUEST = InternalTypeInfo.builder()
        .setBytecodeName("System/RestRequest")
        .setApexName("System.RestRequest")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_MATCHER = InternalTypeInfo.builder()
        .setBytecodeName("System/Matcher")
        .setApexName("System.Matcher")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    /**
     * Schedulable, Queueable and SchedulableContext are flagged UnitType.INTERFACE, which sets
     * them apart from the plain entries around them that set no unit type.
     */
    public static final InternalTypeInfo SYSTEM_SCHEDULABLE = InternalTypeInfo.builder()
        .setBytecodeName("System/Schedulable")
        .setApexName("System.Schedulable")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.INTERFACE)
        .buildResolved();

    /**
     * The Apex name here is System.Schema, but the bytecode path drops System, so the two names
     * can't be derived from each other. It is also given UnitType.CLASS explicitly.
     */
    public static final InternalTypeInfo SYSTEM_SCHEMA = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Schema")
        .setApexName("System.Schema")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.CLASS)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_QUEUEABLE = InternalTypeInfo.builder()
        .setBytecodeName("System/Queueable")
        .setApexName("System.Queueable")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.INTERFACE)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_SCHEDULABLE_CONTEXT = InternalTypeInfo.builder()
        .setBytecodeName("System/SchedulableContext")
        .setApexName("System.SchedulableContext")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.INTERFACE)
        .buildResolved();

    /**
     * Iterable, Iterator, Comparator and Database.Batchable each declare the single type argument
     * ArgumentTypeInfos.T, which makes them generic definitions that each use must parameterize
     * with a concrete type.
     */
    public static final InternalTypeInfo SYSTEM_ITERABLE = InternalTypeInfo.builder()
        .setBytecodeName("System/Iterable")
        .setApexName("System.Iterable")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.INTERFACE)
        .setTypeArguments(ArgumentTypeInfos.T)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_ITERATOR = InternalTypeInfo.builder()
        .setBytecodeName("System/Iterator")
        .setApexName("System.Iterator")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.INTERFACE)
        .setTypeArguments(ArgumentTypeInfos.T)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_COMPARATOR = InternalTypeInfo.builder()
        .setBytecodeName("System/Comparator")
        .setApexName("System.Comparator")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.INTERFACE)
        .setTypeArguments(ArgumentTypeInfos.T)
        .buildResolved();

    /**
     * AccessLevel is the only entry that supplies a field table.
     */
    public static final InternalTypeInfo SYSTEM_ACCESSLEVEL = InternalTypeInfo.builder()
        .setBytecodeName("System/AccessLevel")
        .setApexName("System.AccessLevel")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.CLASS)
        .setFields(Initializers.memoize(type -> {
            // The lambda receives the type being built as its argument, so each field can name
            // AccessLevel as both its defining type and its own type without referring to the
            // constant that is still being assigned.
            FieldTable fields = new StandardFieldTable();
            // USER_MODE and SYSTEM_MODE are global static final members whose type is AccessLevel
            // itself, so an expression such as System.AccessLevel.USER_MODE yields a value of this
            // same type.
            fields.add(StandardFieldInfo.builder().setName("USER_MODE")
                .setModifiers(ModifierGroups.GLOBAL_STATIC_FINAL)
                .setDefiningType(type).setType(type).build());
            fields.add(StandardFieldInfo.builder().setName("SYSTEM_MODE")
                .setModifiers(ModifierGroups.GLOBAL_STATIC_FINAL)
                .setDefiningType(type).setType(type).build());
            // The table is resolved before it is returned, so the type receives the finished form
            // rather than the table that was being filled.
            return fields.resolve();
        }))
        .buildResolved();

    /**
     * PageReference and Version use the long com/salesforce/api/System/... path, unlike the short
     * System/... paths above.
     */
    public static final InternalTypeInfo SYSTEM_PAGE_REFERENCE = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/System/PageReference")
        .setApexName("System.PageReference")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_VERSION = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/System/Version")
        .setApexName("System.Version")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    /**
     * PACKAGE_VERSION sets no namespace, unlike SYSTEM_VERSION just above, even though both name a
     * Version type.
     */
    public static final InternalTypeInfo PACKAGE_VERSION = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Package/Version")
        .setApexName("Package.Version")
        .buildResolved();

    /**
     * DATABASE stands for the Database namespace itself. It mirrors SYSTEM, with its bytecode path
     * under com/salesforce/api.
     */
    public static final InternalTypeInfo DATABASE = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Database")
        .setApexName("Database")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    /**
     * DMLOptions and the two query-locator iterators use short Database/... bytecode paths, while
     * Error and the result and QueryLocator entries use the full com/salesforce/api/Database/...
     * path.
     */
    public static final InternalTypeInfo DATABASE_DML_OPTIONS = InternalTypeInfo.builder()
        .setBytecodeName("Database/DMLOptions")
        .setApexName("Database.DMLOptions")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_ERROR = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Database/Error")
        .setApexName("Database.Error")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_DELETE_RESULT = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Database/DeleteResult")
        .setApexName("Database.DeleteResult")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_SAVE_RESULT = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Database/SaveResult")
        .setApexName("Database.SaveResult")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_UPSERT_RESULT = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Database/UpsertResult")
        .setApexName("Database.UpsertResult")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_UNDELETE_RESULT = InternalTypeInfo.builder()
            .setBytecodeName("com/salesforce/api/Database/UndeleteResult")
            .setApexName("Database.UndeleteResult")
            .setNamespace(Namespaces.DATABASE)
            .buildResolved();

    public static final InternalTypeInfo DATABASE_MERGE_RESULT = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Database/MergeResult")
        .setApexName("Database.MergeResult")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_QUERY_LOCATOR = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Database/QueryLocator")
        .setApexName("Database.QueryLocator")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_QUERY_LOCATOR_CHUNK_ITERATOR = InternalTypeInfo.builder()
        .setBytecodeName("Database/QueryLocatorChunkIterator")
        .setApexName("Database.QueryLocatorChunkIterator")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    public static final InternalTypeInfo DATABASE_QUERY_LOCATOR_ITERATOR = InternalTypeInfo.builder()
        .setBytecodeName("Database/QueryLocatorIterator")
        .setApexName("Database.QueryLocatorIterator")
        .setNamespace(Namespaces.DATABASE)
        .buildResolved();

    /**
     * Batchable is the only Database entry marked as an interface, and the only one given a type
     * argument.
     */
    public static final InternalTypeInfo DATABASE_BATCHABLE = InternalTypeInfo.builder()
        .setBytecodeName("Database/Batchable")
        .setApexName("Database.Batchable")
        .setNamespace(Namespaces.DATABASE)
        .setUnitType(UnitType.INTERFACE)
        .setTypeArguments(ArgumentTypeInfos.T)
        .buildResolved();

    /**
     * The only Messaging entry, typed as an interface under the Messaging namespace.
     */
    public static final InternalTypeInfo MESSAGING_INBOUND_EMAIL_HANDLER = InternalTypeInfo.builder()
        .setBytecodeName("Messaging/InboundEmailHandler")
        .setApexName("Messaging.InboundEmailHandler")
        .setNamespace(Namespaces.MESSAGING)
        .setUnitType(UnitType.INTERFACE)
        .buildResolved();

    /**
     * SObjectMethods sets no namespace and no unit type, so the only things it carries are its two
     * names.
     */
    public static final InternalTypeInfo SOBJECT_METHODS = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/interop/common/apex/runtime/bytecode/SObjectMethods")
        .setApexName("SObjectMethods")
        .buildResolved();

    /**
     * User and AggregateResult are the only entries tagged BasicType.SOBJECT, and both keep their
     * bytecode under com/salesforce/api/entity.
     */
    public static final InternalTypeInfo SOBJECT_USER = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/entity/User")
        .setApexName("User")
        .setBasicType(BasicType.SOBJECT)
        .buildResolved();

    public static final InternalTypeInfo SOBJECT_AGGREGATE_RESULT = InternalTypeInfo.builder()
            .setBytecodeName("com/salesforce/api/entity/AggregateResult")
            .setApexName("AggregateResult")
            .setBasicType(BasicType.SOBJECT)
            .buildResolved();

    /**
     * ApexPages entries set the APEX_PAGES namespace. Expressions and Facets below keep lowercase
     * final segments in their bytecode paths while their Apex names are capitalized.
     */
    public static final InternalTypeInfo APEX_PAGES_COMPONENT = InternalTypeInfo.builder()
        .setBytecodeName("ApexPages/Component")
        .setApexName("ApexPages.Component")
        .setNamespace(Namespaces.APEX_PAGES)
        .buildResolved();

    /**
     * Label is the one System entry that carries its own method set, taken from
     * LabelMethods.METHODS.
     */
    public static final InternalTypeInfo SYSTEM_LABEL = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/System/Label")
        .setApexName("System.Label")
        .setNamespace(Namespaces.SYSTEM)
        .setMethods(LabelMethods.METHODS)
        .buildResolved();

    /**
     * The bytecode path of QuickAction leaves out the System segment that its Apex name includes.
     */
    public static final InternalTypeInfo SYSTEM_QUICK_ACTION = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/QuickAction")
        .setApexName("System.QuickAction")
        .setNamespace(Namespaces.SYSTEM)
        .buildResolved();

    public static final InternalTypeInfo APEX_PAGES_EXPRESSIONS = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/ApexPages/expressions")
        .setApexName("ApexPages.Expressions")
        .setNamespace(Namespaces.APEX_PAGES)
        .buildResolved();

    public static final InternalTypeInfo APEX_PAGES_FACETS = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/ApexPages/facets")
        .setApexName("ApexPages.Facets")
        .setNamespace(Namespaces.APEX_PAGES)
        .buildResolved();

    /**
     * FLOW_INTERVIEW gets its methods from FlowInterviewMethods.methods(), which runs a single
     * time while this class initializes. Like PACKAGE_VERSION, it sets no namespace.
     */
    public static final InternalTypeInfo FLOW_INTERVIEW = InternalTypeInfo.builder()
        .setBytecodeName("Flow/Interview")
        .setApexName("Flow.Interview")
        .setMethods(FlowInterviewMethods.methods())
        .buildResolved();

    /**
     * This entry and SCHEMA_DESCRIBE_SOBJECT_RESULT share the Schema namespace but differ in both
     * bytecode path and Apex name, the latter ending in NoBuiltIn, so they remain two distinct
     * types.
     */
    public static final InternalTypeInfo BUILT_IN_SCHEMA_DESCRIBE_SOBJECT_RESULT = InternalTypeInfo.builder()
             .setBytecodeName("com/salesforce/api/Schema/DescribeSObjectResult")
             .setApexName("Schema.DescribeSObjectResult")
             .setNamespace(Namespaces.SCHEMA)
             .buildResolved();

    public static final InternalTypeInfo SCHEMA_DESCRIBE_SOBJECT_RESULT = InternalTypeInfo.builder()
             .setBytecodeName("Schema/DescribeSObjectResult")
             .setApexName("Schema.DescribeSObjectResultNoBuiltIn")
             .setNamespace(Namespaces.SCHEMA)
             .buildResolved();

    public static final InternalTypeInfo SCHEMA_SOBJECT_FIELD = InternalTypeInfo.builder()
              .setBytecodeName("com/salesforce/api/Schema/SObjectField")
              .setApexName("Schema.SObjectField")
              .setNamespace(Namespaces.SCHEMA)
              .buildResolved();

    public static final InternalTypeInfo SCHEMA_FIELD_SET = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Schema/FieldSet")
        .setApexName("Schema.FieldSet")
        .setNamespace(Namespaces.SCHEMA)
        .buildResolved();

    /**
     * Paired with SCHEMA_DESCRIBE_FIELD_RESULT in the same way as the two DescribeSObjectResult
     * entries above: one uses the long bytecode path, and the other uses the short path with a
     * NoBuiltIn Apex name.
     */
    @SfdcCalled
    public static final InternalTypeInfo BUILT_IN_SCHEMA_DESCRIBE_FIELD_RESULT = InternalTypeInfo.builder()
            .setBytecodeName("com/salesforce/api/Schema/DescribeFieldResult")
            .setApexName("Schema.DescribeFieldResult")
            .setNamespace(Namespaces.SCHEMA)
            .buildResolved();

    public static final InternalTypeInfo SCHEMA_DESCRIBE_FIELD_RESULT = InternalTypeInfo.builder()
            .setBytecodeName("Schema/DescribeFieldResult")
            .setApexName("Schema.DescribeFieldResultNoBuiltIn")
            .setNamespace(Namespaces.SCHEMA)
            .buildResolved();

    public static final InternalTypeInfo SCHEMA_SOBJECT_TYPE = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Schema/SObjectType")
        .setApexName("Schema.SObjectType")
        .setNamespace(Namespaces.SCHEMA)
        .buildResolved();

    /**
     * Row cause and quick action are the only Schema entries carrying HIDDEN modifiers.
     */
    public static final InternalTypeInfo SCHEMA_SOBJECT_ROW_CAUSE = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Schema/SObjectRowCause")
        .setApexName("Schema.SObjectRowCause")
        .setNamespace(Namespaces.SCHEMA)
        .setModifiers(ModifierGroups.HIDDEN)
        .buildResolved();

    @SfdcCalled
    public static final InternalTypeInfo SCHEMA_SOBJECT_QUICK_ACTION = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Schema/SObjectQuickAction")
        .setApexName("Schema.SObjectQuickAction")
        .setNamespace(Namespaces.SCHEMA)
        .setModifiers(ModifierGroups.HIDDEN)
        .buildResolved();
    
    public static final InternalTypeInfo SCHEMA_SOBJECT_TYPE_FIELDS = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Schema/SObjectTypeFields")
        .setApexName("Schema.SObjectTypeFields")
        .setNamespace(Namespaces.SCHEMA)
        .buildResolved();

    public static final InternalTypeInfo SCHEMA_SOBJECT_TYPE_FIELD_SETS = InternalTypeInfo.builder()
        .setBytecodeName("com/salesforce/api/Schema/SObjectTypeFieldSets")
        .setApexName("Schema.SObjectTypeFieldSets")
        .setNamespace(Namespaces.SCHEMA)
        .buildResolved();

    /**
     * Parents are passed as an initializer, so TypeInfos.EXCEPTION is read only when that
     * initializer is called, not while this constant is built. This keeps class initialization
     * here from reading TypeInfos.
     */
    public static final InternalTypeInfo APEX_EXCEPTION = InternalTypeInfo.builder()
            .setBytecodeName("System/ApexBaseException")
            .setApexName("System.ApexBaseException")
            .setNamespace(Namespaces.SYSTEM)
            .setParents(Initializers.memoize(type -> ParentTableFactory.create(TypeInfos.EXCEPTION)))
            .setModifiers(ModifierGroups.GLOBAL_VIRTUAL)
            .buildResolved();

    /**
     * One initializer is shared by APEX_OBJECT, SYSTEM_BUSINESS_HOURS and SYSTEM_ROUNDING_MODE,
     * each of which gets TypeInfos.OBJECT as its parent. It must stay declared above them, because
     * a static field read before its own initializer runs is still null.
     */
    private static final Initializer<ParentTable, TypeInfo> PARENT_OBJECT = Initializers
            .memoize(type -> ParentTableFactory.create(TypeInfos.OBJECT));

    // System Objects
    public static final InternalTypeInfo APEX_OBJECT = InternalTypeInfo.builder()
        .setBytecodeName("System/ApexBaseClass")
        .setApexName("System.ApexBaseClass")
        .setNamespace(Namespaces.SYSTEM)
        .setParents(PARENT_OBJECT)
        .setModifiers(ModifierGroups.GLOBAL_VIRTUAL)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_BUSINESS_HOURS = InternalTypeInfo.builder()
        .setBytecodeName("System/BusinessHours")
        .setApexName("System.BusinessHours")
        .setNamespace(Namespaces.SYSTEM)
        .setParents(PARENT_OBJECT)
        .buildResolved();

    public static final InternalTypeInfo SYSTEM_ROUNDING_MODE = InternalTypeInfo.builder()
        .setBytecodeName("System/RoundingMode")
        .setApexName("System.RoundingMode")
        .setNamespace(Namespaces.SYSTEM)
        .setParents(PARENT_OBJECT)
        .buildResolved();

    /**
     * TriggerOperation is an enum like StatusCode, but unlike the three entries just above it sets
     * no parent initializer.
     */
    public static final InternalTypeInfo SYSTEM_TRIGGER_OPERATION = InternalTypeInfo.builder()
        .setBytecodeName("System/TriggerOperation")
        .setApexName("System.TriggerOperation")
        .setNamespace(Namespaces.SYSTEM)
        .setUnitType(UnitType.ENUM)
        .buildResolved();

    /**
     * The private constructor stops instances from being made, since only the static constants are
     * meant to be used.
     */
    private InternalTypeInfos() {
    }
}
