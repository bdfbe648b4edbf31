package apex.jorje.semantic.ast.expression;

/**
 * How a chain of names is used: as the receiver of a method call, read, written, or only named.
 */
public enum ReferenceType {
    METHOD,
    LOAD,
    STORE,
    /**
     * Used when a dotted name is looked up as a type only, as for a query's FROM or a search's
     * RETURNING name.
     */
    NONE
}
