package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.ast.TypeConversion;
import com.google.common.collect.ImmutableMap;
import java.util.Map;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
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
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.services.I18nSupport;

/**
 * {@code (T) expr}: the value seen as the written type, which must be one the value's type can
 * be converted or narrowed to.
 */
public class CastExpression extends Expression {

    /** The instruction that narrows one primitive number to another, keyed by source and target. */
    private static final Map<String, Integer> NARROWING = ImmutableMap.of(
            "LONGINTEGER", Opcodes.L2I, "DOUBLEINTEGER", Opcodes.D2I, "DOUBLELONG", Opcodes.D2L);
    /** A Decimal narrows through Number's value methods: the name and descriptor per target. */
    private static final Map<String, String[]> DECIMAL_NARROWING = ImmutableMap.of(
            "INTEGER", new String[] {"intValue", "()I"}, "LONG", new String[] {"longValue", "()J"},
            "DOUBLE", new String[] {"doubleValue", "()D"});

    private final Location loc;
    private final TypeRef typeRef;
    private final Expression expression;
    private TypeInfo castType;

    public CastExpression(AstNode definingNode, Expr.CastExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = expr.type;
        this.expression = AstNodes.get().create(this, expr.expr);
    }

    /**
     * A value can be seen as another type when either type can be assigned to the other, or when
     * one side is an interface and the other a class or interface, which a subclass may bridge.
     */
    static boolean isPossible(TypeInfo referencingType, TypeInfo from, TypeInfo to) {
        Distance distance = Distance.get();
        if (distance.canAssign(referencingType, from, to) || distance.canAssign(referencingType, to, from)) {
            return true;
        }
        // Primitives and other non-object types get through only by the assignability check above.
        boolean fromObject = from.getBasicType().isApexObject();
        boolean toObject = to.getBasicType().isApexObject();
        return fromObject && toObject
                && (from.getUnitType() == UnitType.INTERFACE || to.getUnitType() == UnitType.INTERFACE);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The operand is validated before the type is resolved, so its errors are reported even
        // when the written type is unknown.
        expression.validate(symbols, scope);
        castType = ExpressionChecks.resolveType(this, typeRef, symbols, scope);
        if (castType == null || scope.getErrors().isInvalid(expression)) {
            scope.getErrors().markInvalid(this);
            return;
        }
        // The node gets its type only after the operand, the written type and this check all pass.
        if (!isPossible(getDefiningType(), expression.getType(), castType)) {
            scope.getErrors().markInvalid(this,
                    I18nSupport.getLabel("invalid.cast.type", expression.getType(), castType));
            return;
        }
        setType(castType);
    }

    @Override
    public void emit(Emitter emitter) {
        expression.emit(emitter);
        TypeInfo from = expression.getType();
        // Decimal to Integer, Long or Double calls the value method on the Decimal and boxes the
        // primitive result. Decimal to any other type has no NARROWING key and falls to
        // emitOrCheckCast.
        String[] decimal = from.getBasicType() == BasicType.DECIMAL
                ? DECIMAL_NARROWING.get(castType.getBasicType().name()) : null;
        if (decimal != null) {
            emitter.getMethodStack().peek().getMethodVisitor().visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    from.getBytecodeName(), decimal[0], decimal[1], false);
            emitter.box(castType);
            return;
        }
        // The key joins the two BasicType names: LONG and INTEGER give "LONGINTEGER" and L2I. -1
        // means no primitive narrowing applies.
        int narrowing = NARROWING.getOrDefault(from.getBasicType().name() + castType.getBasicType().name(), -1);
        if (narrowing < 0) {
            TypeConversion.emitOrCheckCast(loc, emitter, from, castType);
            return;
        }
        // Unbox, narrow, then box. L2I keeps the low 32 bits, so 4294967297L becomes 1.
        emitter.unbox(from);
        emitter.emit(loc, narrowing);
        emitter.box(castType);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /** The written type; null until validation resolves it. */
    public TypeInfo getCastType() {
        return castType;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    public Expression getExpression() {
        return expression;
    }
}
