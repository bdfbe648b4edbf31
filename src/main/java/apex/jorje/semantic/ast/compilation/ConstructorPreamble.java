/*
 * Builds and checks the implicit start of the constructor it wraps, with
 * hasExplicitConstructorCall deciding both paths. When the body begins with this(...) or
 * super(...), validate checks nothing and emit writes nothing. Otherwise validate makes sure the
 * super type can be built without arguments. Emit then loads the receiver, calls the super type's
 * no-argument constructor (Object's when there is no super type) and runs the emitter's instance
 * initializer. The node has no children, so traverse visits only itself.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

import java.util.List;

/**
 * The implicit start of a constructor: the call of the super type's no-argument constructor when
 * the body doesn't begin with {@code this(...)} or {@code super(...)}, then the instance field
 * initializers and initializer blocks.
 */
public class ConstructorPreamble implements AstNode {
    /**
     * The constructor this node belongs to; its body, location and defining type supply every
     * answer the node gives.
     */
    private final Method constructor;

    public ConstructorPreamble(Method constructor) {
        this.constructor = constructor;
    }

    /**
     * Whether the constructor body begins with an explicit {@code this(...)} or {@code super(...)}.
     */
    public boolean hasExplicitConstructorCall() {
        // A constructor with no body has no first statement, so it counts as having no explicit
        // call.
        if (constructor.getBody() == null) {
            return false;
        }
        List<Statement> statements = constructor.getBody().getStatements();
        // Only the first statement is looked at, and only an expression statement can hold the
        // this(...) or super(...) call.
        if (statements.isEmpty() || !(statements.get(0) instanceof ExpressionStatement)) {
            return false;
        }
        Expression expression = ((ExpressionStatement) statements.get(0)).getExpression();
        return expression instanceof ThisMethodCallExpression || expression instanceof SuperMethodCallExpression;
    }

    @Override
    public TypeInfo getDefiningType() {
        return constructor.getDefiningType();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Pushing here and popping in finally keeps the scope stack balanced even if the visitor
        // throws.
        scope.push(this);
        try {
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Without an explicit call, a super type that declares constructors must have one that takes
     * no arguments.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            TypeInfo type = getDefiningType();
            // The check is skipped when the call is explicit, when the parents aren't resolved yet
            // (so the super type is unknown), or when there is no super type.
            if (hasExplicitConstructorCall() || !type.parents().isResolved() || type.parents().superType() == null) {
                return;
            }
            TypeInfo superType = type.parents().superType();
            boolean hasConstructors = false;
            // The loop returns at the first no-argument constructor. If the super type declares no
            // constructors, hasConstructors stays false and nothing is reported. For example, a
            // super type with only Base(Integer) sets hasConstructors to true and the error is
            // raised.
            for (MethodInfo method : superType.methods().all()) {
                if (method.isConstructor()) {
                    if (method.getParameters().isEmpty()) {
                        return;
                    }
                    hasConstructors = true;
                }
            }
            if (hasConstructors) {
                // The error is put on the constructor node, not on this preamble.
                scope.getErrors().markInvalid(constructor, I18nSupport.getLabel("constructor.implicit.super.missing",
                    superType.getApexName()));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // With an explicit call, the body's own first statement makes that call, and the instance
        // initializer is not emitted here either.
        if (hasExplicitConstructorCall()) {
            return;
        }
        TypeInfo superType = getDefiningType().parents().superType();
        // Local 0 is the receiver, and invokespecial calls the super type's void constructor with
        // no arguments.
        emitter.emitVar(constructor.getLoc(), Opcodes.ALOAD, 0);
        emitter.emit(constructor.getLoc(), AsmMethod.builder()
            .invokeSpecial()
            .setDefiningTypeName(superType == null ? "java/lang/Object" : TypeEraser.eraseBytecodeName(superType))
            .setFunction(SignatureUtil.CONSTRUCTOR_NAME)
            .setSignature(TypeInfos.VOID)
            .build());
        // Field initializers and initializer blocks run only after the super constructor has
        // returned.
        emitter.getInstanceInitializer().emit(emitter);
    }
}
