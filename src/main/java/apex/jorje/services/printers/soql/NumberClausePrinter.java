package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.ColonExpr;
import apex.jorje.data.soql.NumberClause;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

/**
 * Prints a query number: a literal as written, e.g. {@code -122.4}, or a bind such as
 * {@code :maxRows}.
 */
public class NumberClausePrinter implements Printer<NumberClause> {
    /**
     * ColonExprPrinter is initialized while this field is built; that works because it reaches the
     * factory only when printing.
     */
    private static final Printer<NumberClause> INSTANCE = new NumberClausePrinter(ColonExprPrinter.get());

    private final Printer<ColonExpr> colonExprPrinter;

    private NumberClausePrinter(Printer<ColonExpr> colonExprPrinter) {
        this.colonExprPrinter = colonExprPrinter;
    }

    public static Printer<NumberClause> get() {
        return INSTANCE;
    }

    @Override
    public String print(NumberClause x, final PrintContext ctx) {
        return x.match(new NumberClause.MatchBlock<String>() {
            @Override
            public String _case(NumberClause.NumberLiteral x) {
                // The plain form keeps the sign and scale as written and never switches to an
                // exponent, which SOQL does not accept.
                return x.value.toPlainString();
            }

            @Override
            public String _case(NumberClause.NumberExpr x) {
                // A bind keeps its colon: LIMIT :maxRows.
                return colonExprPrinter.print(x.expr, ctx);
            }
        });
    }
}
