package apex.jorje.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Reads the message labels, {@code labels.properties} beside this class, and fills in their
 * arguments.
 */
public final class I18nSupport {
    private static final String LABELS = "labels.properties";
    /**
     * Loaded once when the class initialises. An IOException here fails initialisation, so every
     * later use of the class fails as well.
     */
    private static final Properties LABEL_TABLE = load();

    private I18nSupport() {}

    /**
     * The label for the key, with each {n} replaced by the n-th argument's toString. Unlike
     * MessageFormat, apostrophes are kept and numbers are not grouped.
     *
     * @throws MissingResourceException for an unknown key
     */
    public static String getLabel(String key, Object... args) {
        String label = LABEL_TABLE.getProperty(key);
        if (label == null) {
            throw new MissingResourceException("No label for " + key, I18nSupport.class.getName(), key);
        }
        StringBuilder result = new StringBuilder(label.length());
        int i = 0;
        while (i < label.length()) {
            char c = label.charAt(i);
            int close = c == '{' ? label.indexOf('}', i) : -1;
            Integer index = close > i + 1 ? parseIndex(label.substring(i + 1, close)) : null;
            if (index != null && index < args.length) {
                // A null argument prints as "null".
                result.append(args[index]);
                i = close + 1;
            } else {
                // A '{' that starts no placeholder is copied alone, and scanning resumes right
                // after it: "{{0}" with ("a") gives "{a".
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static Integer parseIndex(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return null;
            }
        }
        return Integer.valueOf(text);
    }

    private static Properties load() {
        Properties properties = new Properties();
        // Read as UTF-8; Properties.load(InputStream) would read ISO-8859-1.
        try (InputStream in = I18nSupport.class.getResourceAsStream(LABELS);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
