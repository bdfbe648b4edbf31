/*
 * Builds a fixed set of resolved type descriptions for tests. Most are copied from an internal
 * type through create, which copies its names, namespace, basic type, parents, methods, fields,
 * unit type and modifiers; some then set test methods, fields, modifiers or code-unit details
 * before build(). WEB_SERVICE_CALLOUT and FINAL_EXCEPTION are assembled by hand with buildResolved
 * instead. Every value is a static final set once at class load, in textual order, so anything a
 * field reads must be declared above it.
 */
package apex.jorje.semantic.common;

import apex.common.base.Initializer;
import apex.jorje.data.CompilationUnitBuilder;
import apex.jorje.data.JadtFactory;
import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.modifier.Annotations;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.ExceptionMethods;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;

public final class TestStandardTypeInfos {
    /**
     * Sets test-only method lists from TestMethods on the builder after create has already set the
     * internal type's own methods; DATABASE below follows the same pattern.
     */
    public static final TypeInfo SYSTEM =
            create(InternalTypeInfos.SYSTEM).setMethods(TestMethods.SYSTEM_METHODS).build();
    public static final TypeInfo DATABASE =
            create(InternalTypeInfos.DATABASE).setMethods(TestMethods.DATABASE_METHODS)
                                                      .build();
    public static final TypeInfo FLOW_INTERVIEW =
            create(InternalTypeInfos.FLOW_INTERVIEW).build();
    public static final TypeInfo VERSION = create(InternalTypeInfos.SYSTEM_VERSION).build();
    public static final TypeInfo PACKAGE_VERSION =
            create(InternalTypeInfos.PACKAGE_VERSION).build();

    /**
     * Gives the base object type global visibility plus one annotation, built from the SFDC_ONLY
     * annotation's Apex name and resolved, and resolves the whole modifier group before it is
     * handed to the builder.
     */
    public static final TypeInfo APEX_OBJECT = create(InternalTypeInfos.APEX_OBJECT)
            .setMethods(TestMethods.APEX_OBJECT_METHODS)
            .setModifiers(
                    ModifierGroup.builder()
                            .addModifiers(ModifierTypeInfos.GLOBAL)
                            .addAnnotation(
                                    Annotations.resolve(
                                            new Annotation(
                                                    JadtFactory.annotationKeyValues(
                                                            AnnotationTypeInfos.SFDC_ONLY
                                                                    .getApexName()))))
                            .build()
                            .resolve())
            .build();

    public static final TypeInfo APEX_EXCEPTION =
            create(InternalTypeInfos.APEX_EXCEPTION)
                    .setMethods(TestMethods.APEX_EXCEPTION_METHODS)
                    .build();
    public static final TypeInfo PAGE_REFERENCE =
            create(InternalTypeInfos.SYSTEM_PAGE_REFERENCE).build();
    public static final TypeInfo REST_REQUEST =
            create(InternalTypeInfos.SYSTEM_REST_REQUEST).build();
    public static final TypeInfo REST_RESPONSE =
            create(InternalTypeInfos.SYSTEM_REST_RESPONSE).build();
    public static final TypeInfo SOBJECT_FIELD =
            create(InternalTypeInfos.SCHEMA_SOBJECT_FIELD)
                    .setMethods(TestMethods.SOBJECT_FIELD_METHODS)
                    .build();
    public static final TypeInfo SOBJECT_METHODS =
            create(InternalTypeInfos.SOBJECT_METHODS).build();
    public static final TypeInfo SCHEMA_SOBJECT_TYPE =
            create(InternalTypeInfos.SCHEMA_SOBJECT_TYPE).build();
    public static final TypeInfo STATUS_CODE =
            create(InternalTypeInfos.SYSTEM_STATUS_CODE).build();
    /**
     * Sets test fields from TestFields, the fields counterpart of the setMethods calls; ROW_CAUSE
     * does the same.
     */
    public static final TypeInfo TRIGGER_OPERATION =
            create(InternalTypeInfos.SYSTEM_TRIGGER_OPERATION)
                    .setFields(TestFields.TRIGGER_OPERATION_FIELDS)
                    .build();
    public static final TypeInfo DML_OPTIONS =
            create(InternalTypeInfos.DATABASE_DML_OPTIONS).build();

