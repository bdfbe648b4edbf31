package apex.jorje.semantic.ast.expression;

/**
 * One {@code :expr} bind of an inline query or search: the Apex expression and the name the query
 * runtime knows its value by.
 */
public final class BindExpression {

    private final String name;
    private final Expression expression;

    /**
     * Only BindExpressions builds these. It prints each parsed bind to get its name, so two binds
     * that print alike get the same name.
     */
    BindExpression(String name, Expression expression) {
        this.name = name;
        this.expression = expression;
    }

    /** The bind's expression as written without the colon, e.g. {@code acc.Name}. */
    public String getName() {
        return name;
    }

    public Expression getExpression() {
        return expression;
    }
}
