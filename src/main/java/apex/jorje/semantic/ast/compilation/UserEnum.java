/*
 * Builds an enum's type and writes its bytecode directly, with no member nodes. The constructor
 * creates the type, then fillTables adds one field per value plus values() and valueOf(String) and
 * resolves both tables. Repeated values found there are held back until validate reports them.
 * Emit writes the value fields, a private (String, int) constructor that passes both arguments to
 * the super constructor, a static initializer that creates each value, and the two static methods.
 * The class bytes go into output with no inner types.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.modifier.rule.DeclarationContext;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.ListEmitMethods;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.List;

/**
 * An enum. Each value is a static final field of the enum type; the type also gets the static
 * {@code values()} and {@code valueOf(String)}, and inherits {@code name()}, {@code ordinal()}
 * and {@code toString()} from the built-in enum base. Its tables need no resolving, so they are
 * filled and closed when the node is built.
 */
public class UserEnum extends Compilation {
    private final CompilationUnit.EnumDeclUnit unit;
    private final TypeInfo type;
    private final ModifierNode modifierNode;
    /**
     * Repeats found while the node is built. The constructor has no error collector, so they wait
     * here for validate.
     */
    private final List<SemanticException> duplicateValues;
    /**
     * The descriptor of a void constructor taking the value's name and its ordinal.
     */
    private static final String CONSTRUCTOR = "(Ljava/lang/String;I)V";
    private CompilationOutput output;

    public UserEnum(SourceFile source, AstNode definingType, CompilationUnit.EnumDeclUnit unit) {
        this.unit = unit;
        this.type = StandardTypeInfoImpl.builder()
            .setViaSource(source, AstNodes.getDefiningType(definingType), unit)
            .build();
        this.modifierNode = new ModifierNode(this, unit.body.modifiers);
        // This must run after type is set, since every field and method is added to it.
        this.duplicateValues = fillTables();
    }

    private List<SemanticException> fillTables() {
        ImmutableList.Builder<SemanticException> duplicates = ImmutableList.builder();
        // The values' visibility follows the enum: global for a global enum, otherwise public, and
        // always static and final.
        ModifierGroup valueModifiers = ModifierGroup.builder()
            .addModifiers(type.getModifiers().has(ModifierTypeInfos.GLOBAL) ? ModifierTypeInfos.GLOBAL : ModifierTypeInfos.PUBLIC,
                ModifierTypeInfos.STATIC, ModifierTypeInfos.FINAL)
            .build();
        // Null members are skipped. An add with an error is taken as a repeated name, so for {RED,
        // RED} the second RED is recorded as a duplicate.
        for (Identifier value : AstNodes.filterNotNull(unit.body.members)) {
            if (type.fields().add(StandardFieldInfo.builder()
                .setDefiningType(type)
                .setName(value.getValue())
                .setType(type)
                .setModifiers(valueModifiers)
                .setLoc(value.getLoc())
                .build()).hasError()) {
                duplicates.add(new SemanticException(value.getLoc(),
                    I18nSupport.getLabel("field.already.exists", value.getValue(), type.getApexName())));
            }
        }
        ModifierGroup staticModifiers = ModifierGroup.builder()
            .addModifiers(ModifierTypeInfos.PUBLIC, ModifierTypeInfos.STATIC).build();
        type.methods().addNoDuplicatesAllowed(StandardMethodInfo.builder()
            .setGenerated(Generated.COMPILER_GENERATED).setDefiningType(type).setModifiers(staticModifiers)
            .setName("values").setReturnType(GenericTypeInfoFactory.createList(type)).build());
        type.methods().addNoDuplicatesAllowed(StandardMethodInfo.builder()
            .setGenerated(Generated.COMPILER_GENERATED).setDefiningType(type).setModifiers(staticModifiers)
            .setName("valueOf").setReturnType(type).setNamedParameterTypes(TypeInfos.STRING).build());
        // Resolving both tables here means nothing later has to build them lazily.
        type.fields().resolve();
        type.methods().resolve();
        return duplicates.build();
    }

