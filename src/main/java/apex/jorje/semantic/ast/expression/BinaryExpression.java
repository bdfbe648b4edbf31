/*
 * Types and compiles binary arithmetic, shift and bitwise operators. getResultType fixes the
 * result type from the operand types, validate stores it, and emit branches on it. Date, Time and
 * Datetime results call a plus method, String results concatenate, and Decimal results call a
 * Decimal method. The rest unbox, run a JVM instruction and box the result again.
 * AssignmentExpression uses the same static helpers, so compound assignment is typed and compiled
 * the same way.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.AsmMethod;
import com.google.common.collect.ImmutableMap;
import java.util.Map;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An arithmetic, shift or bitwise operation: {@code a + b}, {@code a << b}, {@code a & b}.
 */
public class BinaryExpression extends Expression {

    /** Numeric types from narrowest to widest; an operation takes the wider of its operands. */
    private static final List<BasicType> NUMERIC_ORDER =
            ImmutableList.of(BasicType.INTEGER, BasicType.LONG, BasicType.DOUBLE, BasicType.DECIMAL);

    /** The int instruction of each operator; the long form follows it and the double form is three on. */
    private static final Map<BinaryOp, Integer> OPCODES = ImmutableMap.<BinaryOp, Integer>builder()
            .put(BinaryOp.ADDITION, Opcodes.IADD)
            .put(BinaryOp.SUBTRACTION, Opcodes.ISUB)
            .put(BinaryOp.MULTIPLICATION, Opcodes.IMUL)
            .put(BinaryOp.DIVISION, Opcodes.IDIV)
            .put(BinaryOp.LEFT_SHIFT, Opcodes.ISHL)
            .put(BinaryOp.RIGHT_SHIFT, Opcodes.ISHR)
            .put(BinaryOp.UNSIGNED_RIGHT_SHIFT, Opcodes.IUSHR)
            .put(BinaryOp.AND, Opcodes.IAND)
            .put(BinaryOp.OR, Opcodes.IOR)
            .put(BinaryOp.XOR, Opcodes.IXOR)
            .build();

    /** The plus method of each date and time type: by days, by nanoseconds, by milliseconds. */
    private static final Map<BasicType, String> TEMPORAL = ImmutableMap.of(
            BasicType.DATE, "plusDays", BasicType.TIME, "plusNanos", BasicType.DATE_TIME, "plusMillis");

    /**
     * Both operands are converted to String before this call, so concat always receives two
     * Strings.
     */
    private static final AsmMethod STRING_CONCAT = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeName("java/lang/String")
            .setFunction("concat")
            .setSignature(TypeInfos.STRING, TypeInfos.STRING)
            .build();

    private final Location loc;
    private final BinaryOp op;
    private final Expression left;
    private final Expression right;

    public BinaryExpression(AstNode definingNode, Expr.BinaryExpr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        this.op = expr.op;
        this.left = AstNodes.get().create(this, expr.left);
        this.right = AstNodes.get().create(this, expr.right);
    }

