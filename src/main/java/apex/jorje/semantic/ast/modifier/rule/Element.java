package apex.jorje.semantic.ast.modifier.rule;

import java.util.Locale;

/**
 * The kind of declaration a modifier or an annotation sits on.
 */
public enum Element {
    CLASS,
    INTERFACE,
    ENUM,
    METHOD,
    CONSTRUCTOR,
    FIELD,
    PROPERTY,
    LOCAL,
    PARAMETER,
    TRIGGER;

    /**
     * The lower-case name, as it reads in error messages.
     */
    @Override
    public String toString() {
        // Error messages show "method", not "METHOD", so renaming a constant changes message text.
        return name().toLowerCase(Locale.ROOT);
    }
}
