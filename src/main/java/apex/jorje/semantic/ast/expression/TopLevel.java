package apex.jorje.semantic.ast.expression;

/**
 * Whether an expression is the outermost expression of its statement, whose value is dropped.
 */
enum TopLevel {
    /**
     * YES for the outermost expression of its statement.
     */
    YES,
    NO
}
