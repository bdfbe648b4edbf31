package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.Expr;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Prints expressions separated by ", ", as in an argument list; each one is printed whole, since
 * the comma binds looser than any operator.
 */
public class ExprListPrinter implements Printer<List<Expr>> {

  private final PrinterFactory factory;

  public ExprListPrinter(PrinterFactory factory) {
    this.factory = factory;
  }

  @Override
  public String print(List<Expr> x, PrintContext ctx) {
    // Each element goes through the factory's expression printer. An empty list prints as "", and
    // a single expression has no comma.
    return x.stream()
        .map(expr -> factory.exprPrinter().print(expr, ctx))
        .collect(Collectors.joining(", "));
  }
}
