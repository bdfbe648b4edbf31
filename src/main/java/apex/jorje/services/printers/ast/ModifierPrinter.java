/*
 * Maps each modifier case to its keyword text through a match block. Annotations print their name
 * through the factory's identifier printer, then each parameter through printParameter. For
 * key=value pairs, printParameter uses printValue for the value. String values are quoted by
 * StringLiterals with backslashes doubled.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.AnnotationParameter;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.Modifier;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;
import apex.jorje.services.printers.StringLiterals;

import java.util.stream.Collectors;

/**
 * Prints a modifier keyword, e.g. {@code with sharing}, or an annotation with its parameters, e.g.
 * {@code @AuraEnabled(cacheable=true)}.
 */
public class ModifierPrinter implements Printer<Modifier> {

  /**
   * Supplies the identifier printer used for annotation names and parameter keys.
   */
  private final PrinterFactory factory;

  public ModifierPrinter(PrinterFactory factory) {
    this.factory = factory;
  }

  @Override
  public String print(Modifier x, PrintContext ctx) {
    return x.match(
        new Modifier.MatchBlock<String>() {
          @Override
          public String _case(Modifier.PublicModifier x) {
            return "public";
          }

          @Override
          public String _case(Modifier.PrivateModifier x) {
            return "private";
          }

          @Override
          public String _case(Modifier.ProtectedModifier x) {
            return "protected";
          }

          @Override
          public String _case(Modifier.GlobalModifier x) {
            return "global";
          }

          @Override
          public String _case(Modifier.StaticModifier x) {
            return "static";
          }

          @Override
          public String _case(Modifier.FinalModifier x) {
            return "final";
          }

          @Override
          public String _case(Modifier.AbstractModifier x) {
            return "abstract";
          }

          @Override
          public String _case(Modifier.VirtualModifier x) {
            return "virtual";
          }

          @Override
          public String _case(Modifier.OverrideModifier x) {
            return "override";
          }

          @Override
          public String _case(Modifier.TransientModifier x) {
            return "transient";
          }

          // Printed in this mixed-case spelling, not lowercased.
          @Override
          public String _case(Modifier.TestMethodModifier x) {
            return "testMethod";
          }

          @Override
          public String _case(Modifier.WebServiceModifier x) {
            return "webService";
          }

          // The sharing modifiers print as two words with a single space between them.
          @Override
          public String _case(Modifier.WithSharingModifier x) {
            return "with sharing";
          }

          @Override
          public String _case(Modifier.WithoutSharingModifier x) {
            return "without sharing";
          }

          @Override
          public String _case(Modifier.InheritedSharingModifier x) {
            return "inherited sharing";
          }

          @Override
          public String _case(Modifier.Annotation x) {
            // Annotation parameters are separated by spaces, not commas, as in
            // @InvocableMethod(label='a' description='b'); without parameters there are no
            // parentheses.
            String name = "@" + factory.identifierPrinter().print(x.name, ctx);
            // An empty parameter list prints as the bare name, e.g. @Future.
            if (x.parameters.isEmpty()) {
              return name;
            }
            // The collector puts "name(" before the first parameter and ")" after the last; e.g. a
            // single parameter a=true gives @Name(a=true).
            return x.parameters.stream()
                .map(parameter -> printParameter(parameter, ctx))
                .collect(Collectors.joining(" ", name + "(", ")"));
          }
        });
  }

  private String printParameter(AnnotationParameter x, PrintContext ctx) {
    return x.match(
        new AnnotationParameter.MatchBlock<String>() {
          @Override
          public String _case(AnnotationParameter.AnnotationKeyValue x) {
            // No spaces go around "=", e.g. cacheable=true.
            return factory.identifierPrinter().print(x.key, ctx) + "=" + printValue(x.value);
          }

          @Override
          public String _case(AnnotationParameter.AnnotationString x) {
            // A bare string parameter is quoted with backslashes doubled, so the value a\b prints
            // as 'a\\b'.
            return StringLiterals.quote(x.value, false);
          }
        });
  }

  private String printValue(AnnotationValue x) {
    return x.match(
        new AnnotationValue.MatchBlock<String>() {
          @Override
          public String _case(AnnotationValue.TrueAnnotationValue x) {
            // Booleans print as the lowercase literals true and false.
            return "true";
          }

          @Override
          public String _case(AnnotationValue.FalseAnnotationValue x) {
            return "false";
          }

          @Override
          public String _case(AnnotationValue.StringAnnotationValue x) {
            // String values get the same escaping as bare string parameters, e.g. a newline in the
            // value prints as \n inside the quotes.
            return StringLiterals.quote(x.value, false);
          }
        });
  }
}
