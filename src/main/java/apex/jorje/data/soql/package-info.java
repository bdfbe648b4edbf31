/**
 * The data tree of SOQL queries and SOSL searches written inside Apex, {@code [SELECT ...]} and
 * {@code [FIND ...]}, in the same shape as {@link apex.jorje.data.ast}: sum types with nested
 * variants and {@code match}, single-shape final classes, and enums for data-free values.
 *
 * <p>A bind {@code :expr} ({@link apex.jorje.data.soql.ColonExpr}) holds an Apex expression of
 * {@link apex.jorje.data.ast.Expr}.
 */
package apex.jorje.data.soql;
