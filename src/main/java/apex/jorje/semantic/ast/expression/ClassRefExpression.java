/*
 * Resolves a written type reference during validation and gives the node the System.Type type,
 * while keeping the named type in classType. When the plain lookup fails for a one-word reference
 * that matches a local or a field, the node records that variable and is marked invalid, and no
 * unknown-type error is raised. Otherwise resolveType reports any unknown or invisible type.
 * Emission turns the erased bytecode name of classType into a type token at run time.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;

import java.util.Optional;

/**
 * {@code Foo.class}: the System.Type of the named type. A single name that is not a type but a
 * visible variable is kept as that variable and reported, since only types have a class.
 */
public class ClassRefExpression extends Expression {

    private final Location loc;
    private final TypeRef typeRef;
    private TypeInfo classType;
    /**
     * Set only on the one-word variable path. It stays empty after every other outcome, including
     * a successful resolution.
     */
    private Optional<Variable> variable;

    public ClassRefExpression(AstNode definingNode, Expr.ClassRefExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = expr.type;
        // A placeholder instead of null, so getClassType always returns a TypeInfo, even when
        // validation stops early.
        this.classType = UnresolvedTypeInfoFactory.get();
        this.variable = Optional.empty();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The pop sits in finally so the scope stays balanced even when a visitor throws.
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
            // This first lookup reports nothing. Errors for an unresolved type are left to
            // resolveType below, so the variable case can be checked first without an "unknown
            // type" message.
            TypeInfo type = symbols.lookupTypeInfo(getDefiningType(), typeRef);
            // Only a one-word name can also be a variable. For example, in `x.class`, where x is a
            // local, the lookup fails, getNames() has size 1, and x is then looked up as a
            // variable.
            if ((type == null || !type.isResolved()) && typeRef.getNames().size() == 1) {
                String name = typeRef.getNames().get(0).getValue();
                // Locals are tried before fields of the defining type, so a local hides a field
                // with the same name.
                Variable named = scope.getLocal(name) != null
                        ? scope.getLocal(name)
                        : VariableExpression.lookupField(getDefiningType(), name);
                if (named != null) {
                    variable = Optional.of(named);
                    // The error names the variable. The early return skips setType, so the node is
                    // left without the System.Type type.
                    scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.class.reference", name));
                    return;
                }
            }
            // Resolves again so that multi-part names, and one-word names that match no variable,
            // get the unresolved-type or visibility error.
            type = ExpressionChecks.resolveType(this, typeRef, symbols, scope);
            if (type == null) {
                return;
            }
            classType = type;
            // The expression's own type is System.Type, resolved from the defining type, not the
            // type that was named.
            setType(TypeInfoUtil.getRealType(symbols, getDefiningType(), InternalTypeInfos.SYSTEM_TYPE));
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Pushes the erased name of the named type, then calls the GET_TYPE_TOKEN system method on
        // that name.
        emitter.push(loc, TypeEraser.eraseBytecodeName(classType));
        emitter.emit(loc, SystemEmitMethods.GET_TYPE_TOKEN);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /** The variable the name denotes when it is not a type; empty otherwise. */
    public Optional<Variable> getVariable() {
        return variable;
    }

    /** The named type; the unresolved type until validation resolves it. */
    public TypeInfo getClassType() {
        return classType;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }
}
