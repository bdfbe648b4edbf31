package apex.jorje.semantic.ast.compilation;

import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The members of a class-like unit, built in source order with the unit as their defining node:
 * fields, properties (with their backing field code), methods, initializer blocks as code-block
 * methods and inner types. In triggers and anonymous blocks the loose statements form one
 * implicit method, placed where the first of them is written.
 */
final class ClassBody {
    /**
     * isCodeBlock picks out code-block methods by these names alone, and emit uses this one as the
     * JVM static initializer name.
     */
    static final String STATIC_INITIALIZER = "<clinit>";
    static final String INSTANCE_INITIALIZER = "<init block>";
    static final String IMPLICIT_METHOD = "<implicit>";

    private final List<AstNode> members = new ArrayList<>();
    /**
     * Keyed by node identity: each backing code node maps to the property it belongs to.
     */
    private final Map<AstNode, Property> backingFields = new IdentityHashMap<>();
    /**
     * Set by any method declared without a return type.
     */
    private boolean declaresConstructor;

    ClassBody(Errors errors, SourceFile source, AstNode owner, List<BlockMember> declared, boolean implicitMethod) {
        List<Stmnt> loose = new ArrayList<>();
        // -1 means no loose statement has been seen yet.
        int implicitIndex = -1;
        for (BlockMember member : AstNodes.filterNotNull(declared)) {
            // Without an implicit method, a statement block is an instance initializer, handled in
            // the match below.
            if (implicitMethod && member instanceof BlockMember.StmntBlockMember) {
                // Keeps the position of the first loose statement only. [field, stmt, method,
                // stmt] gives 1, and the result is [field, implicit, method].
                implicitIndex = implicitIndex < 0 ? members.size() : implicitIndex;
                loose.add(((BlockMember.StmntBlockMember) member).stmnt);
                continue;
            }
            member.match(new BlockMember.MatchBlock<Void>() {
                @Override
                public Void _case(BlockMember.FieldMember x) {
                    // One Field per declared variable, so "Integer a, b;" adds two members.
                    for (Field field : Field.create(owner, x.variableDecls)) {
                        members.add(field);
                    }
                    return null;
                }

                @Override
                public Void _case(BlockMember.PropertyMember x) {
                    Property property = AstNodes.get().create(errors, owner, x.propertyDecl);
                    members.add(property);
                    // The backing code goes right after its property, keeping source order for
                    // initializers.
                    AstNode backing = AstNodes.get().create(owner, x);
                    backingFields.put(backing, property);
                    members.add(backing);
                    return null;
                }

                @Override
                public Void _case(BlockMember.MethodMember x) {
                    // A method declaration without a return type is a constructor.
                    declaresConstructor |= !x.methodDecl.type.isPresent();
                    addMethod(new Method(owner, x.methodDecl));
                    return null;
                }

                @Override
                public Void _case(BlockMember.StmntBlockMember x) {
                    addMethod(Method.createCodeBlock(owner, INSTANCE_INITIALIZER, false, x.stmnt));
                    return null;
                }

                @Override
                public Void _case(BlockMember.StaticStmntBlockMember x) {
                    addMethod(Method.createCodeBlock(owner, STATIC_INITIALIZER, true, x.stmnt));
                    return null;
                }

                @Override
                public Void _case(BlockMember.InnerClassMember x) {
                    return addInner(AstNodes.get().create(errors, source, owner, CompilationUnit._ClassDeclUnit(x.body)));
                }

                @Override
                public Void _case(BlockMember.InnerInterfaceMember x) {
                    return addInner(AstNodes.get().create(errors, source, owner, CompilationUnit._InterfaceDeclUnit(x.body)));
                }

                @Override
                public Void _case(BlockMember.InnerEnumMember x) {
                    return addInner(AstNodes.get().create(errors, source, owner, CompilationUnit._EnumDeclUnit(x.body)));
                }
            });
        }
        if (implicitMethod) {
            // With no loose statements the implicit method still exists, with an empty block and
            // no location. Otherwise it spans the first statement to the last.
            Location loc = loose.isEmpty() ? Locations.NONE
                : Locations.from(Locations.from(loose.get(0)), Locations.from(loose.get(loose.size() - 1)));
            Method implicit = Method.createCodeBlock(owner, IMPLICIT_METHOD, false, Stmnt._BlockStmnt(loc, loose));
            // Appended at the end when there were no loose statements.
            members.add(implicitIndex < 0 ? members.size() : implicitIndex, implicit);
        }
    }

