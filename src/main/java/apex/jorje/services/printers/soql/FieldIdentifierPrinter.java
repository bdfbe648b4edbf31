package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

/**
 * Prints a field path with its prefix first, e.g. {@code Account.Owner.Name}.
 */
public class FieldIdentifierPrinter implements Printer<FieldIdentifier> {
    private static final Printer<FieldIdentifier> INSTANCE = new FieldIdentifierPrinter();

    private FieldIdentifierPrinter() {
    }

    public static Printer<FieldIdentifier> get() {
        return INSTANCE;
    }

    /**
     * A path without a prefix prints the field alone, Name; each prefix adds its part and a dot.
     */
    @Override
    public String print(FieldIdentifier x, PrintContext ctx) {
        // The path is held from its last part backwards, so the prefix chain prints first.
        return x.prefix.map(prefix -> print(prefix, ctx) + ".").orElse("") + x.field.getValue();
    }
}
