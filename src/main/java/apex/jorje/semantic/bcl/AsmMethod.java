package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.member.method.signature.EmitSignatureFactory;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;

import com.google.common.base.Preconditions;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A bytecode call descriptor: the invoke opcode, the owner's internal name, the function name and
 * the emit signature, whose first type is the return type. The emitter consumes it through
 * {@link #emit(MethodVisitor)} once the operands are on the stack in signature order.
 */
public final class AsmMethod {
    /** One of INVOKESTATIC, INVOKEVIRTUAL, INVOKEINTERFACE or INVOKESPECIAL. */
    public final int opcode;
    /** Internal (slash-separated) name of the owner class. */
    public final String definingTypeName;
    public final String function;
    public final Signature signature;
    /** Whether the owner is an interface, as the JVM method reference requires. */
    public final boolean isInterface;

    /**
     * Reached only through Builder.build, which has already checked that every part is set.
     */
    private AsmMethod(int opcode, String definingTypeName, String function, Signature signature, boolean isInterface) {
        this.opcode = opcode;
        this.definingTypeName = definingTypeName;
        this.function = function;
        this.signature = signature;
        this.isInterface = isInterface;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The JVM method descriptor. Each type is erased with TypeEraser: VOID becomes V, the
     * one-letter primitive names stay primitive and every other type is an object reference.
     */
    public String getDescriptor() {
        // If the return type is VOID and the single parameter erases to I, the descriptor is (I)V.
        Type[] parameters = signature.getParameterTypes().stream().map(AsmMethod::toAsmType).toArray(Type[]::new);
        return Type.getMethodDescriptor(toAsmType(signature.getReturnType()), parameters);
    }

    /**
     * Writes the call instruction. This is all that {@code Emitter.emit(Location, AsmMethod)} adds
     * after recording the location.
     */
    public void emit(MethodVisitor visitor) {
        // The descriptor is recomputed on every emit, not cached.
        visitor.visitMethodInsn(opcode, definingTypeName, function, getDescriptor(), isInterface);
    }

    private static Type toAsmType(TypeInfo type) {
        // Void is handled first because V is not among the primitive letters tested below.
        if (type.getBasicType() == BasicType.VOID) {
            return Type.VOID_TYPE;
        }
        String name = TypeEraser.eraseBytecodeName(type);
        if (name.length() == 1 && "ZCBSIFJD".indexOf(name.charAt(0)) >= 0) {
            return Type.getType(name);
        }
        return Type.getObjectType(name);
    }

    /**
     * Mutable builder; setters may come in any order and later calls overwrite earlier ones. When
     * the owner is given as a type, a virtual call on an interface owner is built as
     * INVOKEINTERFACE, so re-targeting a call to another owner keeps a valid opcode.
     */
    public static final class Builder {
        /**
         * -1 marks that no invocation kind has been chosen; build rejects it.
         */
        private int opcode = -1;
        private String definingTypeName;
        /**
         * Boxed so that null can mean the owner was given by name alone; build treats null as a
         * class.
         */
        private Boolean interfaceOwner;
        private String function;
        private Signature signature;

        private Builder() {
        }

        public Builder invokeStatic() {
            opcode = Opcodes.INVOKESTATIC;
            return this;
        }

        public Builder invokeVirtual() {
            opcode = Opcodes.INVOKEVIRTUAL;
            return this;
        }

        public Builder invokeSpecial() {
            opcode = Opcodes.INVOKESPECIAL;
            return this;
        }

        /** An owner given by name alone is taken to be a class. */
        public Builder setDefiningTypeName(String internalName) {
            definingTypeName = internalName;
            // Clears the flag so that a type-based owner set earlier does not leave it on.
            interfaceOwner = null;
            return this;
        }

        public Builder setDefiningTypeAsBytecodeName(TypeInfo type) {
            definingTypeName = type.getBytecodeName();
            // The owner counts as an interface only when its unit type is INTERFACE.
            interfaceOwner = type.getUnitType() == UnitType.INTERFACE;
            return this;
        }

        /** Uses the name under which the type's methods are emitted; see GenericTypeInfo. */
        public Builder setDefiningTypeAsBytecodeMethodName(TypeInfo type) {
            definingTypeName = type.getBytecodeMethodName();
            interfaceOwner = type.getUnitType() == UnitType.INTERFACE;
            return this;
        }

        public Builder setFunction(String function) {
            this.function = function;
            return this;
        }

        /** Only the return and parameter types are used; the function name comes from setFunction. */
        public Builder setSignature(Signature signature) {
            this.signature = signature;
            return this;
        }

        public Builder setSignature(TypeInfo returnType, TypeInfo... parameterTypes) {
            return setSignature(EmitSignatureFactory.create(returnType, parameterTypes));
        }

        public AsmMethod build() {
            // Each missing part fails with an IllegalStateException naming that part.
            Preconditions.checkState(opcode != -1, "no invocation kind set");
            Preconditions.checkState(definingTypeName != null, "no defining type set");
            Preconditions.checkState(function != null, "no function set");
            Preconditions.checkState(signature != null, "no signature set");
            // A null flag counts as false.
            boolean isInterface = Boolean.TRUE.equals(interfaceOwner);
            // Only virtual calls are rewritten. A static or special call on an interface owner
            // keeps its opcode but still carries isInterface true.
            int kind = opcode == Opcodes.INVOKEVIRTUAL && isInterface ? Opcodes.INVOKEINTERFACE : opcode;
            return new AsmMethod(kind, definingTypeName, function, signature, isInterface);
        }
    }
}
