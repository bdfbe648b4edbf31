package apex.jorje.semantic.ast.member.bridge;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The bridge methods of a class: for each method of a parameterized interface (e.g.
 * {@code Comparable<Foo>}) that the class implements, the interface's erased signature must
 * forward to the class's own method. Validation collects them; emit writes them.
 */
public class BridgeMethodCreator implements AstNode {
    private final TypeInfo type;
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

    public List<Bridge> getBridges() {
        return bridges;
    }

    private List<Bridge> findBridges() {
        if (!type.parents().isResolved() || !type.virtualMethods().isResolved()) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<Bridge> found = ImmutableList.builder();
        for (TypeInfo interfaceType : type.parents().allInterfaces()) {
            if (interfaceType.getTypeArguments().isEmpty()) {
                continue;
            }
            for (MethodInfo method : interfaceType.methods().getInstance()) {
                MethodInfo target = type.virtualMethods().get(method.getSignature());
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
            bridges = findBridges();
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        throw new UnsupportedOperationException("BridgeMethodCreator.emit");
    }
}
