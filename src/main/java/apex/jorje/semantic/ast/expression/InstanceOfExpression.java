/*
 * Validates the operand first, resolves the tested type, then requires that a cast from the
 * operand's type to that type is possible, and only then sets the Boolean type. Each failure
 * leaves the node invalid and without a type. Emission pushes the operand value and the tested
 * type's erased name, then calls the INSTANCE_OF system method.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.services.I18nSupport;

/**
 * {@code expr instanceof T}, a Boolean; the test must be able to succeed for some value of the
 * expression's type.
 */
public class InstanceOfExpression extends Expression {

    private final Location loc;
    private final TypeRef typeRef;
    private final Expression expression;
    /**
     * Starts as the unresolved placeholder and is replaced once the tested type resolves.
     */
    private TypeInfo instanceOfType;

    public InstanceOfExpression(AstNode definingNode, Expr.InstanceOf expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        this.typeRef = expr.type;
        this.expression = AstNodes.get().create(this, expr.expr);
        this.instanceOfType = UnresolvedTypeInfoFactory.get();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Pushed and popped around the visit so visitors see this node on the scope, even if they
        // throw.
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
            // The operand is validated first because the possibility check needs its type.
            expression.validate(symbols, scope);
            // The type is resolved even when the operand failed, so errors in both places are
            // reported in one pass.
            TypeInfo type = ExpressionChecks.resolveType(this, typeRef, symbols, scope);
            if (type == null || scope.getErrors().isInvalid(expression)) {
                // No message here, because the operand or resolveType has already reported the
                // cause.
                scope.getErrors().markInvalid(this);
                return;
            }
            // Stored before the possibility check, so getInstanceOfType returns the resolved type
            // even when the test is rejected as impossible.
            instanceOfType = type;
            // CastExpression.isPossible decides whether any value of the operand's type could be
            // of the tested type. If none could, the test is rejected with an invalid-cast
            // message.
            if (!CastExpression.isPossible(getDefiningType(), expression.getType(), type)) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("invalid.cast.type", expression.getType(), type));
                return;
            }
            setType(TypeInfos.BOOLEAN);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The order matters: the operand value is below the type name on the stack when
        // INSTANCE_OF is called.
        expression.emit(emitter);
        emitter.push(loc, TypeEraser.eraseBytecodeName(instanceOfType));
        emitter.emit(loc, SystemEmitMethods.INSTANCE_OF);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /** The tested type; the unresolved type until validation resolves it. */
    public TypeInfo getInstanceOfType() {
        return instanceOfType;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    public Expression getExpression() {
        return expression;
    }
}