    public static final TypeInfo APEX_PAGES_COMPONENT =
            create(InternalTypeInfos.APEX_PAGES_COMPONENT).build();

    public static final TypeInfo SYSTEM_SCHEMA =
            create(InternalTypeInfos.SYSTEM_SCHEMA)
                    .setMethods(TestMethods.SYSTEM_SCHEMA_METHODS)
                    .build();
    public static final TypeInfo SYSTEM_TYPE =
            create(InternalTypeInfos.SYSTEM_TYPE)
                    .setMethods(TestMethods.SYSTEM_TYPE_METHODS)
                    .build();
    public static final TypeInfo SYSTEM_SCHEDULABLE =
            create(InternalTypeInfos.SYSTEM_SCHEDULABLE)
                    .setMethods(TestMethods.SYSTEM_SCHEDULABLE_METHODS)
                    .build();
    public static final TypeInfo SYSTEM_SCHEDULABLE_CONTEXT =
            create(InternalTypeInfos.SYSTEM_SCHEDULABLE_CONTEXT).build();
    /**
     * Takes its method list from BusinessHoursMethods rather than TestMethods, unlike the other
     * types here that set methods.
     */
    public static final TypeInfo SYSTEM_BUSINESS_HOURS =
            create(InternalTypeInfos.SYSTEM_BUSINESS_HOURS)
                    .setMethods(BusinessHoursMethods.METHODS)
                    .build();
    /**
     * Has no internal type to copy from, so only an Apex bytecode name and a method list are set
     * before buildResolved.
     */
    public static final TypeInfo WEB_SERVICE_CALLOUT =
            StandardTypeInfoImpl.builder()
                    .setApexBytecodeName("WebServiceCallout")
                    .setMethods(TestMethods.WEB_SERVICE_CALLOUT_METHODS)
                    .buildResolved();
    public static final TypeInfo ROW_CAUSE =
            create(InternalTypeInfos.SCHEMA_SOBJECT_ROW_CAUSE)
                    .setFields(TestFields.ROW_CAUSE)
                    .build();

    /**
     * Typed as StandardTypeInfo rather than TypeInfo; it names its bytecode and Apex names
     * explicitly, has the standard exception type as parent, is global and virtual, and gets the
     * shared exception methods including constructors.
     */
    public static final StandardTypeInfo FINAL_EXCEPTION =
            StandardTypeInfoImpl.builder()
                    .setBytecodeName("com/salesforce/api/exception/FinalException")
                    .setApexName("FinalException")
                    .setParents(TypeInfos.EXCEPTION)
                    .setModifiers(ModifierGroups.GLOBAL_VIRTUAL)
                    .setMethods(ExceptionMethods.methodsWithConstructors())
                    .buildResolved();

    /**
     * Ignores the type it is given and always yields source details for an empty class named
     * "iterable" in the base test source; it must stay above ITERABLE, because a static final read
     * earlier in declaration order would be a forward reference.
     */
    private static final Initializer<CodeUnitDetails, TypeInfo> ITERABLE_DETAILS =
            type ->
                    new CodeUnitDetailsProvider.SourceCodeUnitDetails(
                            TestConstants.FILE_BASE_SOURCE, CompilationUnitBuilder.emptyClass("iterable"));

    /**
     * Uses createGeneric directly, so ITERABLE always gets a generic builder carrying the internal
     * type's type arguments, whereas ITERATOR and COMPARATOR go through create and get whichever
     * builder their arguments call for.
     */
    public static final TypeInfo ITERABLE =
            createGeneric(InternalTypeInfos.SYSTEM_ITERABLE)
                    .setMethods(TestMethods.SYSTEM_ITERABLE_METHODS)
                    .setCodeUnitDetails(ITERABLE_DETAILS)
                    .build();

    /**
     * Same shape as ITERABLE_DETAILS, with an empty class named "iterator"; declared above
     * ITERATOR for the same ordering reason.
     */
    private static final Initializer<CodeUnitDetails, TypeInfo> ITERATOR_DETAILS =
            type ->
                    new CodeUnitDetailsProvider.SourceCodeUnitDetails(
                            TestConstants.FILE_BASE_SOURCE, CompilationUnitBuilder.emptyClass("iterator"));

