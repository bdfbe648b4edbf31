package apex.jorje.semantic.ast.expression;

/**
 * The kind of qualifier in front of a name: none, a type (a static reference) or a value.
 */
public enum IdentifierContext {
    /**
     * NONE is the context of a name without a qualifier, as given by EmptyReferenceExpression.
     */
    NONE,
    STATIC,
    OBJECT
}
