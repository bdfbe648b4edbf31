/*
 * Renders a SOQL DISTANCE function expression as query text. The shared instance prints the field
 * with the field-identifier printer. It prints the location either as a GEOLOCATION literal from
 * two number clauses or as a bound colon expression. It then appends the unit's string form inside
 * single quotes.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.ColonExpr;
import apex.jorje.data.soql.DistanceFunctionExpr;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.data.soql.Geolocation;
import apex.jorje.data.soql.NumberClause;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

public class DistanceFunctionExprPrinter implements Printer<DistanceFunctionExpr> {
    /**
     * Built once from the shared sub-printers, and get() always returns this same instance.
     */
    private static final Printer<DistanceFunctionExpr> INSTANCE = new DistanceFunctionExprPrinter(
            FieldIdentifierPrinter.get(),
            NumberClausePrinter.get(),
            ColonExprPrinter.get()
    );

    private final Printer<FieldIdentifier> fieldIdentifierPrinter;
    private final Printer<NumberClause> soslNumberClausePrinter;
    private final Printer<ColonExpr> colonExprPrinter;

    private DistanceFunctionExprPrinter(
            Printer<FieldIdentifier> fieldIdentifierPrinter,
            Printer<NumberClause> soslNumberClausePrinter,
            Printer<ColonExpr> colonExprPrinter
    ) {
        this.fieldIdentifierPrinter = fieldIdentifierPrinter;
        this.soslNumberClausePrinter = soslNumberClausePrinter;
        this.colonExprPrinter = colonExprPrinter;
    }

    public static Printer<DistanceFunctionExpr> get() {
        return INSTANCE;
    }

    @Override
    public String print(DistanceFunctionExpr x, final PrintContext ctx) {

        // The match runs exactly one branch, chosen by the location's kind; both branches use ctx,
        // which is why the parameter is final.
        String location = x.location.match(new Geolocation.MatchBlock<String>() {
            @Override
            public String _case(Geolocation.GeolocationLiteral x) {
                return "GEOLOCATION(" + soslNumberClausePrinter.print(x.latitude, ctx) + ", " + soslNumberClausePrinter.print(x.longitude, ctx) + ")";
            }

            @Override
            public String _case(Geolocation.GeolocationExpr x) {
                return colonExprPrinter.print(x.expr, ctx);
            }
        });

        // For example, if the field prints as f and the literal coordinates print as 1 and 2, the
        // result is DISTANCE(f, GEOLOCATION(1, 2), 'unit').
        return "DISTANCE(" + fieldIdentifierPrinter.print(x.field, ctx) + ", " + location + ", '" + x.unit + "')";
    }

}
