/*
 * Turns an expression tree back into source text. print scores the node once, then prints each
 * child through bracket, which compares the child's score with the parent's. bracket adds
 * parentheses when the child binds looser, or binds equally on a side where that would change
 * grouping. bracket calls back into print, so the recursion walks the whole tree, while type
 * references, identifiers, argument lists, object creation and queries go to printers from the
 * factory with the same context.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.ast.VersionRef;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;
import apex.jorje.services.printers.StringLiterals;

import java.util.Objects;
import java.util.Optional;

/** Pretty printer for expression nodes. */
public class ExprPrinter implements Printer<Expr> {

  private final PrinterFactory factory;

  public ExprPrinter(PrinterFactory factory) {
    this.factory = factory;
  }

  /**
   * The receiver is bracketed when its precedence is below the score of the access that holds it;
   * only primary expressions stay bare, so a.b().c and (x + y).c both come out right.
   */
  private String printDottedExpr(Optional<Expr> x, Integer score, PrintContext ctx) {
    return x.map(
            expr ->
                bracket(expr, score, false, ctx) + ".")
        .orElse("");
  }

  /**
   * Same as the dotted form but ends with the null-safe ?. operator; an absent receiver prints
   * nothing.
   */
  private String printSafeExpr(Optional<Expr> x, Integer score, PrintContext ctx) {
    return x.map(
            expr -> bracket(expr, score, false, ctx) + "?.")
        .orElse("");
  }

