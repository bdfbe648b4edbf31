package apex.jorje.services.printers;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.Search;

import java.util.List;

/**
 * Hands out the printer for each kind of node. Printers reach the printers of their parts through
 * the factory they were built with, so one factory decides how a whole tree is printed.
 */
public interface PrinterFactory {
  Printer<TypeRef> typeRefPrinter();

  /**
   * The list printer calls this once per element, so replacing it changes how each argument
   * prints.
   */
  Printer<Expr> exprPrinter();

  /**
   * Used for every name part, including annotation names and parameter keys.
   */
  Printer<Identifier> identifierPrinter();

  /** Names joined with ".", e.g. {@code a.b.c}. */
  Printer<List<Identifier>> dottedIdentifier();

  /** Expressions joined with ", ", as in an argument list. */
  Printer<List<Expr>> exprListPrinter();

  /** What follows {@code new}, e.g. {@code List<String>{'a'}}. */
  Printer<NewObject> newObjectPrinter();

  /** The text between the brackets of {@code [SELECT ...]}. */
  Printer<Query> queryPrinter();

  /** The text between the brackets of {@code [FIND ...]}. */
  Printer<Search> searchPrinter();

  Printer<Stmnt> stmntPrinter();
}
