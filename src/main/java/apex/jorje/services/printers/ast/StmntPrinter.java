/*
 * Renders each statement node as one line of Apex source by matching its variant and recursing
 * through `print` for nested statements. Expressions, types, identifiers and modifiers are handed
 * to printers from the shared factory. Nested blocks, loop bodies, catch blocks and finally blocks
 * all pass back through `print`, so any depth of nesting stays on a single line with single spaces
 * between parts. Declarations, for-loop controls, switch when-blocks and when-cases are separate
 * node kinds, so private helpers outside the match handle them. The declaration helper serves both
 * declaration statements and C-style loop inits. An upsert's external id goes through the query
 * field-path printer.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.CatchBlock;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.ForControl;
import apex.jorje.data.ast.ForInit;
import apex.jorje.data.ast.IfBlock;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;
import apex.jorje.services.printers.soql.FieldIdentifierPrinter;

import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Prints a statement back to source on one line: parts separated by single spaces, blocks as
 * {@code { a; b; }}. A variable declaration prints as modifiers, type, declarators and a
 * semicolon, e.g. {@code private static final Integer v1 = 5;}.
 */
public class StmntPrinter implements Printer<Stmnt> {

  /**
   * Supplies the expression, type, identifier and list printers looked up in each case.
   */
  private final PrinterFactory factory;
  /**
   * Built once from the same factory and reused for every declaration's modifiers.
   */
  private final ModifierPrinter modifierPrinter;

  public StmntPrinter(PrinterFactory factory) {
    this.factory = factory;
    this.modifierPrinter = new ModifierPrinter(factory);
  }