    private void addMethod(Method method) {
        members.add(method);
    }

    private Void addInner(Compilation inner) {
        members.add(inner);
        return null;
    }

    boolean declaresConstructor() {
        return declaresConstructor;
    }

    List<AstNode> getMembers() {
        // A copy, so callers cannot change the members.
        return ImmutableList.copyOf(members);
    }

    /**
     * The type's method table, built when first asked for (after the member-resolve stage): the
     * callable methods, a repeated signature reported at the later method, then the compiler-made
     * methods the unit declares no equivalent of.
     */
    MethodTable createMethodTable(Errors errors, List<MethodInfo> generated) {
        MethodTable table = new StandardMethodTable();
        for (AstNode member : members) {
            if (member instanceof Method && ((Method) member).isCallable()) {
                reportIfError(errors, member, table.addNoDuplicatesAllowed(((Method) member).getMethodInfo()));
            }
        }
        for (MethodInfo method : generated) {
            // The result is ignored, so a generated method that clashes reports nothing.
            table.addNoDuplicatesAllowed(method);
        }
        // Resolved only after every method has been added.
        return table.resolve();
    }

    /**
     * The type's field table, built when first asked for: fields and properties, a repeated name
     * (ignoring case) reported at the later member.
     */
    FieldTable createFieldTable(Errors errors, TypeInfo type, FieldTable table) {
        Set<String> names = new HashSet<>();
        for (AstNode member : members) {
            FieldInfo field = member instanceof Field ? ((Field) member).getFieldInfo()
                : member instanceof Property ? ((Property) member).getFieldInfo() : null;
            if (field == null) {
                continue;
            }
            // Names are compared lower-cased in the root locale, so "count" and "Count" clash in
            // any default locale. The later member is left out of the table.
            if (!names.add(field.getName().toLowerCase(Locale.ROOT))) {
                errors.markInvalid(member, I18nSupport.getLabel("field.already.exists", field.getName(), type.getApexName()));
            } else {
                // Errors from the table itself are reported at the member as well.
                reportIfError(errors, member, table.add(field));
            }
        }
        return table.resolve();
    }

    static void reportIfError(Errors errors, AstNode node, Result<?> result) {
        if (result.hasError()) {
            errors.markInvalid(node, result.getError());
        }
    }