    @Override
    public Location getLoc() {
        return Locations.from(unit);
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                modifierNode.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Validates the modifiers and reports repeated values.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            modifierNode.validate(symbols, scope);
            modifierNode.validate(new DeclarationContext(symbols, scope.getErrors(),
                type.getCodeUnitDetails().getVersion(), Element.ENUM, type, this, modifierNode));
            for (SemanticException duplicate : duplicateValues) {
                scope.getErrors().markInvalid(duplicate);
            }
        } finally {
            scope.pop(this);
        }
    }

    /**
     * A class over the enum base class with one static field per value, each made in the static
     * initializer from its name and ordinal, and the static {@code values} and {@code valueOf}.
     */
    @Override
    public void emit(Emitter emitter) {
        String self = type.getBytecodeName();
        // With no super type, the built-in enum base is used.
        String superName = TypeEraser.eraseBytecodeName(type.parents().superType() == null ? InternalTypeInfos.ENUM
            : type.parents().superType());
        // The list is fixed once and used for both the fields and the static initializer. Each
        // value's position in it becomes its ordinal.
        List<FieldInfo> values = ImmutableList.copyOf(type.fields().all());
        MethodVisitor visitor;
        // Emit.NOOP leaves the static initializer empty because <clinit> is written by hand below.
        emitter.startClass(type, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, Emit.NOOP);
        for (FieldInfo value : values) {
            // Each value field has the enum type itself as its type.
            emitter.getClassWriter().visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM,
                value.getBytecodeName(), Type.getObjectType(self).getDescriptor(), null, null).visitEnd();
        }
        emitter.startMethod(Opcodes.ACC_PRIVATE, SignatureUtil.CONSTRUCTOR_NAME, CONSTRUCTOR, ImmutableList.of());
        visitor = emitter.getMethodStack().peek().getMethodVisitor();
        // The private constructor loads the receiver, the name (local 1) and the ordinal (local 2)
        // and passes them to the super constructor. Only the static initializer calls it.
        visitor.visitVarInsn(Opcodes.ALOAD, 0);
        visitor.visitVarInsn(Opcodes.ALOAD, 1);
        visitor.visitVarInsn(Opcodes.ILOAD, 2);
        visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, SignatureUtil.CONSTRUCTOR_NAME, CONSTRUCTOR, false);
        visitor.visitInsn(Opcodes.RETURN);
        emitter.endMethod();
        emitter.startMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", ImmutableList.of());
        // Each value is built by new, dup, then pushing the name and index i, calling the
        // constructor and storing the result in its field. With values A and B, this gives A = new
        // E("A", 0) and B = new E("B", 1).
        for (int i = 0; i < values.size(); i++) {
            emitter.emitType(values.get(i).getLoc(), Opcodes.NEW, self);
            emitter.emit(values.get(i).getLoc(), Opcodes.DUP);
            emitter.push(values.get(i).getLoc(), values.get(i).getName());
            emitter.push(values.get(i).getLoc(), i);
            emitter.getMethodStack().peek().getMethodVisitor()
                .visitMethodInsn(Opcodes.INVOKESPECIAL, self, SignatureUtil.CONSTRUCTOR_NAME, CONSTRUCTOR, false);
            emitter.emitField(values.get(i).getLoc(), Opcodes.PUTSTATIC, values.get(i));
        }
        emitter.emit(getLoc(), Opcodes.RETURN);
        emitter.endMethod();
        emitValues(emitter, values);
        emitValueOf(emitter, values);
        // The empty map records that an enum has no inner types.
        output = new CompilationOutput(type, emitter.endClass(), ImmutableMap.of());
    }

    /** {@code values()}: a new list of the values in declaration order. */
    private void emitValues(Emitter emitter, List<FieldInfo> values) {
        // fillTables always adds "values", so this lookup finds it.
        MethodInfo method = type.methods().getStatics().stream().filter(m -> m.getName().equals("values")).findFirst().get();
        TypeInfo listType = method.getReturnType();
        emitter.startMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "values", method.getAsmMethod().getDescriptor(),
            ImmutableList.of());
        // The list is created and constructed first. Each value then duplicates the list
        // reference, because the add call consumes both the list and the element. This leaves one
        // list reference for ARETURN.
        emitter.emitType(getLoc(), Opcodes.NEW, listType);
        emitter.emit(getLoc(), Opcodes.DUP);
        emitter.emit(getLoc(), ObjectEmitMethods.constructor(listType));
        for (FieldInfo value : values) {
            emitter.emit(getLoc(), Opcodes.DUP);
            emitter.emitField(getLoc(), Opcodes.GETSTATIC, value);
            emitter.emit(getLoc(), ListEmitMethods.addNoReturn(listType));
        }
        emitter.emit(getLoc(), Opcodes.ARETURN);
        emitter.endMethod();
    }

    /** {@code valueOf(String)}: the value with that name, or null. */
    private void emitValueOf(Emitter emitter, List<FieldInfo> values) {
        // The descriptor is built directly: it returns the enum type and takes one String.
        String descriptor = Type.getMethodDescriptor(Type.getObjectType(type.getBytecodeName()), Type.getType(String.class));
        emitter.startMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "valueOf", descriptor, ImmutableList.of());
        MethodVisitor visitor = emitter.getMethodStack().peek().getMethodVisitor();
        // The values are tested one after another as name.equals(argument). Because the constant
        // is the receiver, a null argument compares false instead of throwing. The match is
        // case-sensitive, so with values A and B, valueOf("B") fails the first test, jumps to the
        // next label and returns B.
        for (FieldInfo value : values) {
            Label next = new Label();
            emitter.push(getLoc(), value.getName());
            visitor.visitVarInsn(Opcodes.ALOAD, 0);
            visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
            emitter.emitJump(getLoc(), Opcodes.IFEQ, next);
            emitter.emitField(getLoc(), Opcodes.GETSTATIC, value);
            emitter.emit(getLoc(), Opcodes.ARETURN);
            emitter.emit(next);
        }
        // If no name matches, valueOf returns null.
        emitter.emit(getLoc(), Opcodes.ACONST_NULL);
        emitter.emit(getLoc(), Opcodes.ARETURN);
        emitter.endMethod();
    }

    /** The class file, once emitted; null before. */
    @Override
    public CompilationOutput getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return type.getApexName();
    }
}
