package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfos;

import org.objectweb.asm.Opcodes;

/**
 * Emits the load of each variable in the receiver chain of a method call. A local is read from
 * its slot, a field with GETFIELD or GETSTATIC or through its property getter, an SObject field through the runtime's dynamic
 * getter. When the context says emitLast is false, a field's value is not loaded: its name is
 * pushed instead, so the owner and the name stay on the stack for the intercepted call.
 */
public class VariableEmitLoadVisitor implements VariableVisitor<Void, VariableVisitor.Context> {
    /**
     * A static get(SObject, String) returning Object. The caller must cast the result to the
     * field's type.
     */
    private static final AsmMethod SOBJECT_GET = AsmMethod.builder()
        .invokeStatic()
        .setDefiningTypeName(SObjectMethods.SOBJECT_METHODS_CLASS_REF)
        .setFunction("get")
        .setSignature(TypeInfos.OBJECT, TypeInfos.SOBJECT, TypeInfos.STRING)
        .build();

    private final Location loc;
    private final Emitter emitter;

    public VariableEmitLoadVisitor(MethodCallExpression call, Emitter emitter) {
        this(call.getLoc(), emitter);
    }

    public VariableEmitLoadVisitor(Location loc, Emitter emitter) {
        this.loc = loc;
        this.emitter = emitter;
    }

    @Override
    public Void visit(StandardFieldInfo info, Context context) {
        if (!context.emitLast) {
            // Only the name is pushed. The owner loaded earlier stays beneath it for the
            // intercepted call.
            emitter.push(loc, info.getBytecodeName());
        } else if (info.getAccessor(emitter, true).isPresent()) {
            // A property getter with a body, outside its own accessors.
            emitter.emit(loc, info.getAccessor(emitter, true).get().getAsmMethod());
        } else {
            boolean isStatic = info.getModifiers().has(ModifierTypeInfos.STATIC);
            // GETSTATIC needs no owner on the stack, while GETFIELD pops the owner loaded for the
            // previous link.
            emitter.emitField(loc, isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, info);
        }
        return null;
    }

    @Override
    public Void visit(SObjectFieldInfo info, Context context) {
        // The name is pushed either way. The dynamic get consumes the owner and this name.
        emitter.push(loc, info.getBytecodeName());
        if (context.emitLast) {
            emitter.emit(loc, SOBJECT_GET);
            // Narrows get's Object result to the field's declared type.
            TypeConversion.emitOrCheckCast(loc, emitter, TypeInfos.OBJECT, info.getType());
        }
        return null;
    }

    /** A local has no owner to leave behind, so it is always loaded. */
    @Override
    public Void visit(LocalInfo info, Context context) {
        // The slot comes from the current method's local map, so the local must have been
        // registered there before emitting.
        int slot = emitter.getMethodStack().peek().getLocalVariables().get(info);
        emitter.emitVar(loc, Opcodes.ALOAD, slot);
        return null;
    }
}
