/*
 * Writes the bridge methods of one class in two steps that must run in order. validate computes
 * the list of bridges from the class's resolved parents and virtual methods, and emit writes a
 * forwarding method for each bridge. That list is the only state carried between the two steps and
 * starts empty, so emit writes nothing if validate has not run. A bridge pairs a method of an
 * interface that has type arguments with the class's virtual method of the same signature,
 * provided the class itself defines that method.
 */
package apex.jorje.semantic.ast.member.bridge;

import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Opcodes;

import java.util.List;

/**
 * The bridge methods of a class: for each method of a parameterized interface (e.g.
 * {@code Comparable<Foo>}) that the class implements, the interface's erased signature must
 * forward to the class's own method. Validation collects them; emit writes them.
 */
public class BridgeMethodCreator implements AstNode {
    private final TypeInfo type;
    /**
     * Empty until validate replaces it with the list found by findBridges.
     */
    private List<Bridge> bridges = ImmutableList.of();

    public BridgeMethodCreator(AstNode owner) {
        this.type = owner.getDefiningType();
    }

    /**
     * An interface method and the class method it forwards to.
     */
    public static final class Bridge {
        private final MethodInfo interfaceMethod;
        private final MethodInfo target;

        Bridge(MethodInfo interfaceMethod, MethodInfo target) {
            this.interfaceMethod = interfaceMethod;
            this.target = target;
        }

        public MethodInfo getInterfaceMethod() {
            return interfaceMethod;
        }

        public MethodInfo getTarget() {
            return target;
        }
    }

    private List<Bridge> findBridges() {
        // With parents or virtual methods still unresolved, no bridges are found and no error is
        // reported.
        if (!type.parents().isResolved() || !type.virtualMethods().isResolved()) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<Bridge> found = ImmutableList.builder();
        for (TypeInfo interfaceType : type.parents().allInterfaces()) {
            // Interfaces without type arguments are skipped.
            if (interfaceType.getTypeArguments().isEmpty()) {
                continue;
            }
            for (MethodInfo method : interfaceType.methods().getInstance()) {
                // Looked up by the interface method's signature; null when the class has no
                // matching virtual method.
                MethodInfo target = type.virtualMethods().get(method.getSignature());
                // A match defined by a superclass rather than by this class itself is skipped.
                if (target != null && TypeInfoEquivalence.isEquivalent(target.getDefiningType(), type)) {
                    found.add(new Bridge(method, target));
                }
            }
        }
        return found.build();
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
        try {
            // Recomputed on every validate, replacing any earlier list.
            bridges = findBridges();
        } finally {
            scope.pop(this);
        }
    }

    @Override
    /**
     * Each bridge whose erased descriptor differs from its target's: loads the arguments, casts
     * each to the target's parameter type, calls the target and returns its result.
     */
    public void emit(Emitter emitter) {
        for (Bridge bridge : bridges) {
            AsmMethod from = bridge.getInterfaceMethod().getAsmMethod();
            AsmMethod to = bridge.getTarget().getAsmMethod();
            // When both descriptors are equal, no bridge method is written.
            if (from.getDescriptor().equals(to.getDescriptor())) {
                continue;
            }
            // The method takes the interface method's name and descriptor and is flagged public,
            // synthetic and bridge.
            emitter.startMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE, from.function,
                from.getDescriptor(), ImmutableList.of());
            // Local slot 0 holds the receiver, which is loaded first as the target of the call.
            emitter.emitVar(Locations.NONE, Opcodes.ALOAD, 0);
            List<TypeInfo> parameters = to.signature.getParameterTypes();
            for (int i = 0; i < parameters.size(); i++) {
                // Argument i sits in slot i + 1 because slot 0 holds the receiver, and each one is
                // loaded as a reference and cast to the target's parameter type; for a target with
                // two parameters, slots 1 and 2 are loaded and cast in turn.
                emitter.emitVar(Locations.NONE, Opcodes.ALOAD, i + 1);
                emitter.emitType(Locations.NONE, Opcodes.CHECKCAST, parameters.get(i));
            }
            emitter.emit(Locations.NONE, to);
            emitter.emit(Locations.NONE,
                to.signature.getReturnType().getBasicType() == BasicType.VOID ? Opcodes.RETURN : Opcodes.ARETURN);
            emitter.endMethod();
        }
    }
}
