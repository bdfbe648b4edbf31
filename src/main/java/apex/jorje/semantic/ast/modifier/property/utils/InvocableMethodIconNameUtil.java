package apex.jorje.semantic.ast.modifier.property.utils;

import java.util.regex.Pattern;

/**
 * Reads the iconName property of InvocableMethod. An icon name is either a built-in icon written
 * {@code library:category:name}, or the name of a static resource holding the icon, an identifier
 * that may carry a {@code namespace__} prefix.
 */
public final class InvocableMethodIconNameUtil {
    /**
     * matches() needs the whole string: three colon-separated segments, and only the last may hold
     * a hyphen. So "a:b:c-d" passes and "a-b:c:d" does not.
     */
    private static final Pattern BUILT_IN_ICON = Pattern.compile("[A-Za-z0-9_]+:[A-Za-z0-9_]+:[A-Za-z0-9_\\-]+");
    /**
     * Must start with a letter. "ns__Icon" passes; "1icon" and "a:b:c" do not.
     */
    private static final Pattern STATIC_RESOURCE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private InvocableMethodIconNameUtil() {
    }

    /**
     * Null gives false rather than an exception.
     */
    public static boolean isValidIconNameFormat(String iconName) {
        return iconName != null
            && (BUILT_IN_ICON.matcher(iconName).matches() || STATIC_RESOURCE.matcher(iconName).matches());
    }

    /**
     * True for a well-formed static resource name; false for a built-in icon or a malformed name.
     */
    public static boolean isIconStaticResource(String iconName) {
        return iconName != null && STATIC_RESOURCE.matcher(iconName).matches();
    }
}
