/*
 * Static helpers that turn the pieces shared by queries and searches into SOQL and SOSL text. They
 * recurse through field expressions, select lists and condition trees. Inner queries are sent to
 * `QueryPrinter`, which in turn calls these helpers, so the two recurse into each other. Values
 * carry a flag saying whether they sit in a LIKE, and that flag changes how string literals are
 * quoted. The list-based clauses return an empty string for an empty list, so callers append them
 * without checking.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.soql.FieldExpr;
import apex.jorje.data.soql.OrderByExpr;
import apex.jorje.data.soql.QueryOp;
import apex.jorje.data.soql.QueryValue;
import apex.jorje.data.soql.SelectExpr;
import apex.jorje.data.soql.UpdateStatsOption;
import apex.jorje.data.soql.WhereExpr;
import apex.jorje.data.soql.WithClause;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.StringLiterals;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Prints the parts that queries and searches share: fields, select lists, conditions, orderings,
 * WITH and UPDATE clauses. Clause printers return their leading space and keyword, or nothing when
 * the clause is not written.
 */
final class SoqlClauses {
    /**
     * No instances; every member is static.
     */
    private SoqlClauses() {
    }

    static String fieldExpr(FieldExpr x, PrintContext ctx) {
        // A field is a plain path, a function over other field expressions, or a distance.
        return x.match(new FieldExpr.MatchBlock<String>() {
            @Override
            public String _case(FieldExpr.FieldPath x) {
                return FieldIdentifierPrinter.get().print(x.field, ctx);
            }

            @Override
            public String _case(FieldExpr.FieldFunction x) {
                // Arguments recurse through `fieldExpr` and are joined inside the function name
                // and parentheses: `COUNT(Id)`, or `COUNT()` with no arguments.
                return x.arguments.stream()
                        .map(argument -> fieldExpr(argument, ctx))
                        .collect(Collectors.joining(", ", x.function.getValue() + "(", ")"));
            }

            @Override
            public String _case(FieldExpr.FieldDistance x) {
                // Distance expressions have their own printer.
                return DistanceFunctionExprPrinter.get().print(x.distance, ctx);
            }
        });
    }

    static String fieldExprs(List<FieldExpr> x, PrintContext ctx) {
        // Comma-separated; an empty list gives an empty string.
        return x.stream().map(field -> fieldExpr(field, ctx)).collect(Collectors.joining(", "));
    }

    static String selectExprs(List<SelectExpr> x, PrintContext ctx) {
        return x.stream().map(select -> selectExpr(select, ctx)).collect(Collectors.joining(", "));
    }

    private static String selectExpr(SelectExpr x, PrintContext ctx) {
        return x.match(new SelectExpr.MatchBlock<String>() {
            @Override
            public String _case(SelectExpr.SelectColumnExpr x) {
                // A column with an alias prints with a space before the alias: `MAX(Amount)
                // maxAmount`.
                return fieldExpr(x.field, ctx) + x.alias.map(alias -> " " + alias.getValue()).orElse("");
            }

            @Override
            public String _case(SelectExpr.SelectInnerQuery x) {
                // A subquery in the select list is wrapped in parentheses: `(SELECT Id FROM
                // Contacts)`.
                return "(" + QueryPrinter.get().print(x.query, ctx) + ")";
            }

            @Override
            public String _case(SelectExpr.SelectTypeOf x) {
                // Each WHEN branch adds its own leading space, and ELSE is optional: `TYPEOF What
                // WHEN Account THEN Phone ELSE Name END`.
                return "TYPEOF " + FieldIdentifierPrinter.get().print(x.field, ctx)
                        + x.whens.stream()
                                .map(when -> " WHEN " + when.type.getValue() + " THEN " + fieldExprs(when.fields, ctx))
                                .collect(Collectors.joining())
                        + x.elseFields.map(fields -> " ELSE " + fieldExprs(fields, ctx)).orElse("") + " END";
            }
        });
    }

    /**
     * A condition as the tree holds it: parentheses only where a {@link WhereExpr.NestedWhereExpr}
     * says they were written.
     */
    static String where(WhereExpr x, PrintContext ctx) {
        return x.match(new WhereExpr.MatchBlock<String>() {
            @Override
            public String _case(WhereExpr.WhereCompoundExpr x) {
                // The operator's `toString` goes between the children, e.g. `a = 1 AND b = 2`. No
                // parentheses are added here, so grouping shows only through nested nodes.
                return x.exprs.stream().map(expr -> where(expr, ctx)).collect(Collectors.joining(" " + x.op + " "));
            }

            @Override
            public String _case(WhereExpr.WhereNotExpr x) {
                return "NOT " + where(x.expr, ctx);
            }

            @Override
            public String _case(WhereExpr.NestedWhereExpr x) {
                return "(" + where(x.expr, ctx) + ")";
            }

            @Override
            public String _case(WhereExpr.WhereOpExpr x) {
                // The LIKE check decides how a string value is quoted: `Name LIKE 'Acme%'`.
                return fieldExpr(x.field, ctx) + " " + x.op + " " + queryValue(x.value, x.op == QueryOp.LIKE, ctx);
            }

            @Override
            public String _case(WhereExpr.WhereOpExprs x) {
                // A value list prints inside parentheses after the operator: `Type IN ('a', 'b')`.
                return x.values.stream()
                        .map(value -> queryValue(value, x.op == QueryOp.LIKE, ctx))
                        .collect(Collectors.joining(", ", fieldExpr(x.field, ctx) + " " + x.op + " (", ")"));
            }

            @Override
            public String _case(WhereExpr.WhereInnerExpr x) {
                // A semi-join wraps the inner query: `Id IN (SELECT AccountId FROM Contact)`.
                return fieldExpr(x.field, ctx) + " " + x.op + " (" + QueryPrinter.get().print(x.inner, ctx) + ")";
            }
        });
    }

