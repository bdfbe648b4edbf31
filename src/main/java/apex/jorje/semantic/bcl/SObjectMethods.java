/*
 * Builds the table of built-in methods that the semantic layer attaches to an sObject type. The
 * public entry point, get, returns an Initializer wrapped by Initializers.memoize; its lambda
 * takes one sObject TypeInfo and lists every instance method for it, such as clone, addError,
 * get/put and error access. Only when the type is not the plain SObject type does it also append
 * the static custom-entity and custom-settings lookups. Two private helpers set the shared
 * defaults for each entry: BUILT_IN origin, the given defining type, and either global or global
 * static modifiers. The shared DATABASE_ERRORS type is built once when the class loads and reused
 * by every table.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.validators.CustomEntityValidators;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.bcl.validators.SObjectRecalculateFormulasValidator;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.MultipleMethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

/**
 * Static accessor for built-in methods of sObjects.
 */
public final class SObjectMethods {

    /**
     * Slash-separated internal name of a runtime class, in the form the JVM uses in bytecode
     * rather than the dotted Java form; it is public and is not read anywhere in this class.
     */
    public static final String SOBJECT_METHODS_CLASS_REF = "com/salesforce/api/interop/common/apex/runtime/bytecode/SObjectMethods";
    /**
     * Built once when the class loads and reused as the getErrors return type in every table, so
     * all sObject types report errors as the same List of DATABASE_ERROR type.
     */
    private static final GenericTypeInfo DATABASE_ERRORS = GenericTypeInfoFactory.createList(InternalTypeInfos.DATABASE_ERROR);

    /**
     * Private so the class is only a holder of static helpers and is never instantiated.
     */
    private SObjectMethods() {}

