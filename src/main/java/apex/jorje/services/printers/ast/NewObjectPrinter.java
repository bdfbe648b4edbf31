/*
 * Builds the source text that follows `new` for each kind of object-creation node. It matches the
 * node's variant and joins the written type with its arguments, values or key-value pairs. Every
 * nested part comes from a printer looked up in the shared factory at the moment it is needed, so
 * the factory's type, expression, expression-list and identifier printers decide how those parts
 * look. The result starts with the type and has no keyword or leading space.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;

import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Prints what follows {@code new}: the written type, then the constructor arguments in
 * parentheses or the literal's values in braces.
 */
public class NewObjectPrinter implements Printer<NewObject> {

  /**
   * Source of every nested printer; looked up on each call rather than cached here.
   */
  private final PrinterFactory factory;

  public NewObjectPrinter(PrinterFactory factory) {
    this.factory = factory;
  }

  @Override
  public String print(NewObject x, PrintContext ctx) {
    // The match runs exactly one `_case` for the node's variant, and the helpers below capture
    // `ctx` from this call.
    return x.match(
        new NewObject.MatchBlock<String>() {
          @Override
          public String _case(NewObject.NewListInit x) {
            // An array with a size, new T[n], puts the size between the brackets of the element
            // type; every other form passes the optional argument in parentheses.
            if (x.type instanceof TypeRefs.ArrayTypeRef && x.expr.isPresent()) {
              // For a sized array the element type is printed, not the array type. Otherwise
              // `Integer[]` with size 5 would come out as `Integer[](5)`; here it becomes
              // `Integer` + `[5]` = `Integer[5]`.
              TypeRef heldType = ((TypeRefs.ArrayTypeRef) x.type).heldType;
              return type(heldType) + "[" + factory.exprPrinter().print(x.expr.get(), ctx) + "]";
            }
            // Covers the other list forms, e.g. `List<Integer>(other)`, or `List<Integer>()` when
            // there is no argument.
            return type(x.type) + init(x.expr);
          }

          @Override
          public String _case(NewObject.NewListLiteral x) {
            // The values go through the list printer between braces, e.g. `List<Integer>{1, 2}`.
            return type(x.type) + "{" + factory.exprListPrinter().print(x.values, ctx) + "}";
          }

          @Override
          public String _case(NewObject.NewSetInit x) {
            return type(x.type) + init(x.expr);
          }

          @Override
          public String _case(NewObject.NewSetLiteral x) {
            return type(x.type) + "{" + factory.exprListPrinter().print(x.values, ctx) + "}";
          }

          @Override
          public String _case(NewObject.NewMapInit x) {
            return type(x.type) + init(x.expr);
          }

          @Override
          public String _case(NewObject.NewMapLiteral x) {
            // Each pair prints as `key => value` and the pairs are joined with ", " inside the
            // type-and-brace prefix and the closing brace: `Map<String, Integer>{'a' => 1, 'b' =>
            // 2}`. With no pairs the joining collector still emits the prefix and suffix, giving
            // `Map<String, Integer>{}`.
            return x.pairs.stream()
                .map(
                    pair ->
                        factory.exprPrinter().print(pair.key, ctx)
                            + " => "
                            + factory.exprPrinter().print(pair.value, ctx))
                .collect(Collectors.joining(", ", type(x.type) + "{", "}"));
          }

          @Override
          public String _case(NewObject.NewKeyValue x) {
            // Field assignments print as `Name = value`, e.g. `Account(Name = 'x', Type = 'y')`.
            // An empty list gives `Account()`.
            return x.keyValues.stream()
                .map(
                    keyValue ->
                        factory.identifierPrinter().print(keyValue.name, ctx)
                            + " = "
                            + factory.exprPrinter().print(keyValue.value, ctx))
                .collect(Collectors.joining(", ", type(x.type) + "(", ")"));
          }

          @Override
          public String _case(NewObject.NewStandard x) {
            return type(x.type)
                + "("
                + factory.exprListPrinter().print(x.inputParameters, ctx)
                + ")";
          }

          // Shared by every case so all types are printed with the same context.
          private String type(TypeRef type) {
            return factory.typeRefPrinter().print(type, ctx);
          }

          // An absent argument still yields the parentheses, so `new Set<String>()` keeps its
          // `()`.
          private String init(Optional<Expr> expr) {
            return "(" + expr.map(e -> factory.exprPrinter().print(e, ctx)).orElse("") + ")";
          }
        });
  }
}
