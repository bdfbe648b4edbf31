/*
 * Types and compiles plain and compound assignment. The left side is built as a store form, and
 * emit drives it through StoreTarget: push the target, read its current value if needed, compute,
 * then store. A compound operator is typed and compiled by BinaryExpression's shared helpers, with
 * the target as the left operand, and the result must be assignable to the target's type. The
 * stored value is kept on the stack as the expression's result only when the assignment is not top
 * level.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.TypeConversion;
import com.google.common.collect.ImmutableSet;
import java.util.Set;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.AssignmentOp;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * {@code target = value}, or a compound form such as {@code target += value}, which is typed as
 * the binary operation followed by a plain assignment. Its type is the target's.
 */
public class AssignmentExpression extends Expression {

    /**
     * Plain assignment has no entry here, so a null lookup is how validate and emit tell the two
     * forms apart.
     */
    private static final Map<AssignmentOp, BinaryOp> COMPOUND_OPS = ImmutableMap.<AssignmentOp, BinaryOp>builder()
            .put(AssignmentOp.ADDITION_EQUALS, BinaryOp.ADDITION)
            .put(AssignmentOp.SUBTRACTION_EQUALS, BinaryOp.SUBTRACTION)
            .put(AssignmentOp.MULTIPLICATION_EQUALS, BinaryOp.MULTIPLICATION)
            .put(AssignmentOp.DIVISION_EQUALS, BinaryOp.DIVISION)
            .put(AssignmentOp.AND_EQUALS, BinaryOp.AND)
            .put(AssignmentOp.OR_EQUALS, BinaryOp.OR)
            .put(AssignmentOp.XOR_EQUALS, BinaryOp.XOR)
            .put(AssignmentOp.LEFT_SHIFT_EQUALS, BinaryOp.LEFT_SHIFT)
            .put(AssignmentOp.RIGHT_SHIFT_EQUALS, BinaryOp.RIGHT_SHIFT)
            .put(AssignmentOp.UNSIGNED_RIGHT_SHIFT_EQUALS, BinaryOp.UNSIGNED_RIGHT_SHIFT)
            .build();

    /**
     * For these operators the right operand keeps its own type when emitted and is not converted
     * to the result type, because a shift count is handled apart from the shifted value.
     */
    private static final Set<AssignmentOp> COMPOUND_SHIFTS = ImmutableSet.of(AssignmentOp.LEFT_SHIFT_EQUALS,
            AssignmentOp.RIGHT_SHIFT_EQUALS, AssignmentOp.UNSIGNED_RIGHT_SHIFT_EQUALS);

    private final Location loc;
    private final AssignmentOp op;
    private final Expression left;
    private final Expression right;

    public AssignmentExpression(AstNode definingNode, Expr.AssignmentExpr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        this.op = expr.op;
        // The left side is built with createStore, so emit can treat it through StoreTarget.of.
        this.left = AstNodes.get().createStore(this, expr.left);
        this.right = AstNodes.get().create(this, expr.right);
    }

    public AssignmentOp getOp() {
        return op;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                left.traverse(visitor, scope);
                right.traverse(visitor, scope);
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
            left.validate(symbols, scope);
            right.validate(symbols, scope);
            // If either side failed, this node is marked invalid with no message of its own, and
            // its type is left unset.
            if (scope.getErrors().isInvalid(left, right)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo targetType = left.getType();
            TypeInfo valueType = right.getType();
            BinaryOp binaryOp = COMPOUND_OPS.get(op);
            if (binaryOp != null) {
                // Examples: for String s, s += 5 is an ADDITION with a String operand, so the
                // value type is String. For Long n, n += 1 widens to Long.
                valueType = BinaryExpression.getResultType(binaryOp, targetType, valueType);
                if (valueType == null) {
                    scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.binary.operands",
                            binaryOp, targetType, right.getType()));
                    return;
                }
            }
            // The plain or computed value type must be assignable to the target type; the
            // expression takes the target's type, not the value's.
            if (!Distance.get().canAssign(getDefiningType(), valueType, targetType)) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("illegal.assignment", valueType, targetType));
                return;
            }
            setType(targetType);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        StoreTarget target = StoreTarget.of(left);
        // The target is pushed first, so for a list element the list and index sit below
        // everything pushed after them.
        target.emitTarget(emitter);
        BinaryOp binaryOp = COMPOUND_OPS.get(op);
        if (binaryOp == null) {
            right.emit(emitter);
            // In the plain form, the right value is converted to the target's type before the
            // store.
            TypeConversion.emit(loc, emitter, right.getType(), left.getType());
        } else {
            // The result type is computed the same way validate did, so emission matches the type
            // that was checked.
            TypeInfo resultType = BinaryExpression.getResultType(binaryOp, left.getType(), right.getType());
            // Passing true keeps the target on the stack below the loaded current value, so
            // emitStore can still use it.
            target.emitLoadFromTarget(emitter, true);
            // For a Date, Time or Datetime result, the current value is already on the stack, so
            // only the amount is pushed and applied. Storing here and returning skips the
            // conversion and the second store below.
            if (BinaryExpression.isTemporal(resultType)) {
                right.emit(emitter);
                BinaryExpression.emitTemporalShift(loc, emitter, binaryOp, resultType, right.getType());
                target.emitStore(emitter, !isTopLevel());
                return;
            }
            BinaryExpression.emitOperand(loc, emitter, left.getType(), resultType);
            right.emit(emitter);
            // Example: for Long n, n += 1 converts both n and 1 to Long, unboxes them, runs LADD
            // and boxes the result. For n <<= 2 the count stays an Integer.
            BinaryExpression.emitOperand(loc, emitter, right.getType(),
                    COMPOUND_SHIFTS.contains(op) ? right.getType() : resultType);
            BinaryExpression.emitOperator(loc, emitter, binaryOp, resultType, right.getType());
            // The result is converted back to the target's type before it is stored.
            TypeConversion.emitOrCheckCast(loc, emitter, resultType, left.getType());
        }
        // When isTopLevel is false, a copy of the stored value remains as this expression's
        // result.
        target.emitStore(emitter, !isTopLevel());
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
