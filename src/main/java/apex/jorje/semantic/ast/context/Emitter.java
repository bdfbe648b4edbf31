package apex.jorje.semantic.ast.context;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the bytecode of the code unit being emitted: wraps the current method's ASM visitor,
 * records line numbers unless suppressed, and owns the method, loop, try/finally and
 * variable-visitor stacks and the proxy method table. One emitter serves every unit in turn.
 */
public class Emitter {
    /**
     * The superclass written when a type has no super type, and always for an interface.
     */
    private static final String OBJECT = "java/lang/Object";
    private final MethodStack methodStack = new MethodStack();
    private final LoopStack loopStack = new LoopStack();
    private final TryCatchFinallyStack tryCatchFinallyStack = new TryCatchFinallyStack();
    private final ProxyMethodTable proxyMethodTable = new ProxyMethodTable();
    private final Deque<VariableVisitor<Void, VariableVisitor.Context>> variableVisitors = new ArrayDeque<>();
    private final Deque<ClassWriter> classWriters = new ArrayDeque<>();
    private final Deque<Emit> instanceInitializers = new ArrayDeque<>();
    private CodeUnit codeUnit;
    private boolean suppressLocation;
    private int lastLine;

    public Emitter() {
    }

    /** Binds the emitter to a unit, or unbinds it with null. */
    public void setCodeUnit(CodeUnit codeUnit) {
        this.codeUnit = codeUnit;
        // The line is reset so the first located instruction of the new unit gets a line entry.
        this.lastLine = 0;
    }

    /** The type of the unit being emitted, or null when none is bound. */
    public TypeInfo getType() {
        return codeUnit == null ? null : codeUnit.getType();
    }

    /** Drops the partial state of a unit whose emit failed. */
    public void clear() {
        // The bound code unit is kept. Proxies and instance initializers go too, though
        // assertEmpty checks neither.
        methodStack.stack.clear();
        classWriters.clear();
        instanceInitializers.clear();
        loopStack.clear();
        tryCatchFinallyStack.stack.clear();
        variableVisitors.clear();
        proxyMethodTable.proxies.clear();
        suppressLocation = false;
        lastLine = 0;
    }

    /** Checks that every unit left its stacks balanced. */
    public void assertEmpty() {
        Preconditions.checkState(methodStack.stack.isEmpty(), "method stack is not empty");
        Preconditions.checkState(classWriters.isEmpty(), "class stack is not empty");
        Preconditions.checkState(loopStack.isEmpty(), "loop stack is not empty");
        Preconditions.checkState(tryCatchFinallyStack.stack.isEmpty(), "try stack is not empty");
        Preconditions.checkState(variableVisitors.isEmpty(), "variable visitor stack is not empty");
    }

    /**
     * Starts the class file of a type, extending its super type and implementing its interfaces;
     * an inner type's class is written on top of its outer one. Maximum stack and locals are
     * computed; no frames are written, as for a version 50 class. The instance initializer runs
     * at the start of each constructor that calls no other constructor.
     */
    public void startClass(TypeInfo type, int access, Emit instanceInitializer) {
        TypeInfo superType = type.parents().superType();
        List<String> interfaces = new ArrayList<>();
        type.parents().immediateInterfaces().forEach(parent -> interfaces.add(TypeEraser.eraseBytecodeName(parent)));
        // An interface extends its parent interface in the class file, over Object.
        if (superType != null && (access & Opcodes.ACC_INTERFACE) != 0) {
            interfaces.add(0, TypeEraser.eraseBytecodeName(superType));
            superType = null;
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_6, access, type.getBytecodeName(), null,
                superType == null ? OBJECT : TypeEraser.eraseBytecodeName(superType), interfaces.toArray(new String[0]));
        // The SourceFile attribute is written only when the source has a known, non-empty name.
        if (codeUnit != null && !Strings.isNullOrEmpty(codeUnit.getSourceFile().getKnownName())) {
            writer.visitSource(codeUnit.getSourceFile().getKnownName(), null);
        }
        // The writer and the initializer are pushed together and popped together in endClass, so
        // getInstanceInitializer always matches the class on top.
        classWriters.push(writer);
        instanceInitializers.push(instanceInitializer);
    }

