/*
 * Checks and emits a return, with or without a value. Validation validates the optional
 * expression, then compares it against the enclosing method's return type and keeps that type for
 * emission. Emission pushes the value and converts it to the kept type. Before returning, it runs
 * the pending finally bodies from the emitter's try/catch/finally stack. A return never completes
 * normally, which is what reachability checks in blocks and chains rely on.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

import java.util.Optional;

/**
 * A return, with or without a value, checked against the return type of the enclosing method.
 */
public class ReturnStatement extends Statement {
    private final Optional<Expression> expression;
    private final Location loc;
    /**
     * Set in validate only when the expression is valid and a method encloses the return. It stays
     * null otherwise, and emit then skips the conversion.
     */
    private TypeInfo returnType;

    public ReturnStatement(AstNode definingNode, Stmnt.ReturnStmnt stmnt) {
        super(definingNode);
        // Each parsed expression becomes a node whose defining node is this return.
        this.expression = stmnt.expr.map(expr -> AstNodes.get().create(this, expr));
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                expression.ifPresent(value -> value.traverse(visitor, scope));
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
            expression.ifPresent(value -> value.validate(symbols, scope));
            // The early return skips the type checks, so a broken expression is not also reported
            // as a type mismatch.
            if (expression.isPresent() && scope.getErrors().isInvalid(expression.get())) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // Outside a method (a trigger or anonymous body) there is no return type to check.
            Method method = scope.getCurrentMethod();
            if (method == null) {
                return;
            }
            // Recorded before the checks below, so it is kept even when one of them fails.
            returnType = method.getMethodInfo().getReturnType();
            boolean isVoid = TypeInfoEquivalence.isEquivalent(returnType, TypeInfos.VOID);
            // Three errors are possible: a value in a void method, no value in a non-void method,
            // or a value that Distance says can't be assigned to the return type. A bare return in
            // a void method passes.
            if (isVoid && expression.isPresent()) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("return.value.in.void.method"));
            } else if (!isVoid && !expression.isPresent()) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("return.missing.value", returnType));
            } else if (!isVoid
                    && !Distance.get().canAssign(getDefiningType(), expression.get().getType(), returnType)) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("return.type.mismatch", expression.get().getType(), returnType));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        Emitter.TryCatchFinallyStack tries = emitter.getTryCatchFinallyStack();
        if (!expression.isPresent()) {
            // The finally bodies are emitted before RETURN, so they run on this exit path too.
            tries.emitFinallyBlocks(0);
            emitter.emit(loc, Opcodes.RETURN);
            return;
        }
        expression.get().emit(emitter);
        // Null here means validation found no enclosing method, so the value is returned as it is.
        if (returnType != null) {
            TypeConversion.emit(loc, emitter, expression.get().getType(), returnType);
        }
        // The value waits in a local while the pending finally bodies run on an empty stack.
        if (tries.size() > 0) {
            // A fresh local slot from the current method frame holds the value, so the finally
            // code can't overwrite it.
            int slot = emitter.getMethodStack().peek().getLocalVariables().add();
            emitter.emitVar(loc, Opcodes.ASTORE, slot);
            tries.emitFinallyBlocks(0);
            emitter.emitVar(loc, Opcodes.ALOAD, slot);
        }
        // Every value-returning path ends with ARETURN, so the value is returned as an object
        // reference.
        emitter.emit(loc, Opcodes.ARETURN);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        return false;
    }
}
