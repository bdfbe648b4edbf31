package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.ColonExpr;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterUtil;

/**
 * Prints a bind, {@code :expr}, with the expression printed by the standard factory.
 */
public class ColonExprPrinter implements Printer<ColonExpr> {
    /**
     * One instance serves all query printers; it holds no factory, because print looks the factory
     * up each time.
     */
    private static final Printer<ColonExpr> INSTANCE = new ColonExprPrinter();

    private ColonExprPrinter() {
    }

    public static Printer<ColonExpr> get() {
        return INSTANCE;
    }

    @Override
    public String print(ColonExpr x, PrintContext ctx) {
        // The factory is looked up when printing, not when this class initializes, because the
        // standard factory's query printers in turn reach this printer.
        return ":" + PrinterUtil.get().getFactory().exprPrinter().print(x.expr, ctx);
    }
}
