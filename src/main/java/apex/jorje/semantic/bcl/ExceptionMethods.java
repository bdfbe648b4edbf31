/*
 * Describes the built-in methods every exception type exposes to the semantic checker, plus the
 * bytecode call used to read an exception's message. The two public factories differ only in
 * whether newMethodTable adds four constructors, and each passes its lambda's type argument
 * through, so the entries name that type as their defining type. getInstanceBuilder gives every
 * entry the same built-in, global virtual settings, and getMessage builds a virtual-call
 * descriptor for emitted code.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.method.signature.EmitSignatureFactory;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

/**
 * Methods for built-in exceptions
 */
public final class ExceptionMethods {

    /**
     * Shared by every getMessage descriptor: no parameters and a String return, matching the
     * getMessage entry in the table.
     */
    private static final Signature GET_MESSAGE_SIGNATURE = EmitSignatureFactory.create(TypeInfos.STRING);

    private ExceptionMethods() {
    }

    /**
     * Yields tables with only the 19 instance methods; each call builds a separate initializer, so
     * callers should keep the returned instance.
     */
    public static Initializer<MethodTable, TypeInfo> methodsWithNoConstructors() {
        return Initializers.memoize(type -> newMethodTable(type, false));
    }

    /**
     * Adds the four constructors to the same 19 methods, giving 23 entries: 19 + 4.
     */
    public static Initializer<MethodTable, TypeInfo> methodsWithConstructors() {
        return Initializers.memoize(type -> newMethodTable(type, true));
    }

    /**
     * The type argument becomes the defining type of every entry, so each exception type gets
     * methods declared on itself rather than on the base exception type.
     */
    private static MethodTable newMethodTable(TypeInfo type, boolean includeConstructors) {
        // Entries are collected in order of addition, and all of them carry GLOBAL_VIRTUAL
        // modifiers because they all come from getInstanceBuilder.
        ImmutableList.Builder<MethodInfo> staticMethods = ImmutableList.builder();
        // Adds 19 methods: 4 general, 9 DML, 3 for type name and cause, and 3 delegated to Object.
        // initCause takes the base EXCEPTION type, so any exception can be set as the cause.
        // getCause always returns the base EXCEPTION type.
        staticMethods.add(
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING).setName("getMessage").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("setMessage")
                        .setNamedParameterTypes(TypeInfos.STRING).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.INTEGER).setName("getLineNumber").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING).setName("getStackTraceString").build(),

                // DML failure details
                getInstanceBuilder(type).setReturnType(TypeInfos.INTEGER).setName("getNumDml").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.INTEGER)
                        .setName("getDmlIndex").setNamedParameterTypes(TypeInfos.INTEGER).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING)
                        .setName("getDmlId").setNamedParameterTypes(TypeInfos.INTEGER).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING)
                        .setName("getDmlStatusCode").setNamedParameterTypes(TypeInfos.INTEGER).build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.STRING_LIST)
                        .setName("getDmlFieldNames").setNamedParameterTypes(TypeInfos.INTEGER).build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.STRING_TO_STRING_SET_MAP)
                        .setName("getInaccessibleFields").build(),
                getInstanceBuilder(type).setReturnType(ReifiedTypeInfos.SOBJECT_FIELD_LIST)
                        .setName("getDmlFields").setNamedParameterTypes(TypeInfos.INTEGER).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING)
                        .setName("getDmlMessage").setNamedParameterTypes(TypeInfos.INTEGER).build(),
                getInstanceBuilder(type).setReturnType(InternalTypeInfos.SYSTEM_STATUS_CODE)
                        .setName("getDmlType").setNamedParameterTypes(TypeInfos.INTEGER).build(),

                // Cause and cause set
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING).setName("getTypeName").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.VOID).setName("initCause")
                        .setNamedParameterTypes(TypeInfos.EXCEPTION).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.EXCEPTION).setName("getCause").build(),

                // Delegate methods to Object
                getInstanceBuilder(type).setReturnType(TypeInfos.STRING).setName("toString").build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.BOOLEAN).setName("equals")
                        .setNamedParameterTypes(TypeInfos.OBJECT).build(),
                getInstanceBuilder(type).setReturnType(TypeInfos.INTEGER).setName("hashCode").build()
        );

        // Constructor entries set no name and no return type, and they differ only by parameter
        // list: none, String, Exception, or String followed by Exception.
        if (includeConstructors) {
            staticMethods.add(
                    getInstanceBuilder(type).setConstructor().build(),
                    getInstanceBuilder(type)
                            .setNamedParameterTypes(TypeInfos.STRING).setConstructor().build(),
                    getInstanceBuilder(type)
                            .setNamedParameterTypes(TypeInfos.EXCEPTION).setConstructor().build(),
                    getInstanceBuilder(type)
                            .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.EXCEPTION).setConstructor().build()
            );
        }

        // build() freezes the list before it is handed over with a new StandardMethodTable, so
        // nothing can be added afterwards.
        return MethodTableFactory.newMethodTable(new StandardMethodTable(), staticMethods.build());
    }

    /**
     * A new builder is made for each entry, and it takes the defining type so that all entries in
     * one table point at the same exception type.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder(TypeInfo definingType) {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(definingType)
                .setModifiers(ModifierGroups.GLOBAL_VIRTUAL);
    }

    /**
     * A new AsmMethod is created on each call, while the signature object is shared; the defining
     * type is set from the exception type's bytecode name.
     */
    public static AsmMethod getMessage(TypeInfo exceptionType) {
        return AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeAsBytecodeMethodName(exceptionType)
                .setFunction("getMessage")
                .setSignature(GET_MESSAGE_SIGNATURE)
                .build();
    }
}