    public static final TypeInfo ITERATOR =
            create(InternalTypeInfos.SYSTEM_ITERATOR)
                    .setMethods(TestMethods.SYSTEM_ITERATOR_METHODS)
                    .setCodeUnitDetails(ITERATOR_DETAILS)
                    .build();

    /**
     * Same shape again with an empty class named "comparator", declared above COMPARATOR.
     */
    private static final Initializer<CodeUnitDetails, TypeInfo> COMPARATOR_DETAILS =
            type ->
                    new CodeUnitDetailsProvider.SourceCodeUnitDetails(
                            TestConstants.FILE_BASE_SOURCE, CompilationUnitBuilder.emptyClass("comparator"));

    public static final TypeInfo COMPARATOR =
            create(InternalTypeInfos.SYSTEM_COMPARATOR)
                    .setMethods(TestMethods.SYSTEM_COMPARATOR_METHODS)
                    .setCodeUnitDetails(COMPARATOR_DETAILS)
                    .build();
    public static final TypeInfo ACCESSLEVEL =
            create(InternalTypeInfos.SYSTEM_ACCESSLEVEL).build();

    /**
     * Only static constants are exposed, so instances are not allowed.
     */
    private TestStandardTypeInfos() {}

    /**
     * Copies the same nine properties as create but always onto a standard builder, so it suits
     * only types without type arguments.
     */
    private static StandardTypeInfoImpl.Builder createStandard(InternalTypeInfo internalType) {
        // Checked only when assertions are enabled; without them, a type with arguments would
        // silently lose them here.
        assert internalType.getTypeArguments().isEmpty() : "use createGeneric type has arguments";

        return StandardTypeInfoImpl.builder()
                .setApexName(internalType.getApexName())
                .setBytecodeName(internalType.getBytecodeName())
                .setNamespace(internalType.getNamespace())
                .setBasicType(internalType.getBasicType())
                .setParents(internalType.parents())
                .setMethods(internalType.methods())
                .setFields(internalType.fields())
                .setUnitType(internalType.getUnitType())
                .setModifiers(internalType.getModifiers());
    }

    /**
     * Copies the type arguments first, even when the list is empty, so the result is always a
     * generic builder.
     */
    private static AbstractTypeInfo.Builder<?, ?> createGeneric(InternalTypeInfo internalType) {
        return GenericTypeInfo.builder()
                .setTypeArguments(internalType.getTypeArguments())
                .setApexName(internalType.getApexName())
                .setBytecodeName(internalType.getBytecodeName())
                .setNamespace(internalType.getNamespace())
                .setBasicType(internalType.getBasicType())
                .setParents(internalType.parents())
                .setMethods(internalType.methods())
                .setFields(internalType.fields())
                .setUnitType(internalType.getUnitType())
                .setModifiers(internalType.getModifiers());
    }

    // Picks a generic builder when the internal type has type arguments, a standard one otherwise.
    private static AbstractTypeInfo.Builder<?, ?> create(InternalTypeInfo internalType) {
        // For example, an internal type whose getTypeArguments() returns one argument takes the
        // second branch and keeps that argument; an empty list takes the first branch and sets no
        // arguments.
        AbstractTypeInfo.Builder<?, ?> builder =
                internalType.getTypeArguments().isEmpty()
                        ? StandardTypeInfoImpl.builder()
                        : GenericTypeInfo.builder()
                                .setTypeArguments(internalType.getTypeArguments());

        // Applied to both builder kinds, so any property added here reaches every type built
        // through create.
        return builder.setApexName(internalType.getApexName())
                .setBytecodeName(internalType.getBytecodeName())
                .setNamespace(internalType.getNamespace())
                .setBasicType(internalType.getBasicType())
                .setParents(internalType.parents())
                .setMethods(internalType.methods())
                .setFields(internalType.fields())
                .setUnitType(internalType.getUnitType())
                .setModifiers(internalType.getModifiers());
    }
}
