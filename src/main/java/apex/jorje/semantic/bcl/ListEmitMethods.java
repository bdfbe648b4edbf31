/*
 * Supplies AsmMethod descriptors for virtual calls that generated code makes on list objects,
 * rather than method-table entries for the checker. Calls fixed on the base list type are prebuilt
 * constants, while calls that depend on the concrete list type (addNoReturn, readonly, addAll,
 * iterator, chunkIterator) are built per request from a TypeInfo or an internal class name.
 * Signatures list the return type first and then the parameters.
 */
package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.member.method.signature.EmitSignatureFactory;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

public class ListEmitMethods {
    /**
     * Converts the TypeInfo with getBytecodeMethodName and delegates, so both overloads yield the
     * same descriptor for the same class.
     */
    public static AsmMethod addNoReturn(TypeInfo listType) {
        return addNoReturn(listType.getBytecodeMethodName());
    }

    /**
     * Takes an already-resolved class name, for callers that have no TypeInfo; the call returns
     * void and takes one Object.
     */
    public static AsmMethod addNoReturn(String listDefiningType) {
        return AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeName(listDefiningType)
                .setFunction("addNoReturn")
                .setSignature(ADD_NO_RETURN_SIGNATURE)
                .build();
    }

    /**
     * Takes an Integer index and returns Object; SET_BYTECODE takes the index and then the value,
     * and returns void.
     */
    public static final AsmMethod GET_BYTECODE = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeAsBytecodeName(TypeInfos.LIST)
            .setFunction("getBytecode")
            .setSignature(TypeInfos.OBJECT, TypeInfos.INTEGER)
            .build();
    public static final AsmMethod SET_BYTECODE = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeAsBytecodeName(TypeInfos.LIST)
            .setFunction("setBytecode")
            .setSignature(TypeInfos.VOID, TypeInfos.INTEGER, TypeInfos.OBJECT)
            .build();

    /**
     * Both first-SObject calls take a String and return an SObject on the base list type, and the
     * OrNull variant differs only in function name.
     */
    public static final AsmMethod GET_FIRST_SOBJECT_BYTECODE = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeAsBytecodeName(TypeInfos.LIST)
            .setFunction("getFirstSObjectBytecode")
            .setSignature(TypeInfos.SOBJECT, TypeInfos.STRING)
            .build();
    public static final AsmMethod GET_FIRST_SOBJECT_OR_NULL_BYTECODE = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeAsBytecodeName(TypeInfos.LIST)
            .setFunction("getFirstSObjectOrNullBytecode")
            .setSignature(TypeInfos.SOBJECT, TypeInfos.STRING)
            .build();

    /**
     * Takes no parameters and has the list type as its declared return.
     */
    public static final AsmMethod IS_NULLISH_FOR_NCO = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeAsBytecodeName(TypeInfos.LIST)
            .setFunction("isNullishForNCO")
            .setSignature(TypeInfos.LIST)
            .build();

    /**
     * Static fields initialize in textual order, so a constant above that called addNoReturn
     * during initialization would still see this field as null.
     */
    private static final Signature ADD_NO_RETURN_SIGNATURE = EmitSignatureFactory.create(TypeInfos.VOID, TypeInfos.OBJECT);
    private static final Signature READ_ONLY_SIGNATURE = EmitSignatureFactory.create(TypeInfos.VOID);
    /**
     * Declared on the given list type's bytecode name, with no parameters and a void return.
     */
    public static AsmMethod readonly(TypeInfo listType) {
        return AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeAsBytecodeName(listType)
                .setFunction("readonly")
                .setSignature(READ_ONLY_SIGNATURE)
                .build();
    }

    /**
     * Has the same shape as ADD_NO_RETURN_SIGNATURE (void, Object) but is kept as a separate
     * object.
     */
    private static final Signature ADD_ALL_SIGNATURE = EmitSignatureFactory.create(TypeInfos.VOID, TypeInfos.OBJECT);
    public static AsmMethod addAll(TypeInfo listType) {
        return AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeAsBytecodeName(listType)
                .setFunction("addAll")
                .setSignature(ADD_ALL_SIGNATURE)
                .build();
    }

    /**
     * The caller supplies the iterator's return type, so one builder serves any list class.
     */
    public static AsmMethod iterator(String definingType, TypeInfo returnType) {
        return AsmMethod.builder()
                .setDefiningTypeName(definingType)
                .setFunction("iterator")
                .setSignature(returnType)
                .invokeVirtual()
                .build();
    }

    /**
     * Same as iterator, with one added Boolean parameter.
     */
    public static AsmMethod chunkIterator(String definingType, TypeInfo returnType) {
        return AsmMethod.builder()
                .setDefiningTypeName(definingType)
                .setFunction("chunkIterator")
                .setSignature(returnType, TypeInfos.BOOLEAN)
                .invokeVirtual()
                .build();
    }
}
