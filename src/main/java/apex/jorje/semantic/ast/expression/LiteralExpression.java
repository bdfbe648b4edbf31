/*
 * Copies the literal's kind and value from the parse tree. Validation only derives the type from
 * the kind and never reports an error. Emission picks a strategy by kind. Null becomes
 * ACONST_NULL, and strings are pushed as constants. Booleans, integers, longs and doubles are
 * pushed as Java primitives and boxed into their Apex type. Decimals, dates, times and datetimes
 * are pushed as text and converted at run time.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.MethodVisitor;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * A constant as written: a string, a number, true, false, null, or a date, time or datetime. Its
 * type follows from the kind of literal alone.
 */
public class LiteralExpression extends Expression {

    private final Location loc;
    private final LiteralType literalType;
    /**
     * For numeric kinds it must be a Number, as emit casts it. For every other non-null kind, emit
     * uses its toString text.
     */
    private final Object literal;

    public LiteralExpression(AstNode definingNode, Expr.LiteralExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.literalType = expr.type;
        this.literal = expr.literal;
    }

    /** The type of a literal of that kind; the null literal has the null type. */
    private static TypeInfo typeOf(LiteralType literalType) {
        // The NULL case shares the default branch, so any kind not listed gets the null type.
        switch (literalType) {
            case STRING:
                return TypeInfos.STRING;
            case INTEGER:
                return TypeInfos.INTEGER;
            case LONG:
                return TypeInfos.LONG;
            case DOUBLE:
                return TypeInfos.DOUBLE;
            case DECIMAL:
                return TypeInfos.DECIMAL;
            case TRUE:
            case FALSE:
                return TypeInfos.BOOLEAN;
            case DATE:
                return TypeInfos.DATE;
            case TIME:
                return TypeInfos.TIME;
            case DATETIME:
                return TypeInfos.DATE_TIME;
            case NULL:
            default:
                return InternalTypeInfos.NULL;
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // The type depends on the kind alone, so there is no error path.
            setType(typeOf(literalType));
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Fetched up front for the long and double case, which emits an LDC instruction directly.
        MethodVisitor visitor = emitter.getMethodStack().peek().getMethodVisitor();
        switch (literalType) {
            case NULL:
                emitter.emit(loc, Opcodes.ACONST_NULL);
                break;
            case TRUE:
            case FALSE:
                // The boolean is pushed as a primitive and then boxed to Boolean.
                emitter.push(loc, literalType == LiteralType.TRUE);
                emitter.box(TypeInfos.BOOLEAN);
                break;
            case INTEGER:
                // The value is cast to Number, and its int value is pushed and then boxed to
                // Integer.
                emitter.push(loc, ((Number) literal).intValue());
                emitter.box(TypeInfos.INTEGER);
                break;
            case LONG:
            case DOUBLE:
                // The (Object) casts are needed. Without them, the conditional would promote a
                // long to double, so a Long literal such as 5 would be loaded as the double
                // constant 5.0.
                visitor.visitLdcInsn(literalType == LiteralType.LONG
                        ? (Object) ((Number) literal).longValue() : (Object) ((Number) literal).doubleValue());
                // Boxes into getType(), which is Long or Double, so emit relies on validate having
                // set the type.
                emitter.box(getType());
                break;
            case STRING:
                // A String is already an object, so it needs no boxing.
                emitter.push(loc, literal.toString());
                break;
            default:
                // Decimals and the date and time literals are built at run time from their text.
                emitter.push(loc, literal.toString());
                // The erased target type name tells CONVERT what to build from the text.
                emitter.push(loc, TypeEraser.eraseBytecodeName(getType()));
                emitter.emit(loc, SystemEmitMethods.CONVERT);
                // The cast gives the converted value the literal's own static type on the stack.
                emitter.emitType(loc, Opcodes.CHECKCAST, getType());
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public LiteralType getLiteralType() {
        return literalType;
    }

    /** The value, of the Java type its literal type fixes; null for the null literal. */
    public Object getLiteral() {
        return literal;
    }
}
