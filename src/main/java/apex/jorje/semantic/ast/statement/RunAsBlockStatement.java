/*
 * Checks and emits a runAs block with its argument list and body. Validation accepts exactly one
 * argument, of a User SObject type or of one of the two version types. Emission relies on that and
 * reads only the first argument. It calls a setup method chosen by whether the argument is an
 * SObject and keeps the token the setup returns in a new local. It then registers a finally body
 * that hands the token to the matching cleanup, and emits the body inside the try. Because of that
 * finally, a return inside the body also runs the cleanup through the emitter's try/catch/finally
 * stack.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A {@code System.runAs(argument) { ... }} block, which runs its body as a User or at a
 * package Version.
 */
public class RunAsBlockStatement extends Statement {
    private final List<Expression> inputParameters;
    private final BlockStatement body;
    private final Location loc;

    public RunAsBlockStatement(AstNode definingNode, Stmnt.RunAsBlock stmnt) {
        super(definingNode);
        // Arguments are kept as a list, so a wrong count can be reported by validation instead of
        // failing here.
        this.inputParameters = AstNodes.get().createExpressions(this, stmnt.inputParameters);
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(stmnt.stmnt)).build();
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                inputParameters.forEach(parameter -> parameter.traverse(visitor, scope));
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
            inputParameters.forEach(parameter -> parameter.validate(symbols, scope));
            body.validate(symbols, scope);
            // The argument count and type are checked only when nothing is already invalid, which
            // avoids a second error.
            if (scope.getErrors().isInvalid(inputParameters) || scope.getErrors().isInvalid(body)) {
                scope.getErrors().markInvalid(this);
            } else if (inputParameters.size() != 1 || !isRunAsType(inputParameters.get(0).getType())) {
                // Example: runAs(u, v) has two arguments, so the message lists both their types
                // joined by a comma and a space.
                String types = inputParameters.stream()
                        .map(parameter -> String.valueOf(parameter.getType()))
                        .collect(Collectors.joining(", "));
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("runas.invalid.argument", types));
            }
        } finally {
            scope.pop(this);
        }
    }

    private static boolean isRunAsType(TypeInfo type) {
        // A User record is matched by an SObject basic type with the name User, ignoring case; the
        // other two cases are the system and package version types.
        return type.getBasicType() == BasicType.SOBJECT && "User".equalsIgnoreCase(type.getApexName())
                || TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.SYSTEM_VERSION)
                || TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.PACKAGE_VERSION);
    }

    @Override
    public void emit(Emitter emitter) {
        // The setup's token is handed to the cleanup, which a finally runs on every way out.
        Expression argument = inputParameters.get(0);
        // After validation an SObject argument can only be a User, and anything else is one of the
        // version types.
        boolean isUser = argument.getType().getBasicType() == BasicType.SOBJECT;
        argument.emit(emitter);
        // The setup call leaves a token on the stack, and the next instructions store it.
        emitter.emit(loc, isUser ? SystemEmitMethods.RUN_AS_USER_SETUP : SystemEmitMethods.RUN_AS_VERSION_SETUP);
        // A new local holds the token so the cleanup can reload it from any exit path.
        int token = emitter.getMethodStack().peek().getLocalVariables().add();
        emitter.emitVar(loc, Opcodes.ASTORE, token);
        Emitter.TryCatchFinallyStack tries = emitter.getTryCatchFinallyStack();
        // The cleanup captures the token slot and the User flag, so it calls the cleanup that
        // matches the setup.
        tries.push(cleanup -> {
            cleanup.emitVar(loc, Opcodes.ALOAD, token);
            cleanup.emit(loc, isUser ? SystemEmitMethods.RUN_AS_USER_CLEANUP : SystemEmitMethods.RUN_AS_VERSION_CLEANUP);
        });
        // The body is emitted between startTryBlock and endBlock, so the registered cleanup covers
        // it.
        tries.startTryBlock();
        body.emitNonEmpty(emitter);
        tries.endBlock();
        tries.pop(Emit.NOOP);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // The runAs wrapper adds no exits of its own: reachability and jumps are those of the
        // body.
        return body.canCompleteNormally();
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        return body.hasJump(jumpType);
    }
}