    /** Ends the current class file and returns its bytes. */
    public byte[] endClass() {
        ClassWriter writer = classWriters.pop();
        instanceInitializers.pop();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /** The field initializers and initializer blocks of the current class's instances. */
    public Emit getInstanceInitializer() {
        return instanceInitializers.peek();
    }

    public ClassWriter getClassWriter() {
        Preconditions.checkState(!classWriters.isEmpty(), "no class is being emitted");
        return classWriters.peek();
    }

    /**
     * Starts a method body in the current class; its parameters take the first slots after
     * {@code this}, in order.
     */
    public void startMethod(int access, String name, String descriptor, List<LocalInfo> parameters) {
        MethodVisitor visitor = getClassWriter().visitMethod(access, name, descriptor, null, null);
        visitor.visitCode();
        // Slot 0 holds this unless the method is static, so locals start at 1 for instance methods
        // and at 0 for static ones.
        MethodFrame frame = new MethodFrame(visitor, name, (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1);
        parameters.forEach(frame.getLocalVariables()::add);
        methodStack.push(frame);
        // Reset per method so each method's first located instruction records its line even if the
        // previous method ended on the same line.
        lastLine = 0;
    }

    /** Ends the current method body. */
    public void endMethod() {
        MethodVisitor visitor = methodStack.pop().getMethodVisitor();
        // The zeros are ignored: the writer was created with COMPUTE_MAXS and computes both
        // values.
        visitor.visitMaxs(0, 0);
        visitor.visitEnd();
    }

    public boolean getSuppressLocation() {
        return suppressLocation;
    }

    public void setSuppressLocation(boolean suppressLocation) {
        this.suppressLocation = suppressLocation;
    }

    public LoopStack getLoopStack() {
        return loopStack;
    }

    public MethodStack getMethodStack() {
        return methodStack;
    }

    public TryCatchFinallyStack getTryCatchFinallyStack() {
        return tryCatchFinallyStack;
    }

    public ProxyMethodTable getProxyMethodTable() {
        return proxyMethodTable;
    }

    public Deque<VariableVisitor<Void, VariableVisitor.Context>> getVariableVisitors() {
        return variableVisitors;
    }

    public void emit(Location loc, AsmMethod method) {
        method.emit(visitor(loc));
    }

    public void emit(Location loc, int opcode) {
        visitor(loc).visitInsn(opcode);
    }

    public void emit(Label label) {
        visitor(Locations.NONE).visitLabel(label);
    }

    public void emitVar(Location loc, int opcode, int localIndex) {
        visitor(loc).visitVarInsn(opcode, localIndex);
    }

    public void emitType(Location loc, int opcode, TypeInfo type) {
        emitType(loc, opcode, TypeEraser.eraseBytecodeName(type));
    }

    public void emitType(Location loc, int opcode, String internalName) {
        visitor(loc).visitTypeInsn(opcode, internalName);
    }

    public void emitJump(Location loc, int opcode, Label label) {
        visitor(loc).visitJumpInsn(opcode, label);
    }

    public void emitField(Location loc, int opcode, FieldInfo field) {
        visitor(loc).visitFieldInsn(opcode, field.getDefiningType().getBytecodeName(), field.getBytecodeName(),
                Type.getObjectType(TypeEraser.eraseBytecodeName(field.getType())).getDescriptor());
    }

    /** Pushes a string constant; null pushes ACONST_NULL. */
    public void push(Location loc, String value) {
        MethodVisitor visitor = visitor(loc);
        if (value == null) {
            visitor.visitInsn(Opcodes.ACONST_NULL);
        } else {
            visitor.visitLdcInsn(value);
        }
    }

    public void push(Location loc, boolean value) {
        visitor(loc).visitInsn(value ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
    }

    public void push(Location loc, int value) {
        MethodVisitor visitor = visitor(loc);
        // ICONST_M1 through ICONST_5 are consecutive opcodes, so -1 maps to ICONST_M1 and 5 to
        // ICONST_5. Larger values use the smallest form that fits: 100 uses BIPUSH, 200 uses
        // SIPUSH and 40000 a constant-pool LDC.
        if (value >= -1 && value <= 5) {
            visitor.visitInsn(Opcodes.ICONST_0 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            visitor.visitIntInsn(Opcodes.BIPUSH, value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            visitor.visitIntInsn(Opcodes.SIPUSH, value);
        } else {
            visitor.visitLdcInsn(value);
        }
    }

    /** Boxes the primitive on the stack into the given scalar type. */
    public void box(TypeInfo type) {
        String owner = type.getBytecodeName();
        // For a type whose bytecode name is java/lang/Integer, this calls valueOf with descriptor
        // (I)Ljava/lang/Integer;.
        visitor(Locations.NONE).visitMethodInsn(Opcodes.INVOKESTATIC, owner, "valueOf",
                "(" + primitive(type) + ")L" + owner + ";", false);
    }

    /** Unboxes the scalar object on the stack into its primitive. */
    public void unbox(TypeInfo type) {
        String primitive = primitive(type);
        // getClassName of "Z" is "boolean", so the call is booleanValue()Z; "J" gives
        // longValue()J.
        String function = Type.getType(primitive).getClassName() + "Value";
        visitor(Locations.NONE).visitMethodInsn(Opcodes.INVOKEVIRTUAL, type.getBytecodeName(), function,
                "()" + primitive, false);
    }

    /**
     * Only Boolean, Integer, Long and Double have a primitive form here; any other type throws
     * UnexpectedCodePathException.
     */
    private static String primitive(TypeInfo type) {
        switch (type.getBasicType()) {
        case BOOLEAN:
            return "Z";
        case INTEGER:
            return "I";
        case LONG:
            return "J";
        case DOUBLE:
            return "D";
        default:
            throw new UnexpectedCodePathException();
        }
    }

    /** The current method's visitor, after recording the line of the location when it changes. */
    private MethodVisitor visitor(Location loc) {
        MethodVisitor visitor = methodStack.peek().getMethodVisitor();
        // A line entry is added only when locations are not suppressed, the location is real and
        // the line differs from the last one recorded. Consecutive instructions on one line share
        // a single entry, and the label marks the instruction the caller emits next.
        if (!suppressLocation && Locations.isReal(loc) && loc.getLine() != lastLine) {
            Label label = new Label();
            visitor.visitLabel(label);
            visitor.visitLineNumber(loc.getLine(), label);
            lastLine = loc.getLine();
        }
        return visitor;
    }

    /** The methods being written, innermost on top. */
    public static final class MethodStack {
        private final Deque<MethodFrame> stack = new ArrayDeque<>();

        public void push(MethodFrame frame) {
            stack.push(frame);
        }

        public MethodFrame pop() {
            return stack.pop();
        }

        public MethodFrame peek() {
            // Only peek checks for emptiness; pop on an empty stack throws ArrayDeque's
            // NoSuchElementException.
            Preconditions.checkState(!stack.isEmpty(), "no method is being emitted");
            return stack.peek();
        }
    }

    /** One method being written: its ASM visitor, its name and its local variable slots. */
    public static final class MethodFrame {
        private final MethodVisitor methodVisitor;
        private final String name;
        private final LocalVariables localVariables;

        public MethodFrame(MethodVisitor methodVisitor, String name, int firstFreeSlot) {
            this.methodVisitor = methodVisitor;
            this.name = name;
            this.localVariables = new LocalVariables(firstFreeSlot);
        }

        public MethodVisitor getMethodVisitor() {
            return methodVisitor;
        }

        public String getName() {
            return name;
        }

        public LocalVariables getLocalVariables() {
            return localVariables;
        }
    }

    /** Hands out local variable slots; every value is an object reference, so each takes one slot. */
    public static final class LocalVariables {
        /**
         * Keyed by identity, so two distinct LocalInfo objects never share a slot, even if they
         * compare equal.
         */
        private final Map<LocalInfo, Integer> slots = new IdentityHashMap<>();
        private int next;

        LocalVariables(int firstFreeSlot) {
            this.next = firstFreeSlot;
        }

        /** A fresh slot for a compiler temporary. */
        public int add() {
            // Slots are never reused; a temporary keeps its slot to the end of the method.
            return next++;
        }

        /** A fresh slot for a declared local. */
        public int add(LocalInfo local) {
            int slot = add();
            slots.put(local, slot);
            return slot;
        }

        /** The local's slot; a local stored before any declaration, like a for-each variable, gets a fresh one. */
        public int get(LocalInfo local) {
            Integer slot = slots.get(local);
            // A local not yet seen is added on first use, so this call can grow the frame.
            return slot != null ? slot : add(local);
        }
    }

    /**
     * The open try blocks, each with the finally body that runs on every exit from it. Break,
     * continue and return replay the bodies above a recorded depth.
     */
    public final class TryCatchFinallyStack {
        /**
         * Not static: it emits through the enclosing emitter.
         */
        private final Deque<TryBlock> stack = new ArrayDeque<>();

        public void push(Emit finallyBody) {
            stack.push(new TryBlock(finallyBody));
        }

        public void startTryBlock() {
            // Both labels belong to the innermost block, so startTryBlock and endBlock must be
            // called between its push and pop. The handler covers the code from start up to end.
            emit(stack.peek().start);
        }

        public void endBlock() {
            emit(stack.peek().end);
        }

        /**
         * Closes the innermost try block: runs its finally body on the normal path, emits the catch
         * blocks, then a catch-all handler that runs the finally body and rethrows.
         */
        public void pop(Emit catchBlocks) {
            // The block is popped before its finally body is emitted, so a break or return inside
            // the finally body replays only the outer blocks.
            TryBlock block = stack.pop();
            Label after = new Label();
            block.finallyBody.emit(Emitter.this);
            emitJump(Locations.NONE, Opcodes.GOTO, after);
            catchBlocks.emit(Emitter.this);
            Label handler = new Label();
            emit(handler);
            // A null exception type makes this a catch-all over the try range only; the catch
            // blocks emitted above lie outside it.
            methodStack.peek().getMethodVisitor().visitTryCatchBlock(block.start, block.end, handler, null);
            // The caught throwable is kept in a fresh slot while the finally body runs, then
            // rethrown.
            int slot = methodStack.peek().getLocalVariables().add();
            emitVar(Locations.NONE, Opcodes.ASTORE, slot);
            block.finallyBody.emit(Emitter.this);
            emitVar(Locations.NONE, Opcodes.ALOAD, slot);
            Emitter.this.emit(Locations.NONE, Opcodes.ATHROW);
            emit(after);
        }

        public int size() {
            return stack.size();
        }

        /**
         * Replays, innermost first, the finally bodies of the try blocks above the given depth, as a
         * jump out of them does; each runs with only the blocks outside it open.
         */
        public void emitFinallyBlocks(int size) {
            Deque<TryBlock> replayed = new ArrayDeque<>();
            // Each block is popped before its body is emitted, so a jump inside that body replays
            // only outer blocks. With four open blocks and a depth of 2, the top block is
            // replayed, then the one below it. Both are pushed back in their original order.
            while (stack.size() > size) {
                TryBlock block = stack.pop();
                replayed.push(block);
                block.finallyBody.emit(Emitter.this);
            }
            while (!replayed.isEmpty()) {
                stack.push(replayed.pop());
            }
        }
    }

    private static final class TryBlock {
        private final Emit finallyBody;
        private final Label start = new Label();
        private final Label end = new Label();

        private TryBlock(Emit finallyBody) {
            this.finallyBody = finallyBody;
        }
    }

    /**
     * Proxy methods that stand in for a method when it is called from a given type, such as the
     * bridge methods of generic interface implementations.
     */
    public static final class ProxyMethodTable {
        private final List<Proxy> proxies = new ArrayList<>();

        public void add(TypeInfo referenceType, MethodInfo method, MethodInfo proxy) {
            // Duplicates are kept; get returns the earliest one added.
            proxies.add(new Proxy(referenceType, method, proxy));
        }

        /** The proxy for calling the method on the reference type, or null when it is called directly. */
        public MethodInfo get(Location loc, TypeInfo definingType, TypeInfo referenceType, MethodInfo method) {
            // A linear search: the first proxy whose reference type, name and parameter types all
            // match wins. Names are compared ignoring case.
            for (Proxy proxy : proxies) {
                if (TypeInfoEquivalence.isEquivalent(proxy.referenceType, referenceType)
                        && proxy.method.getName().equalsIgnoreCase(method.getName())
                        && SignatureEquivalence.isEquivalent(proxy.method.getName(),
                        proxy.method.getParameterTypes(), method.getName(), method.getParameterTypes())) {
                    return proxy.proxy;
                }
            }
            return null;
        }
    }

    private static final class Proxy {
        private final TypeInfo referenceType;
        private final MethodInfo method;
        private final MethodInfo proxy;

        private Proxy(TypeInfo referenceType, MethodInfo method, MethodInfo proxy) {
            this.referenceType = referenceType;
            this.method = method;
            this.proxy = proxy;
        }
    }
}