  @Override
  public String print(Stmnt x, PrintContext ctx) {
    // Inside the match block, calls to `print(stmnt, ctx)` recurse into this printer's `print`,
    // with the same context passed down to every nested statement.
    return x.match(
        new Stmnt.MatchBlock<String>() {
          @Override
          public String _case(Stmnt.BlockStmnt x) {
            // This check is needed because joining an empty list with prefix "{ " and suffix " }"
            // would give `{  }` with two spaces. The empty block prints as `{}` instead.
            if (x.stmnts.isEmpty()) {
              return "{}";
            }
            // Statements are separated by single spaces, e.g. `{ x = 1; return x; }`.
            return x.stmnts.stream()
                .map(stmnt -> print(stmnt, ctx))
                .collect(Collectors.joining(" ", "{ ", " }"));
          }

          @Override
          public String _case(Stmnt.ExpressionStmnt x) {
            return expr(x.expr) + ";";
          }

          @Override
          public String _case(Stmnt.ReturnStmnt x) {
            // With no value this prints `return;`, with no space before the semicolon. With a
            // value it prints `return x;`.
            return "return" + x.expr.map(expr -> " " + expr(expr)).orElse("") + ";";
          }

          @Override
          public String _case(Stmnt.ThrowStmnt x) {
            return "throw " + expr(x.expr) + ";";
          }

          @Override
          public String _case(Stmnt.BreakStmnt x) {
            return "break;";
          }

          @Override
          public String _case(Stmnt.ContinueStmnt x) {
            return "continue;";
          }

          @Override
          public String _case(Stmnt.DmlInsertStmnt x) {
            // `dml` returns the keyword, the optional mode and a trailing space, so the records
            // follow directly: a mode named `user` gives `insert as user accs;`.
            return dml("insert", x.runAsMode) + expr(x.expr) + ";";
          }

          @Override
          public String _case(Stmnt.DmlUpdateStmnt x) {
            return dml("update", x.runAsMode) + expr(x.expr) + ";";
          }

          @Override
          public String _case(Stmnt.DmlUpsertStmnt x) {
            // The external id field, when written, follows the records: upsert accounts Key__c;
            return dml("upsert", x.runAsMode)
                + expr(x.expr)
                + x.id.map(id -> " " + FieldIdentifierPrinter.get().print(id, ctx)).orElse("")
                + ";";
          }

          @Override
          public String _case(Stmnt.DmlDeleteStmnt x) {
            return dml("delete", x.runAsMode) + expr(x.expr) + ";";
          }

          @Override
          public String _case(Stmnt.DmlUndeleteStmnt x) {
            return dml("undelete", x.runAsMode) + expr(x.expr) + ";";
          }

          @Override
          public String _case(Stmnt.DmlMergeStmnt x) {
            // The two expressions print in node order, separated by a space: `merge a b;`.
            return dml("merge", x.runAsMode) + expr(x.expr1) + " " + expr(x.expr2) + ";";
          }

          @Override
          public String _case(Stmnt.WhileLoop x) {
            // `body` supplies the space before the statement, or a bare `;` when there is none,
            // giving `while (x);`.
            return "while (" + expr(x.condition) + ")" + body(x.stmnt);
          }

          @Override
          public String _case(Stmnt.DoLoop x) {
            // The body is mandatory here, so it is printed directly: `do { i++; } while (i < 5);`.
            return "do " + print(x.stmnt, ctx) + " while (" + expr(x.condition) + ");";
          }

          @Override
          public String _case(Stmnt.IfElseBlock x) {
            // The first block is the if, the others are else ifs.
            String ifs =
                x.ifBlocks.stream().map(this::ifBlock).collect(Collectors.joining(" else "));
            // Joining with " else " turns each `if` after the first into an `else if`, and the
            // optional else block is added last: `if (a) { x; } else if (b) { y; } else { z; }`.
            return ifs + x.elseBlock.map(block -> " else " + print(block.stmnt, ctx)).orElse("");
          }

          @Override
          public String _case(Stmnt.RunAsBlock x) {
            // The arguments go through the list printer and the block follows after a space:
            // `System.runAs(u) { ... }`.
            return "System.runAs("
                + factory.exprListPrinter().print(x.inputParameters, ctx)
                + ") "
                + print(x.stmnt, ctx);
          }

          @Override
          public String _case(Stmnt.TryCatchFinallyBlock x) {
            // The builder collects the try block and then each catch in list order, e.g. `try {
            // ... } catch (Exception e) { ... }`.
            StringBuilder builder = new StringBuilder("try ").append(print(x.tryBlock, ctx));
            for (CatchBlock catchBlock : x.catchBlocks) {
              builder
                  .append(" catch (")
                  .append(factory.typeRefPrinter().print(catchBlock.type, ctx))
                  .append(" ")
                  .append(name(catchBlock.variableName, ctx))
                  .append(") ")
                  .append(print(catchBlock.stmnt, ctx));
            }
            // The finally part is appended only when the node has one.
            x.finallyBlock.ifPresent(
                finallyBlock -> builder.append(" finally ").append(print(finallyBlock.stmnt, ctx)));
            return builder.toString();
          }

          @Override
          public String _case(Stmnt.VariableDeclStmnt x) {
            // `variableDecls` leaves out the semicolon so the for-loop init can reuse it; the
            // statement adds the semicolon here.
            return variableDecls(x.variableDecls, ctx) + ";";
          }

          @Override
          public String _case(Stmnt.ForLoop x) {
            // The control prints without a trailing space, so the result reads `for (Integer i =
            // 0; i < 5; i++) { ... }`.
            return "for (" + forControl(x.forControl, ctx) + ")" + body(x.stmnt);
          }

          @Override
          public String _case(Stmnt.SwitchStmnt x) {
            // The `when` blocks are joined by spaces inside `switch on x { ` and ` }`. With no
            // blocks this gives `switch on x {  }`.
            return x.whenBlocks.stream()
                .map(block -> whenBlock(block, ctx))
                .collect(Collectors.joining(" ", "switch on " + expr(x.expr) + " { ", " }"));
          }

          private String ifBlock(IfBlock x) {
            return "if (" + expr(x.expr) + ") " + print(x.stmnt, ctx);
          }

          private String dml(String keyword, Optional<Identifier> runAsMode) {
            // A mode is printed after `as`. The trailing space is always added so the caller can
            // append the expression directly.
            return keyword + runAsMode.map(mode -> " as " + name(mode, ctx)).orElse("") + " ";
          }

          /** A loop without a body, while (x);, ends with the semicolon alone. */
          private String body(Optional<Stmnt> stmnt) {
            return stmnt.map(s -> " " + print(s, ctx)).orElse(";");
          }

          private String expr(Expr expr) {
            // Looks up the factory's expression printer on each call, using this call's context.
            return factory.exprPrinter().print(expr, ctx);
          }
        });
  }