    public BinaryOp getOp() {
        return op;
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
            // A failed child makes this node invalid with no message of its own and no type.
            if (scope.getErrors().isInvalid(left, right)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // A null result means the operator does not apply to these types, and the error names
            // the operator and both types.
            TypeInfo resultType = getResultType(op, left.getType(), right.getType());
            if (resultType == null) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.binary.operands",
                        op, left.getType(), right.getType()));
            } else {
                setType(resultType);
            }
        } finally {
            scope.pop(this);
        }
    }

    /**
     * The type of {@code left op right}, or null when the operator does not apply to these types.
     * Compound assignments use the same rules.
     */
    static TypeInfo getResultType(BinaryOp op, TypeInfo left, TypeInfo right) {
        BasicType l = left.getBasicType();
        BasicType r = right.getBasicType();
        switch (op) {
            case ADDITION:
                // A String on either side makes addition a concatenation, unless the other side is
                // void.
                if (l == BasicType.STRING || r == BasicType.STRING) {
                    return l == BasicType.VOID || r == BasicType.VOID ? null : TypeInfos.STRING;
                }
                return arithmetic(left, right, true);
            case SUBTRACTION:
                // Subtraction passes false, so a Date minus an integer is allowed but an integer
                // minus a Date has no type.
                return arithmetic(left, right, false);
            case MULTIPLICATION:
            case DIVISION:
                // Both operands must be numeric; Currency counts as Decimal.
                return wider(left, right);
            case LEFT_SHIFT:
            case RIGHT_SHIFT:
            case UNSIGNED_RIGHT_SHIFT:
                // Both sides must be Integer or Long, and the result keeps the left operand's
                // type: Long << Integer is Long, and Integer << Long is Integer.
                return isIntegral(l) && isIntegral(r) ? left : null;
            case AND:
            case OR:
            case XOR:
                // Two Booleans give a Boolean; emit evaluates both operands, so there is no
                // short-circuit.
                if (l == BasicType.BOOLEAN && r == BasicType.BOOLEAN) {
                    return TypeInfos.BOOLEAN;
                }
                // Otherwise both sides must be Integer or Long, and the wider type wins: Integer &
                // Long gives Long.
                return isIntegral(l) && isIntegral(r) ? wider(left, right) : null;
            default:
                return null;
        }
    }

    /** Numbers, and a Date, Datetime or Time moved by a number of days, hours or milliseconds. */
    private static TypeInfo arithmetic(TypeInfo left, TypeInfo right, boolean addition) {
        BasicType l = left.getBasicType();
        BasicType r = right.getBasicType();
        // A Date or Time with an Integer or Long amount keeps the left type. A Datetime also
        // accepts Double, Decimal or Currency amounts.
        if ((l == BasicType.DATE || l == BasicType.TIME) && isIntegral(r)) {
            return left;
        }
        if (l == BasicType.DATE_TIME && isNumeric(r)) {
            return left;
        }
        // The mirrored cases apply to addition only: 3 + aDate is a Date.
        if (addition && isIntegral(l) && (r == BasicType.DATE || r == BasicType.TIME)) {
            return right;
        }
        if (addition && isNumeric(l) && r == BasicType.DATE_TIME) {
            return right;
        }
        // Any other pair falls back to plain numeric widening, which returns null for non-numeric
        // types.
        return wider(left, right);
    }

    /** The wider of two numeric types, or null when either is not numeric. */
    static TypeInfo wider(TypeInfo left, TypeInfo right) {
        // Ranks are indexes in NUMERIC_ORDER, and -1 marks a non-numeric type.
        int l = rank(left.getBasicType());
        int r = rank(right.getBasicType());
        if (l < 0 || r < 0) {
            return null;
        }
        // Example: Integer has rank 0 and Double rank 2, so the result is Double.
        return l >= r ? numericType(l) : numericType(r);
    }

    static boolean isNumeric(BasicType type) {
        return rank(type) >= 0;
    }

    static boolean isIntegral(BasicType type) {
        return type == BasicType.INTEGER || type == BasicType.LONG;
    }

    private static int rank(BasicType type) {
        // Currency takes Decimal's rank, so Currency + Integer yields Decimal, not Currency.
        return type == BasicType.CURRENCY ? NUMERIC_ORDER.indexOf(BasicType.DECIMAL) : NUMERIC_ORDER.indexOf(type);
    }

    private static TypeInfo numericType(int rank) {
        switch (NUMERIC_ORDER.get(rank)) {
            case INTEGER:
                return TypeInfos.INTEGER;
            case LONG:
                return TypeInfos.LONG;
            case DOUBLE:
                return TypeInfos.DOUBLE;
            // Only rank 3, Decimal, reaches the default.
            default:
                return TypeInfos.DECIMAL;
        }
    }

    @Override
    public void emit(Emitter emitter) {
        TypeInfo type = getType();
        // Temporal results take their own path, which chooses the order in which the operands are
        // pushed.
        if (TEMPORAL.containsKey(type.getBasicType())) {
            emitTemporal(emitter, type);
            return;
        }
        left.emit(emitter);
        emitOperand(loc, emitter, left.getType(), type);
        right.emit(emitter);
        // A shift count keeps its own type; every other operand is converted to the result type.
        emitOperand(loc, emitter, right.getType(), isShift(op) ? right.getType() : type);
        emitOperator(loc, emitter, op, type, right.getType());
    }

    /**
     * Moves a Date by whole days, a Time by milliseconds or a Datetime by (fractional) days: the
     * amount becomes a long in the unit of the type's plus method, negated for a subtraction.
     */
    private void emitTemporal(Emitter emitter, TypeInfo type) {
        // Only addition allows the temporal value on the right, and the temporal operand is always
        // pushed first. For 3 + aDate, the date is therefore evaluated before the 3.
        boolean temporalLeft = TEMPORAL.containsKey(left.getType().getBasicType());
        Expression temporal = temporalLeft ? left : right;
        Expression amount = temporalLeft ? right : left;
        temporal.emit(emitter);
        amount.emit(emitter);
        emitTemporalShift(loc, emitter, op, type, amount.getType());
    }

    static boolean isTemporal(TypeInfo type) {
        return TEMPORAL.containsKey(type.getBasicType());
    }

    /** With the temporal value and then the amount on the stack, moves the value by the amount. */
    static void emitTemporalShift(Location loc, Emitter emitter, BinaryOp op, TypeInfo type, TypeInfo amountType) {
        BasicType kind = type.getBasicType();
        MethodVisitor visitor = emitter.getMethodStack().peek().getMethodVisitor();
        // For a Datetime, the amount is taken as days in a double, multiplied by 86,400,000
        // milliseconds per day and truncated by D2L. An amount of 1.5 becomes 129,600,000.
        if (kind == BasicType.DATE_TIME) {
            emitOperand(loc, emitter, amountType, TypeInfos.DOUBLE);
            visitor.visitLdcInsn(86_400_000.0);
            emitter.emit(loc, Opcodes.DMUL);
            emitter.emit(loc, Opcodes.D2L);
        } else {
            // A Date amount is used as a count of days unchanged. A Time amount is multiplied by
            // 1,000,000, so 2 becomes 2,000,000 for plusNanos.
            emitOperand(loc, emitter, amountType, TypeInfos.LONG);
            if (kind == BasicType.TIME) {
                visitor.visitLdcInsn(1_000_000L);
                emitter.emit(loc, Opcodes.LMUL);
            }
        }
        // Subtraction moves the value backward by negating the long amount.
        if (op == BinaryOp.SUBTRACTION) {
            emitter.emit(loc, Opcodes.LNEG);
        }
        String owner = type.getBytecodeName();
        // The descriptor takes a long and returns the owner type, so the call replaces the value
        // and the amount with the moved value.
        visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, TEMPORAL.get(kind), "(J)L" + owner + ";", false);
    }

    /** Converts an operand on the stack to the operation's type and unboxes it when that is primitive. */
    static void emitOperand(Location loc, Emitter emitter, TypeInfo from, TypeInfo to) {
        // Only Integer, Long, Double and Boolean operation types are unboxed; String and Decimal
        // operands stay objects.
        TypeConversion.emit(loc, emitter, from, to);
        if (isPrimitive(to.getBasicType())) {
            emitter.unbox(to);
        }
    }

    /** Applies the operator to the two operands on the stack and boxes the result into the type. */
    static void emitOperator(Location loc, Emitter emitter, BinaryOp op, TypeInfo type, TypeInfo rightType) {
        BasicType basicType = type.getBasicType();
        if (basicType == BasicType.STRING) {
            emitter.emit(loc, STRING_CONCAT);
            return;
        }
        if (!isPrimitive(basicType)) {
            // Only Decimal results reach this line, because every other non-primitive result type
            // is String or temporal and is handled earlier.
            emitter.emit(loc, decimalMethod(op));
            return;
        }
        // JVM shift counts are ints, so a Long count is narrowed with L2I; the long shift forms
        // shift a long by an int.
        if (isShift(op) && rightType.getBasicType() == BasicType.LONG) {
            emitter.emit(loc, Opcodes.L2I);
        }
        // Following the JVM opcode layout, IADD + 1 is LADD and IADD + 3 is DADD. Boolean
        // operators use offset 0 and run on the unboxed values.
        int offset = basicType == BasicType.LONG ? 1 : basicType == BasicType.DOUBLE ? 3 : 0;
        emitter.emit(loc, OPCODES.get(op) + offset);
        // The result is boxed back into the result type, so the code that follows sees an object.
        emitter.box(type);
    }

    private static boolean isPrimitive(BasicType type) {
        return type == BasicType.INTEGER || type == BasicType.LONG || type == BasicType.DOUBLE
                || type == BasicType.BOOLEAN;
    }

    private static boolean isShift(BinaryOp op) {
        return op == BinaryOp.LEFT_SHIFT || op == BinaryOp.RIGHT_SHIFT || op == BinaryOp.UNSIGNED_RIGHT_SHIFT;
    }

    private static AsmMethod decimalMethod(BinaryOp op) {
        // Bitwise and shift results are never Decimal, so only the four arithmetic operators reach
        // this method, and the fallback to divide only serves DIVISION.
        String function = op == BinaryOp.ADDITION ? "add" : op == BinaryOp.SUBTRACTION ? "subtract"
                : op == BinaryOp.MULTIPLICATION ? "multiply" : "divide";
        // A new method is built on each call: a virtual call on the left Decimal, with the right
        // Decimal as its argument, typed as taking and returning a Decimal.
        return AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeName(TypeInfos.DECIMAL.getBytecodeName())
                .setFunction(function)
                .setSignature(TypeInfos.DECIMAL, TypeInfos.DECIMAL)
                .build();
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }
}