    /**
     * Each call wraps a fresh lambda in Initializers.memoize; the lambda maps one sObject TypeInfo
     * to a MethodTable built from that type, so the same method list is re-typed per sObject
     * (clone on Account returns Account, on Contact returns Contact).
     */
    public static Initializer<MethodTable, TypeInfo> get() {
        // The lambda uses its type argument as defining type, as several return types and as the
        // getDifferingFields parameter, so an entry's signature depends on which sObject is passed
        // in.
        return Initializers.memoize(type -> {
            // Precondition that only sObject types reach this table; it is checked only when Java
            // assertions are enabled, otherwise a non-sObject type goes through unchecked.
            assert type.getBasicType() == BasicType.SOBJECT;

            // A Builder rather than ImmutableList.of, because the static custom-entity entries are
            // appended conditionally below before build(). The emit signature lists name, return
            // type, then parameters: the five clone overloads take zero to four booleans and each
            // is emitted with Object as its return type and marked duck-typed, so clone(true,
            // false) on Account type-checks as returning Account while the emitted call returns
            // Object. Likewise getDifferingFields declares the concrete type as its parameter but
            // is emitted with plain SObject, and entries with a JavaSfdcOnlyAnnotation or
            // validators carry extra access or validation rules on top of the shared defaults.
            final ImmutableList.Builder<MethodInfo> builder = ImmutableList.<MethodInfo>builder()
                .add(
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("clear").build(),
                getInstanceBuilder(type).setReturnType(type).setName("clone").setEmitSignature("clone", TypeInfos.OBJECT).setDuckTyped().build(),
                getInstanceBuilder(type).setReturnType(type).setName("clone")
                    .setNamedParameterTypes(TypeInfos.BOOLEAN)
                    .setEmitSignature("clone", TypeInfos.OBJECT, TypeInfos.BOOLEAN)
                    .setDuckTyped().build(),
                getInstanceBuilder(type).setReturnType(type).setName("clone")
                    .setNamedParameterTypes(TypeInfos.BOOLEAN, TypeInfos.BOOLEAN)
                    .setEmitSignature("clone", TypeInfos.OBJECT, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN)
                    .setDuckTyped().build(),
                getInstanceBuilder(type).setReturnType(type).setName("clone")
                    .setNamedParameterTypes(TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN)
                    .setEmitSignature("clone", TypeInfos.OBJECT, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN)
                    .setDuckTyped().build(),
                getInstanceBuilder(type).setReturnType(type).setName("clone")
                    .setNamedParameterTypes(TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN)
                    .setEmitSignature("clone", TypeInfos.OBJECT, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN)
                    .setDuckTyped().build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(TypeInfos.STRING)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(TypeInfos.EXCEPTION)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.BOOLEAN)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(TypeInfos.EXCEPTION, TypeInfos.BOOLEAN)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING, TypeInfos.BOOLEAN)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD, TypeInfos.STRING)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("addError")
                    .setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD, TypeInfos.STRING, TypeInfos.BOOLEAN)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("setOptions")
                    .setNamedParameterTypes(InternalTypeInfos.DATABASE_DML_OPTIONS)
                    // Emitted with an Object parameter; only the parameter count has to match.
                    .setEmitSignature("setOptions", TypeInfos.VOID, TypeInfos.OBJECT)
                    .build(),
                getInstanceBuilder(type).setReturnType(InternalTypeInfos.DATABASE_DML_OPTIONS).setName("getOptions").build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.STRING_TO_ID_MAP).setName("getActiveRecordTypesByName")
                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.builder()
                        .setAllowPrivate()
                        .setAllowTrustedApplications()
                        .build()
                    ).build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.ID_TO_STRING_MAP).setName("getActiveRecordTypes")
                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.builder()
                        .setAllowPrivate()
                        .setAllowTrustedApplications()
                        .build()
                    ).build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.STRING_SET).setName("getDifferingFields")
                    .setNamedParameterTypes(type)
                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.builder()
                        .setAllowPrivate()
                        .build()
                    )
                    .setEmitSignature("getDifferingFields", ReifiedTypeInfos.STRING_SET, TypeInfos.SOBJECT).build(),
                getInstanceBuilder(type).setReturnType(InternalTypeInfos.SCHEMA_SOBJECT_TYPE).setName("getSObjectType").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.OBJECT).setName("get").setNamedParameterTypes(TypeInfos.STRING).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.OBJECT).setName("get").setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD).build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.STRING_TO_OBJECT_MAP).setName("getPopulatedFieldsAsMap").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.SOBJECT).setName("getSObject").setNamedParameterTypes(TypeInfos.STRING).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.SOBJECT).setName("getSObject").setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.BOOLEAN).setName("isSet").setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.BOOLEAN).setName("isSet").setNamedParameterTypes(TypeInfos.STRING).build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.SOBJECT_LIST).setName("getSObjects").setNamedParameterTypes(TypeInfos.STRING).build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.SOBJECT_LIST).setName("getSObjects").setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.OBJECT).setName("put").setNamedParameterTypes(TypeInfos.STRING, TypeInfos.OBJECT).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.OBJECT).setName("put").setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD, TypeInfos.OBJECT).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.SOBJECT).setName("putSObject").setNamedParameterTypes(TypeInfos.STRING, TypeInfos.SOBJECT).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.SOBJECT).setName("putSObject").setNamedParameterTypes(InternalTypeInfos.SCHEMA_SOBJECT_FIELD, TypeInfos.SOBJECT).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING).setName("getQuickActionName").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.BOOLEAN).setName("isClone").setNamedParameterTypes().build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.ID).setName("getCloneSourceId").setNamedParameterTypes().build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("recalculateFormulas")
                    .setValidators(SObjectRecalculateFormulasValidator.get())
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.SOBJECT).setName("getSObjectsSelectLoop")
                    .setNamedParameterTypes(TypeInfos.OBJECT)
                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.SOBJECT).setName("getSObjectsSelectLoop")
                    .setNamedParameterTypes(TypeInfos.STRING)
                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                    .build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.BOOLEAN).setName("hasErrors").build(),
                getInstanceBuilder(type).setReturnType(DATABASE_ERRORS).setName("getErrors").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING).setName("toString").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.BOOLEAN).setName("equals").setNamedParameterTypes(TypeInfos.OBJECT).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.INTEGER).setName("hashCode").build()
            );

            // `getInstance`, `getValues` and `getOrgDefaults` on SObject are hidden from the client
            // and added to custom settings and custom setting like objects only.
            if (!TypeInfoEquivalence.isEquivalent(type, TypeInfos.SOBJECT)) {
                // Every entry here uses getStaticBuilder. The ID overloads of getInstance and
                // getValues reuse the emit signature of the String overload, so both argument
                // kinds reach the same emitted method taking String. The one-argument getInstance
                // overloads use CUSTOM_ENTITY_VALIDATOR, the no-argument getInstance, getValues
                // and getOrgDefaults use CUSTOM_SETTINGS_VALIDATOR, getAll uses its own validator
                // and returns a Map of String to this type, and the static getSObjectType carries
                // no validator. A concrete type therefore ends up with getSObjectType both as an
                // instance entry and as a static one, the two differing only in modifiers.
                builder.add(
                    getStaticBuilder(type).setReturnType(type).setName("getInstance").setNamedParameterTypes(TypeInfos.STRING)
                        .setValidators(CustomEntityValidators.CUSTOM_ENTITY_VALIDATOR)
                        .build(),
                    getStaticBuilder(type).setReturnType(type).setName("getInstance").setNamedParameterTypes(TypeInfos.ID)
                        .setEmitSignature("getInstance", type, TypeInfos.STRING)
                        .setValidators(CustomEntityValidators.CUSTOM_ENTITY_VALIDATOR)
                        .build(),
                    getStaticBuilder(type).setReturnType(type).setName("getInstance").setNamedParameterTypes()
                        .setValidators(CustomEntityValidators.CUSTOM_SETTINGS_VALIDATOR)
                        .build(),

                    getStaticBuilder(type).setReturnType(type).setName("getValues").setNamedParameterTypes(TypeInfos.STRING)
                        .setValidators(CustomEntityValidators.CUSTOM_SETTINGS_VALIDATOR)
                        .build(),
                    getStaticBuilder(type).setReturnType(type).setName("getValues").setNamedParameterTypes(TypeInfos.ID)
                        .setEmitSignature("getValues", type, TypeInfos.STRING)
                        .setValidators(CustomEntityValidators.CUSTOM_SETTINGS_VALIDATOR)
                        .build(),
                    getStaticBuilder(type).setReturnType(type).setName("getOrgDefaults").setNamedParameterTypes()
                        .setValidators(CustomEntityValidators.CUSTOM_SETTINGS_VALIDATOR)
                        .build(),
                    getStaticBuilder(type)
                        .setReturnType(GenericTypeInfoFactory.createMap(TypeInfos.STRING, type))
                        .setName("getAll")
                        .setNamedParameterTypes()
                        .setValidators(CustomEntityValidators.GET_ALL_CUSTOM_ENTITY_VALIDATOR)
                        .build(),
                    getStaticBuilder(type).setReturnType(InternalTypeInfos.SCHEMA_SOBJECT_TYPE).setName("getSObjectType").setNamedParameterTypes().build()
                );
            }

            // A new MultipleMethodTable is created on each invocation of the lambda and handed to
            // MethodTableFactory with the finished immutable list, so tables built for different
            // types do not share a method table object.
            return MethodTableFactory.newMethodTable(new MultipleMethodTable(), builder.build());
        });
    }

    /**
     * Shared defaults for every instance entry; callers then set name, return type, parameters and
     * any emit signature, annotation or validators before build().
     */
    private static StandardMethodInfoBuilder getInstanceBuilder(TypeInfo type) {
        // Marks the entry BUILT_IN and ties it to the sObject type being built, with ONLY_GLOBAL
        // modifiers, so instance entries are global but not static.
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN)
            .setDefiningType(type).setModifiers(ModifierGroups.ONLY_GLOBAL);
    }

    /**
     * Same defaults as getInstanceBuilder except for modifiers; used only for the entries appended
     * when the type is not plain SObject.
     */
    private static StandardMethodInfoBuilder getStaticBuilder(TypeInfo type) {
        // GLOBAL_STATIC is the one difference from the instance helper, making these lookups
        // callable on the type itself rather than on a record.
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN)
            .setDefiningType(type).setModifiers(ModifierGroups.GLOBAL_STATIC);
    }
}
