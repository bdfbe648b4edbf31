/*
 * Prints each part with the factory's identifier printer and joins the parts with dots.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.Identifier;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;

import java.util.List;
import java.util.stream.Collectors;

/** Prints a dotted name, e.g. {@code Outer.Inner}, one identifier per part. */
public class DottedIdentifierPrinter implements Printer<List<Identifier>> {

  private final PrinterFactory factory;

  public DottedIdentifierPrinter(PrinterFactory factory) {
    this.factory = factory;
  }

  @Override
  public String print(List<Identifier> x, PrintContext ctx) {
    // The identifier printer is fetched from the factory for each part. An empty list prints as
    // the empty string, and a single part prints with no dot.
    return x.stream()
        .map(name -> factory.identifierPrinter().print(name, ctx))
        .collect(Collectors.joining("."));
  }
}
