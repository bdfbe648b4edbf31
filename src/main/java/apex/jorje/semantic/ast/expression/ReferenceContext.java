package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * The resolved receiver chain in front of a call or a variable: {@code dotted.a.b} in
 * {@code dotted.a.b.c}.
 */
public interface ReferenceContext {

    /** The node to traverse, validate and emit for the receiver. */
    Expression getExpression();

    /** Whether the receiver is nothing, a type or a value. */
    IdentifierContext getContext();

    /** The expression before the names, or {@link Expression#NOOP} when there is none. */
    Expression getDottedExpression();

    /** The type of the receiver, as the given owner sees it. */
    TypeInfo getType(Expression owner);

    /** The emit state of each variable of the chain. */
    Iterable<VariableVisitor.Context> getContexts();

    /** The variables the names resolved to, in order. */
    List<Variable> getVariables();
}
