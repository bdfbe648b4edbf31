package apex.jorje.lsp.impl.utils;

import org.eclipse.jdt.internal.core.nd.db.IString;

/**
 * Reads a string stored in the index; an unset string field reads as empty.
 */
public final class OptionalIString {

    private OptionalIString() {
    }

    /**
     * The stored text, or null when there is no string at all.
     */
    public static String get(IString string) {
        // A null handle gives null. A handle to an unset field gives an empty string.
        return string == null ? null : string.getString();
    }
}