  /** Modifiers, type and declarators without the semicolon, as a for loop's init needs them. */
  private String variableDecls(VariableDecls x, PrintContext ctx) {
    // Each modifier carries its own trailing space, so an empty list adds nothing and the type
    // leads: `private static Integer`.
    String modifiers =
        x.modifiers.stream()
            .map(modifier -> modifierPrinter.print(modifier, ctx) + " ")
            .collect(Collectors.joining());
    // Declarators are joined with ", " after the modifiers-and-type prefix, with an empty suffix:
    // `Integer a = 1, b`.
    return x.decls.stream()
        .map(decl -> variableDecl(decl, ctx))
        .collect(
            Collectors.joining(
                ", ", modifiers + factory.typeRefPrinter().print(x.type, ctx) + " ", ""));
  }

  private String variableDecl(VariableDecl x, PrintContext ctx) {
    // The initializer is optional; without it only the name prints, e.g. `b`.
    return name(x.name, ctx)
        + x.expr.map(expr -> " = " + factory.exprPrinter().print(expr, ctx)).orElse("");
  }

  private String forControl(ForControl x, PrintContext ctx) {
    // Returns the text between the loop's parentheses, without the parentheses.
    return x.match(
        new ForControl.MatchBlock<String>() {
          @Override
          public String _case(ForControl.EnhancedForControl x) {
            // The declarator names the loop variable and its expression holds the collection.
            return factory.typeRefPrinter().print(x.type, ctx)
                + " "
                + name(x.init.name, ctx)
                + x.init.expr
                    .map(expr -> " : " + factory.exprPrinter().print(expr, ctx))
                    .orElse("");
          }

          @Override
          public String _case(ForControl.CStyleForControl x) {
            // Every part is optional and only the two semicolons are fixed, so an empty control
            // prints `;;`. An init `Integer i = 0`, condition `i < 5` and control `i++` give
            // `Integer i = 0; i < 5; i++`.
            return x.init.map(init -> forInit(init, ctx)).orElse("")
                + ";"
                + x.condition.map(expr -> " " + factory.exprPrinter().print(expr, ctx)).orElse("")
                + ";"
                + x.control.map(expr -> " " + factory.exprPrinter().print(expr, ctx)).orElse("");
          }
        });
  }

  private String forInit(ForInit x, PrintContext ctx) {
    return x.match(
        new ForInit.MatchBlock<String>() {
          @Override
          public String _case(ForInit.DeclInit x) {
            // Uses the same declaration text as a statement, minus the semicolon that the C-style
            // control adds.
            return variableDecls(x.variableDecls, ctx);
          }

          @Override
          public String _case(ForInit.ExprInit x) {
            // Several expressions are comma-separated by the list printer, e.g. `i = 0, j = 1`.
            return factory.exprListPrinter().print(x.exprs, ctx);
          }
        });
  }

  private String whenBlock(WhenBlock x, PrintContext ctx) {
    return x.match(
        new WhenBlock.MatchBlock<String>() {
          @Override
          public String _case(WhenBlock.TypeWhen x) {
            // A type pattern prints its type, binding name and block: `when Account a { ... }`.
            return "when "
                + factory.typeRefPrinter().print(x.typeRef, ctx)
                + " "
                + name(x.name, ctx)
                + " "
                + print(x.stmnt, ctx);
          }

          @Override
          public String _case(WhenBlock.ValueWhen x) {
            // The cases are joined with ", " after `when `, and the suffix space separates them
            // from the block: `when 1, 2 { ... }`.
            return x.whenCases.stream()
                .map(whenCase -> whenCase(whenCase, ctx))
                .collect(Collectors.joining(", ", "when ", " "))
                + print(x.stmnt, ctx);
          }

          @Override
          public String _case(WhenBlock.ElseWhen x) {
            // The fallback block has no cases, only `when else` and its block.
            return "when else " + print(x.stmnt, ctx);
          }
        });
  }

  private String whenCase(WhenCase x, PrintContext ctx) {
    return x.match(
        new WhenCase.MatchBlock<String>() {
          @Override
          public String _case(WhenCase.EnumCase x) {
            // The enum values as listed, when SPRING, SUMMER.
            return x.identifiers.stream()
                .map(identifier -> name(identifier, ctx))
                .collect(Collectors.joining(", "));
          }

          @Override
          public String _case(WhenCase.LiteralCase x) {
            // A literal case is printed like any expression, e.g. `1` or `'a'`.
            return factory.exprPrinter().print(x.expr, ctx);
          }
        });
  }

  private String name(Identifier name, PrintContext ctx) {
    // Used by the match blocks and the outer helpers alike, so every identifier goes through the
    // factory's identifier printer.
    return factory.identifierPrinter().print(name, ctx);
  }
}
