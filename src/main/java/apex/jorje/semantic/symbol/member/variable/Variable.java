package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Anything a name in an expression can resolve to: a field, a property or a local.
 */
public interface Variable extends Member {

    /**
     * The declared type of the value, which loads cast to.
     */
    TypeInfo getType();

    <R, C> R accept(VariableVisitor<R, C> visitor, C context);
}
