/*
 * Callers use emit when a conversion is optional, and emitOrCheckCast when the value must end up
 * typed as the target. Both go through convert, which tries the cases in a fixed order: number
 * widening, then String through String.valueOf, then the runtime conversion. It returns false when
 * no case applies and nothing was emitted. Because the String case comes first, ID to String uses
 * valueOf rather than the runtime call.
 */
package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;

import com.google.common.collect.ImmutableSet;

import org.objectweb.asm.Opcodes;

import java.util.Set;

/**
 * Converts the value on the stack from one type to another: numeric widening (Integer to Long to
 * Double or Decimal), conversion to String, and the runtime conversion for the other scalars.
 * Nothing is emitted when the types are equivalent, the target is Object, or the value is null.
 */
public final class TypeConversion {
    /**
     * Only pairs with both types in this set reach widen, so its rank never sees a non-number.
     */
    private static final Set<BasicType> NUMBERS =
            ImmutableSet.of(BasicType.INTEGER, BasicType.LONG, BasicType.DOUBLE, BasicType.DECIMAL);
    private static final Set<BasicType> RUNTIME_CONVERTED =
            ImmutableSet.of(BasicType.ID, BasicType.STRING, BasicType.CURRENCY, BasicType.DATE, BasicType.DATE_TIME);

    private static final AsmMethod STRING_VALUE_OF = AsmMethod.builder()
            .invokeStatic()
            .setDefiningTypeName("java/lang/String")
            .setFunction("valueOf")
            .setSignature(TypeInfos.STRING, TypeInfos.OBJECT)
            .build();

    private static final AsmMethod DECIMAL_FROM_STRING = AsmMethod.builder()
            .invokeSpecial()
            .setDefiningTypeName("java/math/BigDecimal")
            .setFunction("<init>")
            .setSignature(TypeInfos.VOID, TypeInfos.STRING)
            .build();

    private TypeConversion() {
    }

    public static void emit(Location loc, Emitter emitter, TypeInfo from, TypeInfo to) {
        convert(loc, emitter, from, to);
    }

    /** Like {@link #emit}, but casts to the target when no conversion applies. */
    public static void emitOrCheckCast(Location loc, Emitter emitter, TypeInfo from, TypeInfo to) {
        // For example, Object to String matches no case: the String case excludes an Object
        // source, and Object is not runtime-converted. So a CHECKCAST to String is emitted.
        if (!convert(loc, emitter, from, to) && !isNoop(from, to)) {
            emitter.emitType(loc, Opcodes.CHECKCAST, to);
        }
    }

    /** Emits the conversion and tells whether one applied. */
    private static boolean convert(Location loc, Emitter emitter, TypeInfo from, TypeInfo to) {
        // This check runs first, so equal, null-source, Object-target and void-target pairs never
        // emit anything, not even a cast.
        if (isNoop(from, to)) {
            return false;
        }
        BasicType source = from.getBasicType();
        BasicType target = to.getBasicType();
        if (NUMBERS.contains(source) && NUMBERS.contains(target)) {
            return widen(loc, emitter, from, to);
        }
        if (target == BasicType.STRING && source != BasicType.OBJECT) {
            emitter.emit(loc, STRING_VALUE_OF);
            return true;
        }
        if (RUNTIME_CONVERTED.contains(target) && RUNTIME_CONVERTED.contains(source)) {
            // The runtime call gets the value already on the stack plus the target's erased
            // bytecode name, pushed here. Its result is then cast to the target.
            emitter.push(loc, TypeEraser.eraseBytecodeName(to));
            emitter.emit(loc, SystemEmitMethods.CONVERT);
            emitter.emitType(loc, Opcodes.CHECKCAST, to);
            return true;
        }
        return false;
    }

    private static boolean isNoop(TypeInfo from, TypeInfo to) {
        return from == null || to == null
                || TypeInfoEquivalence.isEquivalent(from, to)
                || to.getBasicType() == BasicType.OBJECT
                || to.getBasicType() == BasicType.VOID
                || from.getBasicType() == BasicType.NULL;
    }

    /** Widens between the boxed numbers; narrowing is left to explicit casts. */
    private static boolean widen(Location loc, Emitter emitter, TypeInfo from, TypeInfo to) {
        BasicType source = from.getBasicType();
        BasicType target = to.getBasicType();
        // Narrowing or an equal rank emits nothing and returns false. For example, Double to
        // Integer compares rank 2 with rank 0.
        if (rank(source) >= rank(target)) {
            return false;
        }
        if (target == BasicType.DECIMAL) {
            // Stack: number -> String -> new BigDecimal(String)
            emitter.emit(loc, STRING_VALUE_OF);
            // Stack trace: [str] after NEW gives [str, obj], DUP_X1 gives [obj, str, obj], SWAP
            // gives [obj, obj, str]. The constructor then consumes the top two, leaving the
            // initialized [obj].
            emitter.emitType(loc, Opcodes.NEW, to);
            emitter.emit(loc, Opcodes.DUP_X1);
            emitter.emit(loc, Opcodes.SWAP);
            emitter.emit(loc, DECIMAL_FROM_STRING);
            return true;
        }
        // For example, Integer to Long unboxes to int, applies I2L and boxes a Long. Long to
        // Double uses L2D. Integer to Double uses I2D.
        emitter.unbox(from);
        if (source == BasicType.INTEGER) {
            emitter.emit(loc, target == BasicType.DOUBLE ? Opcodes.I2D : Opcodes.I2L);
        } else if (source == BasicType.LONG) {
            emitter.emit(loc, Opcodes.L2D);
        }
        emitter.box(to);
        return true;
    }

    /**
     * Decimal falls to the default rank of 3, so every other number widens to it and it widens to
     * nothing.
     */
    private static int rank(BasicType type) {
        switch (type) {
        case INTEGER:
            return 0;
        case LONG:
            return 1;
        case DOUBLE:
            return 2;
        default:
            return 3;
        }
    }
}