    /**
     * @param isLike true for the pattern of a LIKE, whose strings keep their backslashes as written
     */
    static String queryValue(QueryValue x, boolean isLike, PrintContext ctx) {
        return x.match(new QueryValue.MatchBlock<String>() {
            @Override
            public String _case(QueryValue.QueryLiteral x) {
                // The literal's declared type chooses the format in `literal`.
                return literal(x.type, x.literal, isLike);
            }

            @Override
            public String _case(QueryValue.QueryDateFormula x) {
                // LAST_N_DAYS:30, or TODAY for the forms without a number.
                return x.formula.getValue() + x.n.map(n -> ":" + n).orElse("");
            }

            @Override
            public String _case(QueryValue.QueryCurrency x) {
                // Currency values are stored as text and printed unchanged.
                return x.value;
            }

            @Override
            public String _case(QueryValue.QueryBind x) {
                // A bind prints as `:expr` through the colon printer.
                return ColonExprPrinter.get().print(x.expr, ctx);
            }
        });
    }

    private static String literal(LiteralType type, Object literal, boolean isLike) {
        // Each cast assumes the held object matches its declared literal type.
        switch (type) {
            case STRING:
                // The LIKE flag is passed on so pattern strings keep their backslashes.
                return StringLiterals.quote((String) literal, isLike);
            case TRUE:
                return "true";
            case FALSE:
                return "false";
            case NULL:
                return "null";
            // Dates and times always print their seconds, which the ISO formatters do and
            // toString() leaves out when they are zero: 2020-01-31T00:00:00Z.
            case DATE:
                return DateTimeFormatter.ISO_DATE.format((TemporalAccessor) literal);
            case TIME:
                return DateTimeFormatter.ISO_TIME.format((TemporalAccessor) literal);
            case DATETIME:
                return DateTimeFormatter.ISO_DATE_TIME.format((TemporalAccessor) literal);
            case DECIMAL:
                // The plain string form keeps the scale and never switches to exponent notation.
                return ((BigDecimal) literal).toPlainString();
            case DOUBLE:
                // Without the D suffix of Apex and without an exponent, neither of which SOQL takes.
                return BigDecimal.valueOf(((Number) literal).doubleValue()).toPlainString();
            default:
                // Any other type falls back to its `toString`.
                return String.valueOf(literal);
        }
    }

    static String orderBy(List<OrderByExpr> x, PrintContext ctx) {
        // This check is needed because joining an empty list would still emit the " ORDER BY "
        // prefix.
        if (x.isEmpty()) {
            return "";
        }
        // Direction and null ordering print through `toString`, each only when present: `Name DESC
        // NULLS LAST, Id`.
        return x.stream()
                .map(order -> fieldExpr(order.field, ctx)
                        + order.direction.map(direction -> " " + direction).orElse("")
                        + order.nulls.map(nulls -> " " + nulls).orElse(""))
                .collect(Collectors.joining(", ", " ORDER BY ", ""));
    }

    /**
     * Each WITH clause is written with its own keyword, e.g. {@code WITH HIGHLIGHT WITH SNIPPET}.
     */
    static String with(List<WithClause> x, PrintContext ctx) {
        // No empty check is needed here: each clause brings its own " WITH ", so an empty list
        // joins to an empty string.
        return x.stream().map(with -> " WITH " + with.match(new WithClause.MatchBlock<String>() {
            @Override
            public String _case(WithClause.WithIdentifier x) {
                return x.identifier.getValue();
            }

            @Override
            public String _case(WithClause.WithValue x) {
                // Values here are never LIKE patterns, so the flag is false.
                return x.name.getValue() + " = " + queryValue(x.value, false, ctx);
            }

            @Override
            public String _case(WithClause.WithDataCategories x) {
                // Geography__c AT usa__c AND Product__c BELOW (a__c, b__c)
                return x.categories.stream()
                        .map(category -> category.group.getValue() + " " + category.op + " "
                                + (category.categories.size() == 1 ? category.categories.get(0).getValue()
                                        : category.categories.stream().map(Identifier::getValue)
                                                .collect(Collectors.joining(", ", "(", ")"))))
                        .collect(Collectors.joining(" AND ", "DATA CATEGORY ", ""));
            }
        })).collect(Collectors.joining());
    }

    static String updateStats(List<UpdateStatsOption> x) {
        // Without this check, an empty list would still print " UPDATE ".
        if (x.isEmpty()) {
            return "";
        }
        // The options share one UPDATE keyword: `UPDATE VIEWSTAT, TRACKING`.
        return x.stream().map(option -> option.match(new UpdateStatsOption.MatchBlock<String>() {
            @Override
            public String _case(UpdateStatsOption.UpdateViewStat x) {
                return "VIEWSTAT";
            }

            @Override
            public String _case(UpdateStatsOption.UpdateTracking x) {
                return "TRACKING";
            }
        })).collect(Collectors.joining(", ", " UPDATE ", ""));
    }
}
