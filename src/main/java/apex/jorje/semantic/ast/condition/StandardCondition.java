/*
 * Wraps a single expression as the test of a branch. Validation requires the expression to be
 * valid and of a type equivalent to Boolean. Code generation either just evaluates the expression
 * or evaluates it and jumps when it is false. The expression node is created with this condition
 * as its owner. Traversal and validation push the condition onto the scope around the expression's
 * own work.
 */
package apex.jorje.semantic.ast.condition;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

/**
 * A condition made of one expression, which must be a Boolean.
 */
public class StandardCondition implements Condition {

    private final TypeInfo definingType;
    private final Expression expression;

    public StandardCondition(AstNode owner, Expr expr) {
        this.definingType = owner.getDefiningType();
        this.expression = AstNodes.get().create(this, expr);
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                expression.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            expression.validate(symbols, scope);
            // If the expression already failed, the condition is marked invalid with no message of
            // its own, so the type check is skipped and no second error is added for one fault.
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
            } else if (!TypeInfoEquivalence.isEquivalent(expression.getType(), TypeInfos.BOOLEAN)) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("invalid.condition.type", expression.getType()));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public Label getFalseLabel(Emitter emitter) {
        Label falseLabel = new Label();
        expression.emit(emitter);
        // The expression leaves a boxed Boolean on the stack. Unboxing turns it into a primitive 0
        // or 1 for IFEQ. A value of 0 (false) jumps to falseLabel, and 1 falls through to the true
        // path.
        emitter.unbox(TypeInfos.BOOLEAN);
        emitter.emitJump(getLoc(), Opcodes.IFEQ, falseLabel);
        return falseLabel;
    }

    @Override
    public void emit(Emitter emitter) {
        // Leaves the boxed value on the stack and emits no branch.
        expression.emit(emitter);
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public Location getLoc() {
        // The jump in getFalseLabel takes this location, so its line number is the expression's.
        return expression.getLoc();
    }
}
