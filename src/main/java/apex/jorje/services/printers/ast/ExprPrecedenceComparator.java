/*
 * Ranks every expression node by how tightly it binds, from 12 for primary forms such as
 * variables, calls and literals down to 0 for assignment, so a printer can decide where
 * parentheses are needed. score dispatches on the node kind through a match block, and binary and
 * boolean nodes are split further by their operator. compare orders two nodes by score, so the
 * looser-binding node sorts first. No state is kept, and callers share one instance.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.Expr;

import java.util.Comparator;

/** Comparator for expression precedence. */
class ExprPrecedenceComparator implements Comparator<Expr> {

  /**
   * The private constructor makes this the only instance.
   */
  static final ExprPrecedenceComparator INSTANCE = new ExprPrecedenceComparator();
  /**
   * Higher values bind tighter; a child scoring below its parent must be parenthesized when
   * printed inside it.
   */
  private static final Integer PRIMARY = 12;
  private static final Integer POSTFIX = 11;
  private static final Integer PREFIX = 10;
  private static final Integer MULTIPLY_DIVIDE = 9;
  private static final Integer ADD_SUBTRACT = 8;
  private static final Integer SHIFT = 7;
  private static final Integer COMPARISON = 6;
  private static final Integer BITWISE = 5;
  private static final Integer AND = 4;
  private static final Integer OR = 3;
  private static final Integer NULL_COALESCING = 2;
  private static final Integer TERNARY = 1;
  private static final Integer ASSIGNMENT = 0;

  private ExprPrecedenceComparator() {}

  /**
   * Negative when l binds looser than r: a + b (8) against a * b (9) gives a result below zero.
   */
  @Override
  public int compare(Expr l, Expr r) {
    return score(l).compareTo(score(r));
  }

  /**
   * An operator missing from the binary or boolean switch throws UnsupportedOperationException
   * instead of being given a level.
   */
  Integer score(Expr expr) {
    return expr.match(
        new Expr.MatchBlock<Integer>() {
          @Override
          public Integer _case(Expr.AssignmentExpr x) {
            return ASSIGNMENT;
          }

          @Override
          public Integer _case(Expr.TernaryExpr x) {
            return TERNARY;
          }

          @Override
          public Integer _case(Expr.NullCoalescingExpr x) {
            return NULL_COALESCING;
          }

          @Override
          public Integer _case(Expr.PrefixExpr x) {
            return PREFIX;
          }

          @Override
          public Integer _case(Expr.BinaryExpr x) {
            // Only arithmetic, shift and bitwise operators are scored here; comparison and logical
            // AND/OR operators are scored in the BooleanExpr case.
            switch (x.op) {
              case ADDITION:
              case SUBTRACTION:
                return ADD_SUBTRACT;
              case MULTIPLICATION:
              case DIVISION:
                return MULTIPLY_DIVIDE;
              case LEFT_SHIFT:
              case RIGHT_SHIFT:
              case UNSIGNED_RIGHT_SHIFT:
                return SHIFT;
              // XOR, AND and OR share one bitwise level, so none of them binds tighter than
              // another.
              case XOR:
              case AND:
              case OR:
                return BITWISE;
              default:
                throw new UnsupportedOperationException("unknown op: " + x.op);
            }
          }

          // A cast binds like a prefix operator, so an operand below 10, such as an addition,
          // needs parentheses.
          @Override
          public Integer _case(Expr.CastExpr x) {
            return PREFIX;
          }

          // instanceof ranks with the relational comparisons at 6.
          @Override
          public Integer _case(Expr.InstanceOf x) {
            return COMPARISON;
          }

          @Override
          public Integer _case(Expr.BooleanExpr x) {
            // Equality and relational operators share one level; AND scores above OR, so an AND
            // nested under an OR prints bare while an OR under an AND gets parentheses.
            switch (x.op) {
              case DOUBLE_EQUAL:
              case TRIPLE_EQUAL:
              case NOT_TRIPLE_EQUAL:
              case NOT_EQUAL:
              case ALT_NOT_EQUAL:
              case LESS_THAN:
              case GREATER_THAN:
              case LESS_THAN_EQUAL:
              case GREATER_THAN_EQUAL:
                return COMPARISON;
              case AND:
                return AND;
              case OR:
                return OR;
              default:
                throw new UnsupportedOperationException("unknown op: " + x.op);
            }
          }

          // Trigger and package-version references, like the other primary forms below, are atoms
          // that ExprPrinter never wraps in added parentheses.
          @Override
          public Integer _case(Expr.TriggerVariableExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.PackageVersionExpr x) {
            return PRIMARY;
          }

          // Postfix sits one level below primary, so a variable operand stays bare but a prefix or
          // cast operand is bracketed.
          @Override
          public Integer _case(Expr.PostfixExpr x) {
            return POSTFIX;
          }

          @Override
          public Integer _case(Expr.ArrayExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.VariableExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.MethodCallExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.JavaMethodCallExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.JavaVariableExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.SuperMethodCallExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.SuperVariableExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.ThisMethodCallExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.ThisVariableExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.ClassRefExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.LiteralExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.NewExpr x) {
            return PRIMARY;
          }

          // An explicitly parenthesized expression is already a single unit, so it scores as
          // primary.
          @Override
          public Integer _case(Expr.NestedExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.SoqlExpr x) {
            return PRIMARY;
          }

          @Override
          public Integer _case(Expr.SoslExpr x) {
            return PRIMARY;
          }
        });
  }
}
