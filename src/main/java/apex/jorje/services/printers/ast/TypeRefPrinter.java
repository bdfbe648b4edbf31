package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;

import java.util.stream.Collectors;

/**
 * Prints a type as written: the dotted name, then any type arguments, e.g.
 * {@code Map<String, List<Account>>}; an array as its element type followed by {@code []}, and a
 * Java type with its {@code java:} prefix.
 */
public class TypeRefPrinter implements Printer<TypeRef> {

  private final PrinterFactory factory;

  public TypeRefPrinter(PrinterFactory factory) {
    this.factory = factory;
  }

  @Override
  public String print(TypeRef x, PrintContext ctx) {
    return x.accept(
        new TypeRef.Visitor<String>() {
          @Override
          public String visit(TypeRefs.JavaTypeRef x) {
            // The prefix is printed ahead of the dotted name, and no type arguments are printed
            // for this form.
            return "java:" + factory.dottedIdentifier().print(x.names, ctx);
          }

          @Override
          public String visit(TypeRefs.ClassTypeRef x) {
            String name = factory.dottedIdentifier().print(x.names, ctx);
            // Without type arguments no angle brackets print: List, not List<>.
            if (x.typeArguments.isEmpty()) {
              return name;
            }
            return x.typeArguments.stream()
                .map(argument -> print(argument, ctx))
                .collect(Collectors.joining(", ", name + "<", ">"));
          }

          @Override
          public String visit(TypeRefs.ArrayTypeRef x) {
            // The element type prints first, so an array of arrays gives Integer[][].
            return print(x.heldType, ctx) + "[]";
          }
        });
  }
}