    <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        for (AstNode member : members) {
            member.traverse(visitor, scope);
        }
    }

    /**
     * Validates the members in source order; a property's backing field code only once the
     * property type resolved, since its unknown type is already reported.
     */
    void validate(SymbolResolver symbols, ValidationScope scope) {
        for (AstNode member : members) {
            Property property = backingFields.get(member);
            // Members other than backing code always validate.
            if (property == null || property.getFieldInfo().getType().isResolved()) {
                member.validate(symbols, scope);
            }
        }
    }

    /**
     * Declares the fields and properties and writes the methods into the current class, with a
     * static initializer for the static field initializers and static blocks. Inner types and the
     * instance initializers are written apart.
     */
    void emit(Emitter emitter) {
        for (AstNode member : members) {
            // Skips inner types (emitInner), backing code and both initializer kinds; those go
            // through initializer(). The implicit method is written here as an ordinary method.
            if (!(member instanceof Compilation) && !backingFields.containsKey(member) && !isCodeBlock(member, STATIC_INITIALIZER)
                && !isCodeBlock(member, INSTANCE_INITIALIZER)) {
                member.emit(emitter);
            }
        }
        Emit statics = initializer(true);
        // Compared by identity with NOOP: with no static initializers no <clinit> is written.
        if (statics != Emit.NOOP) {
            emitter.startMethod(Opcodes.ACC_STATIC, STATIC_INITIALIZER, "()V", ImmutableList.of());
            statics.emit(emitter);
            emitter.emit(Locations.NONE, Opcodes.RETURN);
            emitter.endMethod();
        }
    }

    /**
     * The whole class file of a trigger or an anonymous block: the members, the implicit method
     * and a no-argument constructor that runs the instance initializers.
     */
    CompilationOutput emitUnit(Emitter emitter, TypeInfo type) {
        // The instance initializers are handed to startClass, and the constructor below replays
        // them from the emitter.
        emitter.startClass(type, access(type), initializer(false));
        emit(emitter);
        emitter.startMethod(Opcodes.ACC_PUBLIC, SignatureUtil.CONSTRUCTOR_NAME, "()V", ImmutableList.of());
        // The constructor has to call Object's constructor on "this" before anything else.
        emitter.emitVar(Locations.NONE, Opcodes.ALOAD, 0);
        emitter.emit(Locations.NONE, AsmMethod.builder().invokeSpecial().setDefiningTypeName("java/lang/Object")
            .setFunction(SignatureUtil.CONSTRUCTOR_NAME).setSignature(TypeInfos.VOID).build());
        // Field initializers and instance blocks run after the super constructor, in source order.
        emitter.getInstanceInitializer().emit(emitter);
        emitter.emit(Locations.NONE, Opcodes.RETURN);
        emitter.endMethod();
        // The outer class is finished before the inner types are written with the same emitter.
        byte[] bytes = emitter.endClass();
        return new CompilationOutput(type, bytes, emitInner(emitter));
    }

    /**
     * The field initializers and initializer blocks, static or of each instance, in source order.
     */
    Emit initializer(boolean isStatic) {
        List<Emit> parts = new ArrayList<>();
        for (AstNode member : members) {
            // Only fields whose static modifier matches the requested kind.
            if (member instanceof Field && isStatic(((Field) member).getFieldInfo()) == isStatic) {
                parts.add(((Field) member)::emitInitializer);
            } else if (backingFields.containsKey(member) && isStatic(backingFields.get(member).getFieldInfo()) == isStatic) {
                // Backing code runs as part of the initializer matching its property.
                parts.add(member::emit);
            } else if (isCodeBlock(member, isStatic ? STATIC_INITIALIZER : INSTANCE_INITIALIZER)) {
                // Only the block's body is replayed, not a method of its own.
                parts.add(((Method) member).getBody()::emit);
            }
        }
        // NOOP when empty, so callers can skip the method. Otherwise the parts run in source order
        // each time.
        return parts.isEmpty() ? Emit.NOOP : emitter -> parts.forEach(part -> part.emit(emitter));
    }

    /**
     * Emits the inner types, each after its outer one: their outputs and their own inner outputs,
     * by bytecode name.
     */
    Map<String, CompilationOutput> emitInner(Emitter emitter) {
        Map<String, CompilationOutput> outputs = new LinkedHashMap<>();
        for (AstNode member : members) {
            if (member instanceof Compilation) {
                member.emit(emitter);
                CompilationOutput output = ((Compilation) member).getOutput();
                // Nested outputs are flattened into one map by bytecode name. A repeated name
                // keeps the later output.
                outputs.put(output.getType().getBytecodeName(), output);
                outputs.putAll(output.getInnerOutputs());
            }
        }
        return outputs;
    }

    /** The class file access flags of a type: public, and abstract or an interface as declared. */
    static int access(TypeInfo type) {
        if (type.getUnitType() == UnitType.INTERFACE) {
            // Interfaces are always public and abstract in the class file.
            return Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT;
        }
        // Classes get ACC_SUPER, and ACC_ABSTRACT only when declared abstract.
        return Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | (type.getModifiers().has(ModifierTypeInfos.ABSTRACT) ? Opcodes.ACC_ABSTRACT : 0);
    }

    private static boolean isStatic(FieldInfo field) {
        return field.getModifiers().has(ModifierTypeInfos.STATIC);
    }

    private static boolean isCodeBlock(AstNode member, String name) {
        return member instanceof Method && ((Method) member).getMethodInfo().getName().equals(name);
    }

    /**
     * From the given start to the furthest end of a member or a method body.
     */
    Location span(Location start) {
        Location last = start;
        for (AstNode member : members) {
            // Methods count to the end of their body and inner classes to the end of theirs; other
            // members use their own location.
            Location end = member instanceof Method ? ((Method) member).getBodyLocation()
                : member instanceof UserClass ? ((UserClass) member).getBodyLoc() : member.getLoc();
            // Unreal locations are skipped. Start 0..10, a field ending at 40 and a method body
            // ending at 120 give 0..120.
            if (Locations.isReal(end) && end.getEndIndex() > last.getEndIndex()) {
                last = end;
            }
        }
        // An unreal start is returned as it is.
        return Locations.isReal(start) ? Locations.from(start, last) : start;
    }
}
