/*
 * Turns Apex classes, enums, interfaces, triggers and members into LSP DocumentSymbols. Each from
 * overload picks a SymbolKind, gets the display name from the injected SymbolPrinter, and passes
 * the node's jorje Location to a small Builder. The Builder converts that location for the given
 * URI through Locations.from. Triggers are reported with the Class kind, and methods become
 * Constructor or Method depending on their method info.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.utils.SymbolPrinter;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolKind;

/**
 * Provides support functions for symbols.
 */
@Singleton
public class Symbols {
    /**
     * Supplies the display text used as each symbol's name.
     */
    private final SymbolPrinter printer;

    @Inject
    public Symbols(SymbolPrinter printer) {
        this.printer = printer;
    }

    //TODO: Use a method to detect this
    private static boolean isGenerated(Location location) {
        return location.getLine() <= 0;
    }

    /**
     * Starts a Builder bound to the document URI, so every location it converts refers to that
     * document.
     */
    private static Builder from(URI uri) {
        return new Builder(uri);
    }

    public boolean isGenerated(Method method) {
        return isGenerated(method.getLoc());
    }

    public DocumentSymbol from(URI uri, UserClass userClass) {
        return from(uri)
                .setName(printer.print(userClass))
                .setKind(SymbolKind.Class)
                .setLocation(userClass.getLoc())
                .setRange(userClass.getLoc())
                .build();
    }

    public DocumentSymbol from(URI uri, UserEnum userEnum) {
        return from(uri)
                .setName(printer.print(userEnum))
                .setKind(SymbolKind.Enum)
                .setLocation(userEnum.getLoc())
                .setRange(userEnum.getLoc())
                .build();
    }

    public DocumentSymbol from(URI uri, UserInterface userInterface) {
        return from(uri)
                .setName(printer.print(userInterface))
                .setKind(SymbolKind.Interface)
                .setLocation(userInterface.getLoc())
                .setRange(userInterface.getLoc())
                .build();
    }

    /**
     * Triggers have no kind of their own here and are reported as SymbolKind.Class.
     */
    public DocumentSymbol from(URI uri, UserTrigger userTrigger) {
        return from(uri)
                .setName(printer.print(userTrigger))
                .setKind(SymbolKind.Class)
                .setLocation(userTrigger.getLoc())
                .setRange(userTrigger.getLoc())
                .build();
    }

    public DocumentSymbol from(URI uri, Property property) {
        return from(uri)
                .setName(printer.print(property))
                .setKind(SymbolKind.Property)
                .setLocation(property.getLoc())
                .setRange(property.getLoc())
                .build();
    }

    public DocumentSymbol from(URI uri, Field field) {
        return from(uri)
                .setName(printer.print(field))
                .setKind(SymbolKind.Field)
                .setLocation(field.getLoc())
                .setRange(field.getLoc())
                .build();
    }

    /**
     * Constructors and ordinary methods share this overload and are told apart only by
     * isConstructor.
     */
    public DocumentSymbol from(URI uri, Method method) {
        return from(uri)
                .setName(printer.print(method))
                .setKind(method.getMethodInfo().isConstructor() ? SymbolKind.Constructor : SymbolKind.Method)
                .setLocation(method.getLoc())
                .setRange(method.getLoc())
                .build();
    }

    /**
     * Collects the parts of one symbol. The URI is fixed at construction and is used to convert
     * each jorje Location.
     */
    static class Builder {
        private final URI uri;
        private String name;
        private SymbolKind kind;
        private org.eclipse.lsp4j.Location location;
        private Range range;

        Builder(URI uri) {
            this.uri = uri;
        }

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setKind(SymbolKind kind) {
            this.kind = kind;
            return this;
        }

        Builder setLocation(Location jorjeLocation) {
            this.location = Locations.from(uri, jorjeLocation);
            return this;
        }

        /**
         * Converts the jorje Location the same way as setLocation but keeps only its Range.
         */
        Builder setRange(Location jorjeLocation) {
            this.range = Locations.from(uri, jorjeLocation).getRange();
            return this;
        }

        /**
         * The asserts check only when the JVM runs with assertions enabled, so otherwise missing
         * fields reach DocumentSymbol as null. The one range serves as both range and
         * selectionRange.
         */
        DocumentSymbol build() {
            assert name != null;
            assert kind != null;
            assert location != null;
            assert range != null;

            DocumentSymbol symbol = new DocumentSymbol();
            symbol.setName(name);
            symbol.setRange(range);
            symbol.setSelectionRange(range);
            symbol.setKind(kind);

            return symbol;
        }
    }
}
