/*
 * Supplies the constructors an exception type gets without declaring them, and writes their
 * bytecode. getConstructors builds the four constructor infos only after the type's parents are
 * resolved, then caches them. emit writes only the constructors that the type's method table maps
 * to these same instances. Each body loads this and every argument and calls the super type's
 * constructor with the same parameters. traverse visits the node with no children, and validate
 * only pushes and pops it.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Opcodes;

import java.util.List;

/**
 * The constructors every exception class gets: {@code ()}, {@code (String message)},
 * {@code (Exception cause)} and {@code (String message, Exception cause)}, unless the class
 * declares one with the same signature. The other exception methods are inherited.
 */
public class UserExceptionMethods implements AstNode {
    private final TypeInfo type;
    /**
     * Null until the parents resolve, then set once. Later calls return the same MethodInfo
     * instances, which the identity test in emit compares against.
     */
    private List<MethodInfo> constructors;

    UserExceptionMethods(AstNode owner) {
        this.type = owner.getDefiningType();
    }

    /**
     * The constructors, once the parents are resolved; none if the class isn't an exception.
     */
    public List<MethodInfo> getConstructors() {
        // Before the parents resolve, whether the type is an exception can't be decided. So
        // nothing is cached, an empty list is returned, and a later call tries again. A
        // non-exception type caches an empty list.
        if (constructors == null && type.parents().isResolved()) {
            constructors = ExceptionTypeInfoUtil.isException(type) ? createConstructors() : ImmutableList.of();
        }
        return constructors == null ? ImmutableList.of() : constructors;
    }

    private List<MethodInfo> createConstructors() {
        ImmutableList.Builder<MethodInfo> created = ImmutableList.builder();
        // In order: no parameters, message, cause, then message and cause. Each is marked
        // compiler-generated and global and is defined on this type.
        for (TypeInfo[] parameters : ImmutableList.of(new TypeInfo[0], new TypeInfo[] {TypeInfos.STRING},
            new TypeInfo[] {TypeInfos.EXCEPTION}, new TypeInfo[] {TypeInfos.STRING, TypeInfos.EXCEPTION})) {
            created.add(StandardMethodInfo.builder()
                .setGenerated(Generated.COMPILER_GENERATED)
                .setDefiningType(type)
                .setModifiers(ModifierGroups.ONLY_GLOBAL)
                .setNamedParameterTypes(parameters)
                .setConstructor()
                .build());
        }
        return created.build();
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        scope.pop(this);
    }

    /** Writes the constructors, each one the class doesn't declare itself. */
    @Override
    public void emit(Emitter emitter) {
        for (MethodInfo constructor : getConstructors()) {
            // When the class declares a constructor with this signature, the table holds that
            // instance rather than the generated one. Identity, not equality, decides. For
            // example, a declared (String) constructor means the generated (String) one is
            // skipped.
            if (type.methods().get(constructor.getSignature()) != constructor) {
                continue;
            }
            AsmMethod method = constructor.getAsmMethod();
            emitter.startMethod(Opcodes.ACC_PUBLIC, method.function, method.getDescriptor(), ImmutableList.of());
            // Slot 0 holds this, then each parameter takes one slot, so the loop loads parameter
            // count + 1 slots. For (String, Exception) it loads slots 0, 1 and 2.
            for (int slot = 0; slot <= constructor.getParameters().size(); slot++) {
                emitter.emitVar(Locations.NONE, Opcodes.ALOAD, slot);
            }
            // Keeps the same signature but sets the owner to the super type and calls it with
            // invokespecial, passing on every loaded argument.
            emitter.emit(Locations.NONE, constructor.getAsmMethodBuilder()
                .setDefiningTypeAsBytecodeName(type.parents().superType())
                .invokeSpecial()
                .build());
            emitter.emit(Locations.NONE, Opcodes.RETURN);
            emitter.endMethod();
        }
    }
}
