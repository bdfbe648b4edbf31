package apex.jorje.services.printers;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.Search;
import apex.jorje.services.printers.ast.DottedIdentifierPrinter;
import apex.jorje.services.printers.ast.ExprListPrinter;
import apex.jorje.services.printers.ast.ExprPrinter;
import apex.jorje.services.printers.ast.IdentifierPrinter;
import apex.jorje.services.printers.ast.NewObjectPrinter;
import apex.jorje.services.printers.ast.StmntPrinter;
import apex.jorje.services.printers.ast.TypeRefPrinter;
import apex.jorje.services.printers.soql.QueryPrinter;
import apex.jorje.services.printers.soql.SearchPrinter;

import java.util.List;

/**
 * The factory that prints trees back to plain Apex source. Its printers are stateless, so each is
 * built once, with this factory, and shared.
 */
public final class StandardPrinterFactory implements PrinterFactory {
  /**
   * Each is assigned once in the constructor and returned as is, so every getter always gives the
   * same instance.
   */
  private final Printer<TypeRef> typeRefPrinter;
  private final Printer<Expr> exprPrinter;
  private final Printer<Identifier> identifierPrinter;
  private final Printer<List<Identifier>> dottedIdentifier;
  private final Printer<List<Expr>> exprListPrinter;
  private final Printer<NewObject> newObjectPrinter;
  private final Printer<Stmnt> stmntPrinter;

  /**
   * Package-private: only code in this package builds one, as PrinterUtil does.
   */
  StandardPrinterFactory() {
    // The printers only keep the factory; none of them calls it before it is complete.
    this.typeRefPrinter = new TypeRefPrinter(this);
    this.exprPrinter = new ExprPrinter(this);
    // The identifier printer needs no factory, since it prints the name as written.
    this.identifierPrinter = new IdentifierPrinter();
    this.dottedIdentifier = new DottedIdentifierPrinter(this);
    this.exprListPrinter = new ExprListPrinter(this);
    this.newObjectPrinter = new NewObjectPrinter(this);
    this.stmntPrinter = new StmntPrinter(this);
  }

  @Override
  public Printer<TypeRef> typeRefPrinter() {
    return typeRefPrinter;
  }

  @Override
  public Printer<Expr> exprPrinter() {
    return exprPrinter;
  }

  @Override
  public Printer<Identifier> identifierPrinter() {
    return identifierPrinter;
  }

  @Override
  public Printer<List<Identifier>> dottedIdentifier() {
    return dottedIdentifier;
  }

  @Override
  public Printer<List<Expr>> exprListPrinter() {
    return exprListPrinter;
  }

  @Override
  public Printer<NewObject> newObjectPrinter() {
    return newObjectPrinter;
  }

  /**
   * The query and search printers are shared singletons: their binds go through this standard
   * factory, by way of {@link PrinterUtil}.
   */
  @Override
  public Printer<Query> queryPrinter() {
    // Not held in a field. Because binds go through the standard factory, any other PrinterFactory
    // that hands out this printer still prints query binds the standard way.
    return QueryPrinter.get();
  }

  @Override
  public Printer<Search> searchPrinter() {
    return SearchPrinter.get();
  }

  @Override
  public Printer<Stmnt> stmntPrinter() {
    return stmntPrinter;
  }
}
