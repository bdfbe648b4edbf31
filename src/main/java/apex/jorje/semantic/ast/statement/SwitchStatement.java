/*
 * Checks and emits a switch on a value. The WhenFactory turns each parsed when block into a When.
 * Type clauses wrap a TypeWhenBlock, value clauses carry case nodes with parallel string keys, and
 * the else carries only a body. Validation records switchType only when the switched expression is
 * valid and switchable. Per-case type and duplicate checks run only when switchType is set, and
 * emission converts case values to it. One set of keys spans all clauses, so duplicates are caught
 * across clauses. Emission keeps the value in a local and tests the clauses in source order.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * {@code switch on expression}, with type when clauses ({@link TypeWhenBlock}), value when
 * clauses whose cases are literals or enum value names ({@link WhenCases.IdentifierCase}), and a
 * {@code when else}. The value clauses and the else are not nodes of their own: the switch walks
 * their cases and bodies itself.
 */
public class SwitchStatement extends Statement {
    /**
     * Types allowed by basic type; enums are let through separately by unit type in isSwitchable.
     */
    private static final Set<BasicType> SWITCHABLE = ImmutableSet.of(
            BasicType.INTEGER, BasicType.LONG, BasicType.STRING, BasicType.ID, BasicType.SOBJECT);

    private final Expression expression;
    private final List<When> whens;
    private final Location loc;
    private TypeInfo switchType;

    public SwitchStatement(AstNode definingNode, Stmnt.SwitchStmnt stmnt) {
        super(definingNode);
        this.expression = AstNodes.get().create(this, stmnt.expr);
        // WhenFactory is an inner class, so each case and body it builds has this switch as its
        // defining node.
        this.whens = stmnt.whenBlocks.stream()
                .map(whenBlock -> whenBlock.match(new WhenFactory()))
                .collect(ImmutableList.toImmutableList());
        this.loc = stmnt.loc;
    }

