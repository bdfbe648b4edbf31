/*
 * Builds one line of SOQL by concatenating the clauses in a fixed order, SELECT through the
 * trailing options. Each optional clause contributes its leading space and keyword only when
 * present. Select lists, conditions, WITH, ORDER BY and UPDATE text come from `SoqlClauses`, LIMIT
 * and OFFSET numbers from `NumberClausePrinter`, and table names from `FieldIdentifierPrinter`.
 * Inner queries in `SoqlClauses` call back into this printer through `get()`.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.FromExpr;
import apex.jorje.data.soql.GroupByClause;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.QueryOption;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import java.util.stream.Collectors;

/**
 * Prints a SOQL query clause by clause, in the order {@link Query} lists them, e.g.
 * {@code SELECT Id, Name FROM Account WHERE Name = :n LIMIT 10}; clauses that are not written print
 * nothing.
 */
public class QueryPrinter implements Printer<Query> {
    /**
     * One shared instance; the printer holds no state, so it can be reused for nested queries.
     */
    private static final Printer<Query> INSTANCE = new QueryPrinter();

    private QueryPrinter() {
    }

    public static Printer<Query> get() {
        return INSTANCE;
    }

    @Override
    public String print(Query x, PrintContext ctx) {
        // Several FROM entries are joined with ", ". Tracking and each option add their own
        // leading space, so a full query can end in `LIMIT 10 OFFSET 5 FOR UPDATE`.
        return "SELECT " + SoqlClauses.selectExprs(x.select, ctx)
                + " FROM " + x.from.stream().map(from -> from(from, ctx)).collect(Collectors.joining(", "))
                + x.usingScope.map(scope -> " USING SCOPE " + scope.getValue()).orElse("")
                + x.where.map(where -> " WHERE " + SoqlClauses.where(where, ctx)).orElse("")
                + SoqlClauses.with(x.with, ctx)
                + x.groupBy.map(groupBy -> " GROUP BY " + groupBy(groupBy, ctx)).orElse("")
                + x.having.map(having -> " HAVING " + SoqlClauses.where(having, ctx)).orElse("")
                + SoqlClauses.orderBy(x.orderBy, ctx)
                + x.limit.map(limit -> " LIMIT " + NumberClausePrinter.get().print(limit, ctx)).orElse("")
                + x.offset.map(offset -> " OFFSET " + NumberClausePrinter.get().print(offset, ctx)).orElse("")
                + x.tracking.map(tracking -> " " + tracking).orElse("")
                + SoqlClauses.updateStats(x.updateStats)
                + x.options.stream().map(option -> " " + option(option)).collect(Collectors.joining());
    }

    private static String from(FromExpr x, PrintContext ctx) {
        // The table path is followed by an optional alias: `Account a`.
        return FieldIdentifierPrinter.get().print(x.table, ctx)
                + x.alias.map(alias -> " " + alias.getValue()).orElse("");
    }

    private static String groupBy(GroupByClause x, PrintContext ctx) {
        // Plain grouping lists the fields, and ROLLUP and CUBE wrap them: `GROUP BY ROLLUP(Type,
        // Region)`.
        return x.match(new GroupByClause.MatchBlock<String>() {
            @Override
            public String _case(GroupByClause.GroupByExprs x) {
                return SoqlClauses.fieldExprs(x.exprs, ctx);
            }

            @Override
            public String _case(GroupByClause.GroupByRollup x) {
                return "ROLLUP(" + SoqlClauses.fieldExprs(x.exprs, ctx) + ")";
            }

            @Override
            public String _case(GroupByClause.GroupByCube x) {
                return "CUBE(" + SoqlClauses.fieldExprs(x.exprs, ctx) + ")";
            }
        });
    }

    private static String option(QueryOption x) {
        // Each option maps to its fixed SOQL words; the caller puts a space before each one.
        return x.match(new QueryOption.MatchBlock<String>() {
            @Override
            public String _case(QueryOption.IncludeDeleted x) {
                return "ALL ROWS";
            }

            @Override
            public String _case(QueryOption.LockRows x) {
                return "FOR UPDATE";
            }
        });
    }
}
