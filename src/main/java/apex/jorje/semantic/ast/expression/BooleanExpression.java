/*
 * Models a comparison or a short-circuit && or || whose value is a boxed Boolean. Validation
 * checks both operands first, then applies a rule per operator. Logical operators need Boolean on
 * both sides. Ordering operators need both types in ORDERED and comparable. Equality operators
 * only need comparable types. Emit leaves the result through two labels that push false or true.
 * && and || skip the right operand once the left decides the result. Comparisons either compare
 * unboxed primitives directly or call the runtime equals or compare helpers.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Label;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.BooleanOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * A comparison ({@code ==}, {@code ===}, {@code !=}, {@code <}, ...) or a short-circuit
 * {@code &&}/{@code ||}; its type is Boolean.
 */
public class BooleanExpression extends Expression {

    /**
     * Types allowed on either side of <, >, <= and >=; NULL is included, so an ordering against
     * null passes this check.
     */
    private static final Set<BasicType> ORDERED = Sets.immutableEnumSet(BasicType.STRING, BasicType.ID,
            BasicType.INTEGER, BasicType.LONG, BasicType.DOUBLE, BasicType.DECIMAL, BasicType.CURRENCY,
            BasicType.DATE, BasicType.DATE_TIME, BasicType.TIME, BasicType.NULL);

    private static final Set<BooleanOp> ORDERING = Sets.immutableEnumSet(BooleanOp.LESS_THAN,
            BooleanOp.GREATER_THAN, BooleanOp.LESS_THAN_EQUAL, BooleanOp.GREATER_THAN_EQUAL);
    /**
     * Widened types whose ordering uses primitive compare instructions; Decimal, Currency and the
     * others go through a runtime compare helper.
     */
    private static final Set<BasicType> PRIMITIVE_ORDERED =
            Sets.immutableEnumSet(BasicType.INTEGER, BasicType.LONG, BasicType.DOUBLE);

    private final Location loc;
    private final BooleanOp op;
    private final Expression left;
    private final Expression right;

    public BooleanExpression(AstNode definingNode, Expr.BooleanExpr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        this.op = expr.op;
        this.left = AstNodes.get().create(this, expr.left);
        this.right = AstNodes.get().create(this, expr.right);
    }

