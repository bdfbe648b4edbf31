/*
 * Stands for the absent receiver of an unqualified member or call. It has no children, emits
 * nothing and takes the enclosing type as its type. As a ReferenceContext it reports no qualifier
 * kind, a NOOP dotted expression and no variables or contexts, so a lookup through it starts from
 * the owner's defining type.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The reference of an unqualified name or call: no receiver, so the owner's own type is searched.
 */
public class EmptyReferenceExpression extends Expression implements ReferenceContext {

    /**
     * Package-private, so only classes in this package can create one.
     */
    EmptyReferenceExpression(AstNode owner) {
        super(owner);
    }

    public static boolean isEmptyReference(ReferenceContext reference) {
        return reference instanceof EmptyReferenceExpression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The type is the defining type itself. For example, inside class Foo, an unqualified
        // reference has type Foo.
        setType(getDefiningType());
    }

    /**
     * No code is generated, since an absent receiver has no value to push.
     */
    @Override
    public void emit(Emitter emitter) {
    }

    @Override
    public Expression getExpression() {
        return this;
    }

    @Override
    public IdentifierContext getContext() {
        return IdentifierContext.NONE;
    }

    @Override
    public Expression getDottedExpression() {
        // Returns the NOOP expression rather than null, so callers need no null check.
        return Expression.NOOP;
    }

    @Override
    public TypeInfo getType(Expression owner) {
        // Uses the defining type of the given owner, not of this node.
        return owner.getDefiningType();
    }

    @Override
    public Iterable<VariableVisitor.Context> getContexts() {
        return ImmutableList.of();
    }

    @Override
    public List<Variable> getVariables() {
        return ImmutableList.of();
    }
}
