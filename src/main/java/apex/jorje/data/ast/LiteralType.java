package apex.jorje.data.ast;

/**
 * The kind of a literal. Each kind fixes the Java type of the value held with it
 * ({@link Expr.LiteralExpr#literal}, and a query literal's value).
 */
public enum LiteralType {
    /**
     * A {@code String}, already unescaped.
     */
    STRING,
    /**
     * An {@code Integer}.
     */
    INTEGER,
    /**
     * A {@code Long}, written with an {@code L} suffix.
     */
    LONG,
    /**
     * A {@code Double}, written with a {@code D} suffix (or a decimal before version 162).
     */
    DOUBLE,
    /**
     * A {@code BigDecimal}, with the scale as written.
     */
    DECIMAL,
    /**
     * {@code Boolean.TRUE}.
     */
    TRUE,
    /**
     * {@code Boolean.FALSE}.
     */
    FALSE,
    /**
     * No value: the literal is null.
     */
    NULL,
    /**
     * A {@code java.time.temporal.Temporal} holding a date.
     */
    DATE,
    /**
     * A {@code java.time.temporal.Temporal} holding a time.
     */
    TIME,
    /**
     * A {@code java.time.temporal.Temporal} holding a date and time.
     */
    DATETIME
}
