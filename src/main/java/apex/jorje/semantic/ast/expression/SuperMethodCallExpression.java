/*
 * Models a super(...) call inside a constructor. The constructor builds the argument nodes.
 * validate hands them, with the super type, to the constructor-call check shared with this(...)
 * and keeps the constructor it binds. emit loads the current instance and reuses the shared call
 * emission with the super type. Because emit reads the stored constructor, validate has to run
 * first.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;
import java.util.Optional;

/**
 * {@code super(...)}: a constructor calling a constructor of its super type.
 */
public class SuperMethodCallExpression extends Expression {

    private final Location loc;
    private final List<Expression> inputParameters;
    /**
     * Empty until validate runs. It stays empty after an error, and also when the super type's
     * implicit constructor without parameters is meant, which emit then calls.
     */
    private Optional<MethodInfo> method;

    public SuperMethodCallExpression(AstNode definingNode, Expr.SuperMethodCallExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.inputParameters = AstNodes.get().createExpressions(this, expr.inputParameters);
        this.method = Optional.empty();
    }

    public Optional<MethodInfo> getMethod() {
        return method;
    }

    public List<Expression> getInputParameters() {
        return inputParameters;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Unlike the query nodes, this node does not push itself onto the scope while its
        // arguments are visited.
        if (visitor.visit(this, scope)) {
            for (Expression parameter : inputParameters) {
                parameter.traverse(visitor, scope);
            }
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // superType() may be null; the shared check reports that case with the no-super-type label
        // rather than failing here.
        method = ThisMethodCallExpression.validateConstructorCall(this, "super",
                getDefiningType().parents().superType(), inputParameters, symbols, scope);
    }

    @Override
    public void emit(Emitter emitter) {
        // Local slot 0 holds the instance being built, which is the receiver of the super
        // constructor's invokespecial.
        emitter.emitVar(loc, Opcodes.ALOAD, 0);
        ThisMethodCallExpression.emitConstructorCall(loc, emitter, getDefiningType().parents().superType(), method,
                inputParameters);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
