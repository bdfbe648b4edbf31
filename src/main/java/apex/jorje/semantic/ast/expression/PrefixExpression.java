/*
 * Handles the prefix operators over one operand. INC and DEC build their operand as a store target
 * and emit through `emitIncrement`, a helper that `PostfixExpression` also calls along with
 * `emitStep`; the other operators only read their operand. Validation picks the accepted operand
 * kind per operator: boolean for NOT, integral for the complement, and numeric otherwise. It gives
 * the expression the operand's own type. For negation of non-Decimal values, NOT and the
 * complement, emission unboxes the operand, applies a primitive instruction and boxes the result
 * again.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.PrefixOp;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * {@code ++x}, {@code --x}, which store to their operand, and the value operators {@code +x},
 * {@code -x}, {@code !x}, {@code ~x}.
 */
public class PrefixExpression extends Expression {

    /**
     * Decimal and Currency values are negated through a virtual call to `negate` on the Decimal
     * bytecode type, instead of a negate opcode.
     */
    private static final AsmMethod DECIMAL_NEGATE = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeName(TypeInfos.DECIMAL.getBytecodeName())
            .setFunction("negate")
            .setSignature(TypeInfos.DECIMAL)
            .build();

    private final Location loc;
    private final PrefixOp op;
    private final Expression expression;

    public PrefixExpression(AstNode definingNode, Expr.PrefixExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.op = expr.op;
        // Only INC and DEC write back to their operand, so only they build it as a store target.
        this.expression = op == PrefixOp.INC || op == PrefixOp.DEC
                ? AstNodes.get().createStore(this, expr.expr)
                : AstNodes.get().create(this, expr.expr);
    }

    public PrefixOp getOp() {
        return op;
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
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo type = expression.getType();
            BasicType basicType = type.getBasicType();
            boolean valid;
            switch (op) {
                case NOT:
                    valid = basicType == BasicType.BOOLEAN;
                    break;
                case BITWISE_COMPLEMENT:
                    valid = BinaryExpression.isIntegral(basicType);
                    break;
                // Every operator except NOT and BITWISE_COMPLEMENT, including INC, DEC, POSITIVE
                // and NEGATIVE, needs a numeric operand.
                default:
                    valid = BinaryExpression.isNumeric(basicType);
            }
            if (valid) {
                setType(type);
            } else {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.unary.operand", op, type));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        TypeInfo type = getType();
        switch (op) {
            case INC:
            case DEC:
                emitIncrement(loc, emitter, StoreTarget.of(expression), type, op == PrefixOp.INC, !isTopLevel());
                // Returning here skips the final box. At top level `keepValue` is false, so
                // `emitIncrement` does not leave the new value.
                return;
            case POSITIVE:
                expression.emit(emitter);
                // Unary plus leaves the operand unchanged. Returning skips the box because nothing
                // was unboxed.
                return;
            case NEGATIVE:
                expression.emit(emitter);
                if (type.getBasicType() == BasicType.DECIMAL || type.getBasicType() == BasicType.CURRENCY) {
                    emitter.emit(loc, DECIMAL_NEGATE);
                    // `negate` works on the boxed Decimal object, so this path returns before the
                    // unbox and box steps.
                    return;
                }
                emitter.unbox(type);
                // The opcode is picked as an offset from INEG: +1 gives LNEG for Long, +3 gives
                // DNEG for Double, and 0 keeps INEG otherwise. For example, a Long operand emits
                // INEG + 1, which is LNEG.
                emitter.emit(loc, Opcodes.INEG + (type.getBasicType() == BasicType.LONG ? 1
                        : type.getBasicType() == BasicType.DOUBLE ? 3 : 0));
                break;
            default:
                // NOT and BITWISE_COMPLEMENT flip every bit of the value with an exclusive or.
                expression.emit(emitter);
                emitter.unbox(type);
                if (op == PrefixOp.NOT) {
                    // For a boolean held as 0 or 1, XOR with 1 swaps 1 and 0.
                    emitter.push(loc, 1);
                    emitter.emit(loc, Opcodes.IXOR);
                } else {
                    // -1 has all bits set, so XOR with it inverts each bit; for example, 5 ^ -1 =
                    // -6. For a Long operand, -1 is first widened with I2L so that LXOR gets two
                    // longs.
                    emitter.push(loc, -1);
                    if (type.getBasicType() == BasicType.LONG) {
                        emitter.emit(loc, Opcodes.I2L);
                    }
                    emitter.emit(loc, type.getBasicType() == BasicType.LONG ? Opcodes.LXOR : Opcodes.IXOR);
                }
        }
        // Only NEGATIVE on non-Decimal types, NOT and the complement reach this line, each with a
        // primitive result that is boxed back to the expression's type.
        emitter.box(type);
    }

    /** Adds or subtracts one at the target and stores it back, leaving the new value when asked to. */
    static void emitIncrement(Location loc, Emitter emitter, StoreTarget target, TypeInfo type, boolean increment,
                              boolean keepValue) {
        // The steps run in order: push the target, load its current value, change it by one, and
        // store it. `keepValue`, passed to `emitStore`, decides whether the new value also stays
        // for the caller.
        target.emitTarget(emitter);
        target.emitLoadFromTarget(emitter, true);
        emitStep(loc, emitter, type, increment);
        target.emitStore(emitter, keepValue);
    }

    /** Adds or subtracts one to the value on the stack. */
    static void emitStep(Location loc, Emitter emitter, TypeInfo type, boolean increment) {
        // The value is prepared as an operand of its own type. The literal 1 is boxed as an
        // Integer and prepared against that same type, so the addition or subtraction is emitted
        // as the target type combined with Integer.
        BinaryExpression.emitOperand(loc, emitter, type, type);
        emitter.push(loc, 1);
        emitter.box(TypeInfos.INTEGER);
        BinaryExpression.emitOperand(loc, emitter, TypeInfos.INTEGER, type);
        BinaryExpression.emitOperator(loc, emitter, increment ? BinaryOp.ADDITION : BinaryOp.SUBTRACTION, type,
                TypeInfos.INTEGER);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
