/*
 * Returns the identifier's stored value unchanged; the context is ignored and nothing is quoted or
 * escaped.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.Identifier;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

/** Prints a name as written. */
public class IdentifierPrinter implements Printer<Identifier> {

  @Override
  public String print(Identifier x, PrintContext ctx) {
    return x.getValue();
  }
}
