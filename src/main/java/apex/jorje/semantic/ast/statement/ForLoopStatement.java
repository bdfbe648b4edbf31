/*
 * Represents a C-style for loop and compiles it to a labelled back jump. The constructor sorts the
 * parsed parts into child nodes: declarations or expressions to start with, a condition, an update
 * and the body. It also records whether the loop can end only by a break. Validation checks every
 * part and marks the loop invalid if any part fails. Emission lays out the start code once, then
 * the test, the body, the update and the jump back, with a loop context pushed on the emitter's
 * loop stack while the body is emitted.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.ForControl;
import apex.jorje.data.ast.ForInit;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.condition.StandardCondition;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.context.LoopStack;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Optional;

/**
 * A C-style for loop: declarations or expressions to start with, an optional condition, an
 * optional update and the body. Its own scope holds the declared loop variables.
 */
public class ForLoopStatement extends Statement {
    private final Optional<VariableDeclarationStatements> initDeclarations;
    private final List<Expression> initExpressions;
    private final Optional<StandardCondition> condition;
    private final Optional<Expression> control;
    private final BlockStatement body;
    private final boolean runsForever;
    private final Location loc;

    public ForLoopStatement(AstNode definingNode, Stmnt.ForLoop loop, ForControl.CStyleForControl forControl) {
        super(definingNode);
        ForInit init = forControl.init.orElse(null);
        // At most one of initDeclarations and initExpressions is filled, depending on the kind of
        // start clause. With no start clause, both stay empty.
        this.initDeclarations = init instanceof ForInit.DeclInit
                ? Optional.of(new VariableDeclarationStatements(this,
                        new Stmnt.VariableDeclStmnt(((ForInit.DeclInit) init).variableDecls)))
                : Optional.empty();
        this.initExpressions = init instanceof ForInit.ExprInit
                ? topLevel(AstNodes.get().createExpressions(this, ((ForInit.ExprInit) init).exprs))
                : ImmutableList.of();
        this.condition = forControl.condition.map(expr -> new StandardCondition(this, expr));
        this.control = forControl.control.map(expr -> topLevel(AstNodes.get().create(this, expr)));
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(loop.stmnt).build();
        // A missing condition counts as running forever, the same as the constant true. For
        // example, for (;;) gives true, while for (i = 0; i < n; i++) gives false.
        this.runsForever = forControl.condition.map(Statement::isConstantTrue).orElse(true);
        this.loc = loop.loc;
    }

    /**
     * Marks the start and update expressions top level, so any values they leave are dropped. The
     * list is changed in place and returned for use in the constructor.
     */
    private static List<Expression> topLevel(List<Expression> expressions) {
        expressions.forEach(Expression::setTopLevel);
        return expressions;
    }

    private static Expression topLevel(Expression expression) {
        expression.setTopLevel();
        return expression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                initDeclarations.ifPresent(declarations -> declarations.traverse(visitor, scope));
                initExpressions.forEach(expression -> expression.traverse(visitor, scope));
                condition.ifPresent(value -> value.traverse(visitor, scope));
                control.ifPresent(value -> value.traverse(visitor, scope));
                body.traverse(visitor, scope);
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
            initDeclarations.ifPresent(declarations -> declarations.validate(symbols, scope));
            initExpressions.forEach(expression -> expression.validate(symbols, scope));
            condition.ifPresent(value -> value.validate(symbols, scope));
            control.ifPresent(value -> value.validate(symbols, scope));
            body.validate(symbols, scope);
            // Every part is validated before this check, even after an earlier part fails, so the
            // errors of all parts are reported.
            if (initDeclarations.isPresent() && scope.getErrors().isInvalid(initDeclarations.get())
                    || scope.getErrors().isInvalid(initExpressions)
                    || condition.isPresent() && scope.getErrors().isInvalid(condition.get())
                    || control.isPresent() && scope.getErrors().isInvalid(control.get())
                    || scope.getErrors().isInvalid(body)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The start code is emitted before the start label, so it runs once rather than on every
        // pass.
        initDeclarations.ifPresent(declarations -> declarations.emit(emitter));
        initExpressions.forEach(expression -> expression.emit(emitter));
        LoopStack.LoopContext loop = new LoopStack.LoopContext(emitter, body.getLoc(), loc);
        loop.emitIterationCounter();
        loop.setTryStackSize();
        emitter.getLoopStack().push(loop);
        Label start = new Label();
        emitter.emit(start);
        // Without a condition, or with the constant true, only a break leaves the loop.
        Optional<Label> exit = runsForever ? Optional.empty() : condition.map(value -> value.getFalseLabel(emitter));
        loop.emitIterationCounterIncrement();
        body.emit(emitter);
        // continue runs the update before the next test.
        loop.emitContinueLabel();
        control.ifPresent(value -> value.emit(emitter));
        emitter.emitJump(loc, Opcodes.GOTO, start);
        // The exit label is placed after the back jump, so a false test lands just past the loop.
        exit.ifPresent(emitter::emit);
        // The loop context stays on the stack through the body, the update and the exit label. It
        // is popped before the iteration counter is zeroed.
        emitter.getLoopStack().pop();
        loop.emitZeroIterationCounter();
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * Without a condition, or with the constant true, only a break ends the loop.
     */
    @Override
    public boolean canCompleteNormally() {
        // A for (;;) loop with no break in its body returns false. Any loop with a real condition
        // returns true, whatever its body does.
        return !runsForever || body.hasJump(BreakStatement.class);
    }
}
