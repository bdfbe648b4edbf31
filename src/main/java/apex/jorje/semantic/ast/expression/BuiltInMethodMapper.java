/*
 * Emits the call of a built-in method. When the defining type has an entry in RUNTIME_CLASSES, the
 * call becomes an invokestatic on that type's runtime class, and an instance method gets its
 * receiver prepended as the first parameter. Any other defining type keeps the method's own
 * AsmMethod. The class holds no state.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.BlobMethods;
import apex.jorje.semantic.bcl.BooleanMethods;
import apex.jorje.semantic.bcl.DateMethods;
import apex.jorje.semantic.bcl.DateTimeMethods;
import apex.jorje.semantic.bcl.DecimalMethods;
import apex.jorje.semantic.bcl.DoubleMethods;
import apex.jorje.semantic.bcl.IdMethods;
import apex.jorje.semantic.bcl.IntegerMethods;
import apex.jorje.semantic.bcl.LongMethods;
import apex.jorje.semantic.bcl.StringMethods;
import apex.jorje.semantic.bcl.TimeMethods;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Emits the call of a built-in method of a scalar type. The runtime implements those methods as
 * statics of one helper class per type, so an instance method takes its receiver as an extra first
 * argument; methods of other types are called as they are.
 */
public class BuiltInMethodMapper {
    /**
     * Scalar types whose methods live on a static runtime class; a type missing from this map uses
     * the method's own AsmMethod.
     */
    private static final Map<BasicType, String> RUNTIME_CLASSES = ImmutableMap.<BasicType, String>builder()
            .put(BasicType.STRING, StringMethods.STRING_CLASS_REF)
            .put(BasicType.ID, IdMethods.ID_CLASS_REF)
            .put(BasicType.BOOLEAN, BooleanMethods.BOOLEAN_CLASS_REF)
            .put(BasicType.INTEGER, IntegerMethods.INTEGER_CLASS_REF)
            .put(BasicType.LONG, LongMethods.LONG_CLASS_REF)
            .put(BasicType.DOUBLE, DoubleMethods.DOUBLE_CLASS_REF)
            .put(BasicType.DECIMAL, DecimalMethods.DECIMAL_CLASS_REF)
            .put(BasicType.DATE, DateMethods.DATE_CLASS_REF)
            .put(BasicType.DATE_TIME, DateTimeMethods.DATE_TIME_CLASS_REF)
            .put(BasicType.TIME, TimeMethods.TIME_CLASS_REF)
            .put(BasicType.BLOB, BlobMethods.BLOB_CLASS_REF)
            .build();

    public BuiltInMethodMapper() {
    }

    /**
     * The receiver, if any, and the arguments must already be on the stack in order, since the
     * emitted static call consumes them as its parameters.
     */
    public void emit(Location loc, Emitter emitter, MethodInfo method) {
        TypeInfo definingType = method.getDefiningType();
        String runtimeClass = RUNTIME_CLASSES.get(definingType.getBasicType());
        if (runtimeClass == null) {
            emitter.emit(loc, method.getAsmMethod());
            return;
        }
        Signature signature = method.getEmitSignature();
        // A static method keeps its emit signature as it is; for an instance method of String
        // taking one Integer, the parameters become String then Integer.
        List<TypeInfo> parameterTypes = method.getModifiers().has(ModifierTypeInfos.STATIC)
                ? signature.getParameterTypes()
                : ImmutableList.<TypeInfo>builder().add(definingType).addAll(signature.getParameterTypes()).build();
        // The call is named after the method's canonical name and keeps the emit signature's
        // return type.
        emitter.emit(loc, AsmMethod.builder()
                .invokeStatic()
                .setDefiningTypeName(runtimeClass)
                .setFunction(method.getCanonicalName())
                .setSignature(signature.getReturnType(), parameterTypes.toArray(new TypeInfo[0]))
                .build());
    }
}