    /**
     * The type switched on, once validated; null before, or when the expression is invalid or of
     * a type that can't be switched on.
     */
    TypeInfo getSwitchType() {
        return switchType;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
            for (When when : whens) {
                // Each clause's cases are visited before its body, clause by clause in source
                // order.
                when.cases.forEach(whenCase -> whenCase.traverse(visitor, scope));
                when.body.traverse(visitor, scope);
            }
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        expression.validate(symbols, scope);
        // There are three outcomes: an invalid expression, a valid expression of a type that can't
        // be switched on, or a recorded switchType.
        if (scope.getErrors().isInvalid(expression)) {
            scope.getErrors().markInvalid(this);
        } else if (!isSwitchable(expression.getType())) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("switch.invalid.type", expression.getType()));
        } else {
            switchType = expression.getType();
        }
        // Shared by all clauses: in when 1 {...} when 1 {...} the second add returns false and is
        // reported as a duplicate.
        Set<String> seen = new HashSet<>();
        for (When when : whens) {
            for (int i = 0; i < when.cases.size(); i++) {
                AstNode whenCase = when.cases.get(i);
                whenCase.validate(symbols, scope);
                // Cases are still validated when switchType is null, but they are not compared
                // against it or checked for duplicates.
                if (switchType != null) {
                    checkCase(whenCase, when.keys.get(i), seen, scope);
                }
            }
            when.body.validate(symbols, scope);
            // An invalid case or body in any clause marks the whole switch invalid.
            if (scope.getErrors().isInvalid(when.cases) || scope.getErrors().isInvalid(when.body)) {
                scope.getErrors().markInvalid(this);
            }
        }
    }

    private static boolean isSwitchable(TypeInfo type) {
        return SWITCHABLE.contains(type.getBasicType()) || type.getUnitType() == UnitType.ENUM;
    }

    /**
     * A literal must fit the switch type (null always does), and no value may appear twice.
     */
    private void checkCase(AstNode whenCase, String key, Set<String> seen, ValidationScope scope) {
        // A case that is already invalid gets no further error.
        if (scope.getErrors().isInvalid(whenCase)) {
            return;
        }
        // Only expression cases have their type checked; other case nodes go straight to the
        // duplicate check.
        if (whenCase instanceof Expression) {
            TypeInfo type = ((Expression) whenCase).getType();
            // A null literal is accepted whatever the switch type.
            if (!TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.NULL)
                    && !Distance.get().canAssign(getDefiningType(), type, switchType)) {
                markInvalid(scope, whenCase, I18nSupport.getLabel("switch.when.type.mismatch", type, switchType));
                // Returning here keeps a mismatched case out of seen, so a later copy of it is not
                // also reported as a duplicate.
                return;
            }
        }
        // Enum name keys are lower-cased, so when RED and when red collide; literal keys are the
        // printed expression text.
        if (!seen.add(key)) {
            markInvalid(scope, whenCase, I18nSupport.getLabel("switch.when.duplicate", key));
        }
    }

    private void markInvalid(ValidationScope scope, AstNode whenCase, String message) {
        // The switch is marked invalid, and the message is recorded at the case's own location.
        scope.getErrors().markInvalid(this);
        scope.getErrors().markInvalid(new SemanticException(whenCase.getLoc(), message));
    }

    @Override
    public void emit(Emitter emitter) {
        // The value is evaluated once and stored, then reloaded for each test.
        expression.emit(emitter);
        int value = emitter.getMethodStack().peek().getLocalVariables().add();
        emitter.emitVar(loc, Opcodes.ASTORE, value);
        Label end = new Label();
        // The clauses are tested in order; the first that matches runs and the switch ends.
        for (When when : whens) {
            Label next = new Label();
            // A type clause calls INSTANCE_OF with the erased bytecode name and unboxes the
            // result. A false result jumps to the next clause; on a match the value is reloaded so
            // it is on the stack when the body starts.
            if (when.body instanceof TypeWhenBlock) {
                emitter.emitVar(loc, Opcodes.ALOAD, value);
                emitter.push(loc, TypeEraser.eraseBytecodeName(((TypeWhenBlock) when.body).getType()));
                emitter.emit(loc, SystemEmitMethods.INSTANCE_OF);
                emitter.unbox(TypeInfos.BOOLEAN);
                emitter.emitJump(loc, Opcodes.IFEQ, next);
                emitter.emitVar(loc, Opcodes.ALOAD, value);
            } else if (!when.isElse) {
                Label match = new Label();
                for (AstNode whenCase : when.cases) {
                    emitter.emitVar(loc, Opcodes.ALOAD, value);
                    emitCase(emitter, whenCase);
                    emitter.emit(loc, SystemEmitMethods.EQUALS_METHOD);
                    emitter.unbox(TypeInfos.BOOLEAN);
                    emitter.emitJump(loc, Opcodes.IFNE, match);
                }
                emitter.emitJump(loc, Opcodes.GOTO, next);
                emitter.emit(match);
            }
            when.body.emit(emitter);
            // Jumping to end after every body keeps one clause from falling into the next clause's
            // test.
            emitter.emitJump(loc, Opcodes.GOTO, end);
            emitter.emit(next);
        }
        emitter.emit(end);
    }

    /** Pushes a case value as the switch type; an enum value is its constant. */
    private void emitCase(Emitter emitter, AstNode whenCase) {
        whenCase.emit(emitter);
        if (whenCase instanceof Expression) {
            TypeInfo type = ((Expression) whenCase).getType();
            // A null case is pushed as it is, and any other case is converted to switchType before
            // EQUALS_METHOD compares it.
            if (!TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.NULL)) {
                TypeConversion.emit(whenCase.getLoc(), emitter, type, switchType);
            }
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * Like an if/else chain: without a when else the switch may match nothing and fall through;
     * with one, it ends abruptly only when every clause does.
     */
    @Override
    public boolean canCompleteNormally() {
        // Example: when 1 {return;} when else {return;} has an else and no body that completes, so
        // the result is false.
        return whens.stream().noneMatch(when -> when.isElse)
                || whens.stream().anyMatch(when -> when.body.canCompleteNormally());
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        // A break in any clause body leaves the loop around the switch.
        return whens.stream().anyMatch(when -> when.body.hasJump(jumpType));
    }

    /**
     * One when clause: its cases in source order (none for type and else clauses), with the key
     * each is compared by for duplicates, and its body.
     */
    private static final class When {
        private final List<AstNode> cases;
        /**
         * keys.get(i) is the duplicate key for cases.get(i); the two lists always have the same
         * length.
         */
        private final List<String> keys;
        private final Statement body;
        /**
         * Set only for when else; emit uses it to skip tests, and canCompleteNormally uses it to
         * decide fall-through.
         */
        private final boolean isElse;

        private When(List<AstNode> cases, List<String> keys, Statement body, boolean isElse) {
            this.cases = cases;
            this.keys = keys;
            this.body = body;
            this.isElse = isElse;
        }
    }

    private final class WhenFactory implements WhenBlock.MatchBlock<When> {
        @Override
        public When _case(WhenBlock.TypeWhen x) {
            // A type clause has no cases or keys; its TypeWhenBlock is both its test and its body.
            return new When(ImmutableList.of(), ImmutableList.of(), new TypeWhenBlock(SwitchStatement.this, x), false);
        }

        @Override
        public When _case(WhenBlock.ValueWhen x) {
            ImmutableList.Builder<AstNode> cases = ImmutableList.builder();
            ImmutableList.Builder<String> keys = ImmutableList.builder();
            for (WhenCase whenCase : x.whenCases) {
                // Each name in an enum case becomes its own case node. Its key is lower-cased with
                // Locale.ROOT, so the comparison ignores case and doesn't depend on the default
                // locale.
                if (whenCase instanceof WhenCase.EnumCase) {
                    for (Identifier identifier : ((WhenCase.EnumCase) whenCase).identifiers) {
                        cases.add(new WhenCases.IdentifierCase(SwitchStatement.this, identifier));
                        keys.add(identifier.getValue().toLowerCase(Locale.ROOT));
                    }
                } else {
                    WhenCase.LiteralCase literal = (WhenCase.LiteralCase) whenCase;
                    cases.add(AstNodes.get().create(SwitchStatement.this, literal.expr));
                    // The literal's key is its printed source form, without any lower-casing.
                    keys.add(PrinterUtil.get().getFactory().exprPrinter().print(literal.expr, PrintContexts.standard()));
                }
            }
            return new When(cases.build(), keys.build(), block(x.stmnt), false);
        }

        @Override
        public When _case(WhenBlock.ElseWhen x) {
            return new When(ImmutableList.of(), ImmutableList.of(), block(x.stmnt), true);
        }

        private BlockStatement block(Stmnt stmnt) {
            // A null parsed statement gives an empty body owned by this switch.
            return BlockStatement.builder()
                    .setDefiningNode(SwitchStatement.this)
                    .setStmnt(Optional.ofNullable(stmnt))
                    .build();
        }
    }
}
