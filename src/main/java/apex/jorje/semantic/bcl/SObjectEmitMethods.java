package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

/**
 * Static calls on the runtime sObject methods class, {@link SObjectMethods#SOBJECT_METHODS_CLASS_REF}.
 * Instance methods of sObjects are emitted as static calls there that take the record first.
 */
public final class SObjectEmitMethods {
    /**
     * (target, field, message): the target is the record or value addError was called on and the
     * field is null, or the target is the owner record and the field is the one named by the
     * receiver's last load, which was skipped.
     */
    public static final AsmMethod ADD_ERROR_ONE = sObjectMethod("addError", TypeInfos.VOID,
            TypeInfos.OBJECT, TypeInfos.OBJECT, TypeInfos.STRING);
    /** ADD_ERROR_ONE plus the Boolean second argument of addError. */
    public static final AsmMethod ADD_ERROR_TWO = sObjectMethod("addError", TypeInfos.VOID,
            TypeInfos.OBJECT, TypeInfos.OBJECT, TypeInfos.STRING, TypeInfos.BOOLEAN);

    private SObjectEmitMethods() {
    }

    /**
     * Maps an sObject instance method to its static form: same function and emit return type, with
     * the record as an extra first parameter. A static method keeps its own descriptor.
     */
    public static AsmMethod mapToStatic(MethodInfo method) {
        // A static method already has the static shape, so its own descriptor is kept unchanged.
        if (method.getModifiers().has(ModifierTypeInfos.STATIC)) {
            return method.getAsmMethod();
        }
        Signature emitSignature = method.getEmitSignature();
        // The record goes first, then the emit parameters in order. For example, an instance
        // String foo(Integer) becomes a static String foo(SObject, Integer).
        TypeInfo[] parameterTypes = ImmutableList.<TypeInfo>builder()
                .add(TypeInfos.SOBJECT)
                .addAll(emitSignature.getParameterTypes())
                .build()
                .toArray(new TypeInfo[0]);
        // The canonical name is used as the function name on the sObject methods class.
        return sObjectMethod(method.getCanonicalName(), emitSignature.getReturnType(), parameterTypes);
    }

    /**
     * (record, relationship name or field token) to the query locator over the related records
     * that a for-each loop then iterates.
     */
    public static AsmMethod getSObjectsSelectLoop(TypeInfo keyType) {
        // keyType is the static type of the second argument, which the caller picks to suit either
        // a relationship name or a field token.
        return sObjectMethod("getSObjectsSelectLoop", InternalTypeInfos.DATABASE_QUERY_LOCATOR, TypeInfos.SOBJECT, keyType);
    }

    /**
     * Every call made here is invokestatic on the one sObject methods class. Only the name and the
     * descriptor vary.
     */
    private static AsmMethod sObjectMethod(String function, TypeInfo returnType, TypeInfo... parameterTypes) {
        return AsmMethod.builder()
                .invokeStatic()
                .setDefiningTypeName(SObjectMethods.SOBJECT_METHODS_CLASS_REF)
                .setFunction(function)
                .setSignature(returnType, parameterTypes)
                .build();
    }
}
