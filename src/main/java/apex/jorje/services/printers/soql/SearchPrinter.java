package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.FindClause;
import apex.jorje.data.soql.ReturningExpr;
import apex.jorje.data.soql.Search;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import java.util.stream.Collectors;

/**
 * Prints a SOSL search clause by clause, in the order {@link Search} lists them, e.g.
 * {@code FIND 'acme*' IN NAME FIELDS RETURNING Account(Id, Name WHERE Type = 'x' LIMIT 5)};
 * clauses that are not written print nothing.
 */
public class SearchPrinter implements Printer<Search> {
    private static final Printer<Search> INSTANCE = new SearchPrinter();

    private SearchPrinter() {
    }

    public static Printer<Search> get() {
        return INSTANCE;
    }

    @Override
    public String print(Search x, PrintContext ctx) {
        return "FIND " + find(x.find, ctx)
                + x.searchGroup.map(group -> " IN " + group.getValue() + " FIELDS").orElse("")
                + (x.returning.isEmpty() ? "" : x.returning.stream()
                        .map(returning -> returning(returning, ctx))
                        .collect(Collectors.joining(", ", " RETURNING ", "")))
                + SoqlClauses.with(x.with, ctx)
                + x.limit.map(limit -> " LIMIT " + NumberClausePrinter.get().print(limit, ctx)).orElse("")
                + SoqlClauses.updateStats(x.updateStats);
    }

    private static String find(FindClause x, PrintContext ctx) {
        return x.match(new FindClause.MatchBlock<String>() {
            @Override
            public String _case(FindClause.FindString x) {
                // The search text goes back between quotes as held: its backslashes escape the
                // search syntax (\*, \?) and the quotes, and are part of the text.
                return "'" + x.value + "'";
            }

            @Override
            public String _case(FindClause.FindExpr x) {
                // A bound search text keeps its colon: FIND :term.
                return ColonExprPrinter.get().print(x.expr, ctx);
            }
        });
    }

    /**
     * The object alone, or with its fields and clauses in parentheses when any is written.
     */
    private static String returning(ReturningExpr x, PrintContext ctx) {
        // Each clause carries its leading space, so they follow the fields directly: Account(Id
        // WHERE Type = 'x').
        String clauses = x.where.map(where -> " WHERE " + SoqlClauses.where(where, ctx)).orElse("")
                + SoqlClauses.orderBy(x.orderBy, ctx)
                + x.limit.map(limit -> " LIMIT " + NumberClausePrinter.get().print(limit, ctx)).orElse("")
                + x.offset.map(offset -> " OFFSET " + NumberClausePrinter.get().print(offset, ctx)).orElse("");
        // An object with neither fields nor clauses prints bare, without empty parentheses.
        if (x.fields.isEmpty() && clauses.isEmpty()) {
            return x.name.getValue();
        }
        return x.name.getValue() + "(" + SoqlClauses.selectExprs(x.fields, ctx) + clauses + ")";
    }
}