  @Override
  public String print(Expr x, PrintContext ctx) {
    // This score is the outer level for every child printed below, so all bracket calls in one
    // node compare against it.
    Integer score = ExprPrecedenceComparator.INSTANCE.score(x);
    return x.match(
        new Expr.MatchBlock<String>() {
          @Override
          public String _case(Expr.AssignmentExpr x) {
            // The left side is bracketed on equal precedence and the right is not, so a = (b = c)
            // prints as a = b = c, while an assignment on the left keeps its parentheses.
            return bracket(x.left, score, true, ctx)
                + " "
                + x.op
                + " "
                + bracket(x.right, score, false, ctx);
          }

          @Override
          public String _case(Expr.TernaryExpr x) {
            // Only the condition is bracketed on equal precedence, so a ternary in either branch
            // prints bare while a ternary used as the condition is wrapped.
            return bracket(x.condition, score, true, ctx)
                + " ? "
                + bracket(x.trueExpr, score, false, ctx)
                + " : "
                + bracket(x.falseExpr, score, false, ctx);
          }

          @Override
          public String _case(Expr.NullCoalescingExpr x) {
            return bracket(x.left, score, true, ctx) + " ?? " + bracket(x.right, score, false, ctx);
          }

          @Override
          public String _case(Expr.PrefixExpr x) {
            // The operator text is joined to the operand with no space; an operand scoring below
            // prefix level, such as an addition, gets parentheses.
            return x.op + bracket(x.expr, score, false, ctx);
          }

          @Override
          public String _case(Expr.BinaryExpr x) {
            // Equal precedence brackets both sides, so a - (b - c) keeps its parentheses and the
            // grouping is preserved for every operator.
            return bracket(x.left, score, true, ctx) + " " + x.op + " " + bracket(x.right, score, true, ctx);
          }

          @Override
          public String _case(Expr.CastExpr x) {
            // The operand goes through bracket, so a cast of a lower-precedence expression is
            // printed with parentheses around it.
            return "("
                + factory.typeRefPrinter().print(x.type, ctx)
                + ")"
                + bracket(x.expr, score, false, ctx);
          }

          @Override
          public String _case(Expr.InstanceOf x) {
            // A comparison on the left is wrapped, since equal precedence is bracketed here; the
            // type follows unbracketed.
            return bracket(x.expr, score, true, ctx)
                + " instanceof "
                + factory.typeRefPrinter().print(x.type, ctx);
          }

          @Override
          public String _case(Expr.BooleanExpr x) {
            // With AND at 4, (a AND b) AND c keeps its parentheses, while a AND (b AND c) prints
            // with none.
            return bracket(x.left, score, true, ctx)
                + " "
                + x.op
                + " "
                + bracket(x.right, score, false, ctx);
          }

          @Override
          public String _case(Expr.TriggerVariableExpr x) {
            return "Trigger." + factory.identifierPrinter().print(x.variable, ctx);
          }

          @Override
          public String _case(Expr.PackageVersionExpr x) {
            // A structured reference with major 1 and minor 2 prints as Package.Version.1.2; a
            // request reference prints Package.Version.Request.
            return "Package.Version."
                + x.version.match(
                    new VersionRef.MatchBlock<String>() {
                      @Override
                      public String _case(VersionRef.StructuredVersion x) {
                        return x.major + "." + x.minor;
                      }

                      @Override
                      public String _case(VersionRef.RequestVersion x) {
                        return "Request";
                      }
                    });
          }

          @Override
          public String _case(Expr.PostfixExpr x) {
            // Only an operand below postfix level, such as a cast, is wrapped.
            return bracket(x.expr, score, false, ctx) + x.op;
          }

          @Override
          public String _case(Expr.ArrayExpr x) {
            // The index goes straight to print with no bracket because the square brackets already
            // delimit it.
            return bracket(x.expr, score, false, ctx) + "[" + print(x.index, ctx) + "]";
          }

          @Override
          public String _case(Expr.VariableExpr x) {
            // isSafeNav chooses between ?. and . after the receiver; with no receiver only the
            // names are printed.
            String prefix = x.isSafeNav ? printSafeExpr(x.dottedExpr, score, ctx) : printDottedExpr(x.dottedExpr, score, ctx);
            return prefix + factory.dottedIdentifier().print(x.names, ctx);
          }

          @Override
          public String _case(Expr.MethodCallExpr x) {
            String prefix = x.isSafeNav ? printSafeExpr(x.dottedExpr, score, ctx) : printDottedExpr(x.dottedExpr, score, ctx);
            return prefix
                + factory.dottedIdentifier().print(x.names, ctx)
                + "("
                + factory.exprListPrinter().print(x.inputParameters, ctx)
                + ")";
          }

          @Override
          public String _case(Expr.JavaMethodCallExpr x) {
            return "java : "
                + factory.dottedIdentifier().print(x.names, ctx)
                + "("
                + factory.exprListPrinter().print(x.inputParameters, ctx)
                + ")";
          }

          @Override
          public String _case(Expr.JavaVariableExpr x) {
            return "java : " + factory.dottedIdentifier().print(x.names, ctx);
          }

          @Override
          public String _case(Expr.SuperMethodCallExpr x) {
            return "super(" + factory.exprListPrinter().print(x.inputParameters, ctx) + ")";
          }

          @Override
          public String _case(Expr.SuperVariableExpr x) {
            return "super";
          }

          @Override
          public String _case(Expr.ThisMethodCallExpr x) {
            return "this(" + factory.exprListPrinter().print(x.inputParameters, ctx) + ")";
          }

          @Override
          public String _case(Expr.ThisVariableExpr x) {
            return "this";
          }

          @Override
          public String _case(Expr.ClassRefExpr x) {
            return factory.typeRefPrinter().print(x.type, ctx) + ".class";
          }

          @Override
          public String _case(Expr.LiteralExpr x) {
            // Objects.toString prints a null literal as the text null; a DOUBLE gets a D suffix
            // and a LONG an L, so a LONG of 5 prints as 5L, and other types print unchanged.
            String value = Objects.toString(x.literal);
            if (x.type == LiteralType.STRING) {
              // The value is quoted with its escapes put back.
              return StringLiterals.quote(value, false);
            } else if (x.type == LiteralType.DOUBLE) {
              return value + "D";
            } else if (x.type == LiteralType.LONG) {
              return value + "L";
            } else {
              return value;
            }
          }

          @Override
          public String _case(Expr.NewExpr x) {
            return "new " + factory.newObjectPrinter().print(x.creator, ctx);
          }

          @Override
          public String _case(Expr.NestedExpr x) {
            // The source's own parentheses are printed with inner spaces; since this node scores
            // as primary, no extra pair is added around it.
            return "( " + print(x.expr, ctx) + " )";
          }

          @Override
          public String _case(Expr.SoqlExpr x) {
            return "[" + factory.queryPrinter().print(x.query, ctx) + "]";
          }

          @Override
          public String _case(Expr.SoslExpr x) {
            return "[" + factory.searchPrinter().print(x.search, ctx) + "]";
          }
        });
  }

  /**
   * Inside a * b at 9, a child b + c at 8 becomes (b + c); in a = b + c the child scores 8, above
   * 0, and stays bare.
   */
  private String bracket(
      Expr expr, Integer outerPrecedence, boolean bracketOnEquals, PrintContext ctx) {
    Integer innerPrecedence = ExprPrecedenceComparator.INSTANCE.score(expr);
    int comparison = innerPrecedence.compareTo(outerPrecedence);
    boolean needsBracket = comparison < 0 || (comparison == 0 && bracketOnEquals);
    return needsBracket ? "(" + print(expr, ctx) + ")" : print(expr, ctx);
  }
}
