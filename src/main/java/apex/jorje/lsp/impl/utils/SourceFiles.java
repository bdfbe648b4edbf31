package apex.jorje.lsp.impl.utils;

import java.util.Locale;

/**
 * Tells the kinds of source file apart by their URI's extension, ignoring case.
 */
public final class SourceFiles {
    private static final String ANONYMOUS_EXTENSION = ".apex";
    private static final String TRIGGER_EXTENSION = ".trigger";

    private SourceFiles() {
    }

    /**
     * @return true for a file of anonymous code, which has no class around its statements
     */
    public static boolean isAnonApex(String uri) {
        return hasExtension(uri, ANONYMOUS_EXTENSION);
    }

    public static boolean isTrigger(String uri) {
        return hasExtension(uri, TRIGGER_EXTENSION);
    }

    private static boolean hasExtension(String uri, String extension) {
        // Locale.ROOT keeps lowercasing stable under locales such as Turkish, whose "I" does not
        // lower to "i". A null uri is neither kind.
        return uri != null && uri.toLowerCase(Locale.ROOT).endsWith(extension);
    }
}