    public BooleanOp getOp() {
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
            // An invalid operand already has its own error, so this node is marked invalid without
            // adding another.
            if (scope.getErrors().isInvalid(left, right)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo leftType = left.getType();
            TypeInfo rightType = right.getType();
            switch (op) {
                case AND:
                case OR:
                    if (leftType.getBasicType() != BasicType.BOOLEAN
                            || rightType.getBasicType() != BasicType.BOOLEAN) {
                        scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.logical.operands",
                                op, leftType, rightType));
                        return;
                    }
                    break;
                case LESS_THAN:
                case GREATER_THAN:
                case LESS_THAN_EQUAL:
                case GREATER_THAN_EQUAL:
                    // For example Boolean < Boolean fails here because BOOLEAN is not in ORDERED.
                    if (!ORDERED.contains(leftType.getBasicType()) || !ORDERED.contains(rightType.getBasicType())
                            || !isComparable(leftType, rightType)) {
                        scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.comparison.operands",
                                op, leftType, rightType));
                        return;
                    }
                    break;
                // Reached by the equality operators ==, ===, != and <>, which accept any
                // comparable pair.
                default:
                    if (!isComparable(leftType, rightType)) {
                        scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.comparison.operands",
                                op, leftType, rightType));
                        return;
                    }
            }
            setType(TypeInfos.BOOLEAN);
        } finally {
            scope.pop(this);
        }
    }

    /** Either side is null, both are numbers, or one side can be assigned to the other. */
    private boolean isComparable(TypeInfo leftType, TypeInfo rightType) {
        if (leftType.getBasicType() == BasicType.NULL || rightType.getBasicType() == BasicType.NULL) {
            // Null compares with anything except a void value, so comparing null with a void
            // method call is rejected.
            return leftType.getBasicType() != BasicType.VOID && rightType.getBasicType() != BasicType.VOID;
        }
        // Numbers compare through their wider type, and other pairs through a common type as
        // Distance resolves it.
        return BinaryExpression.wider(leftType, rightType) != null
                || Distance.get().getCommonType(getDefiningType(), leftType, rightType) != null;
    }

    @Override
    public void emit(Emitter emitter) {
        Label isTrue = new Label();
        Label end = new Label();
        if (op == BooleanOp.AND || op == BooleanOp.OR) {
            Label isFalse = new Label();
            left.emit(emitter);
            emitter.unbox(TypeInfos.BOOLEAN);
            // For && a false left jumps to isFalse and skips the right operand; for || a true left
            // jumps to isTrue. Trace true && false: no jump on the left, no jump on the right, so
            // control falls through isFalse and pushes false.
            emitter.emitJump(loc, op == BooleanOp.AND ? Opcodes.IFEQ : Opcodes.IFNE, op == BooleanOp.AND ? isFalse : isTrue);
            right.emit(emitter);
            emitter.unbox(TypeInfos.BOOLEAN);
            emitter.emitJump(loc, Opcodes.IFNE, isTrue);
            emitter.emit(isFalse);
        } else {
            // emitComparison leaves the operands compared and returns the jump taken when the
            // comparison holds.
            emitter.emitJump(loc, emitComparison(emitter), isTrue);
        }
        // Shared tail: the fall-through pushes false and skips ahead, isTrue pushes true, and the
        // int is boxed into a Boolean.
        emitter.push(loc, false);
        emitter.emitJump(loc, Opcodes.GOTO, end);
        emitter.emit(isTrue);
        emitter.push(loc, true);
        emitter.emit(end);
        emitter.box(TypeInfos.BOOLEAN);
    }

    /** Emits both operands and what compares them; returns the jump taken when the comparison holds. */
    private int emitComparison(Emitter emitter) {
        // wider is non-null only when both operands are numeric.
        TypeInfo wider = BinaryExpression.isNumeric(left.getType().getBasicType())
                && BinaryExpression.isNumeric(right.getType().getBasicType())
                ? BinaryExpression.wider(left.getType(), right.getType()) : null;
        // Ordering of Integer, Long and Double compares the unboxed values.
        boolean primitive = wider != null && ORDERING.contains(op) && PRIMITIVE_ORDERED.contains(wider.getBasicType());
        left.emit(emitter);
        TypeConversion.emit(loc, emitter, left.getType(), wider);
        if (primitive) {
            emitter.unbox(wider);
        }
        right.emit(emitter);
        TypeConversion.emit(loc, emitter, right.getType(), wider);
        if (primitive) {
            emitter.unbox(wider);
            if (wider.getBasicType() == BasicType.INTEGER) {
                // In JVM numbering the two-int tests sit at the same offset from IF_ICMPEQ as the
                // zero tests sit from IFEQ, so IFLT (155) plus 6 gives IF_ICMPLT (161).
                return orderingJump(op) + (Opcodes.IF_ICMPEQ - Opcodes.IFEQ);
            }
            boolean greater = op == BooleanOp.LESS_THAN || op == BooleanOp.LESS_THAN_EQUAL;
            // For < and <= DCMPG yields 1 on NaN, and for > and >= DCMPL yields -1, so any
            // comparison with NaN falls through to false.
            emitter.emit(loc, wider.getBasicType() == BasicType.LONG ? Opcodes.LCMP
                    : greater ? Opcodes.DCMPG : Opcodes.DCMPL);
            return orderingJump(op);
        }
        switch (op) {
            case TRIPLE_EQUAL:
                // === and its negation compare references, not values.
                return Opcodes.IF_ACMPEQ;
            case NOT_TRIPLE_EQUAL:
                return Opcodes.IF_ACMPNE;
            case DOUBLE_EQUAL:
                // The equals helper returns a boxed Boolean, which is unboxed so the jump can test
                // it.
                emitter.emit(loc, SystemEmitMethods.EQUALS_METHOD);
                emitter.unbox(TypeInfos.BOOLEAN);
                return Opcodes.IFNE;
            case NOT_EQUAL:
            case ALT_NOT_EQUAL:
                emitter.emit(loc, SystemEmitMethods.EQUALS_METHOD);
                emitter.unbox(TypeInfos.BOOLEAN);
                return Opcodes.IFEQ;
            default:
                // Non-primitive ordering: a String or ID pair uses the string compare helper and
                // any other pair the object helper, and the int result is tested against zero.
                BasicType type = wider != null ? wider.getBasicType() : left.getType().getBasicType();
                emitter.emit(loc, type == BasicType.STRING || type == BasicType.ID
                        ? SystemEmitMethods.COMPARE_STRINGS : SystemEmitMethods.COMPARE_OBJECTS);
                emitter.unbox(TypeInfos.INTEGER);
                return orderingJump(op);
        }
    }

    private static int orderingJump(BooleanOp op) {
        // Only ordering operators reach this, so any other operator falls through to IFGE.
        return op == BooleanOp.LESS_THAN ? Opcodes.IFLT : op == BooleanOp.GREATER_THAN ? Opcodes.IFGT
                : op == BooleanOp.LESS_THAN_EQUAL ? Opcodes.IFLE : Opcodes.IFGE;
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
