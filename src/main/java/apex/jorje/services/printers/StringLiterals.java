package apex.jorje.services.printers;

/**
 * Writes a string value back as a quoted literal, escaping what cannot appear as is between single
 * quotes. Trees hold string literals unescaped, so the printers put the escapes back.
 */
public final class StringLiterals {
  private StringLiterals() {}

  /**
   * Quotes an unescaped value, e.g. {@code it's} as {@code 'it\'s'}.
   *
   * @param keepBackslashes true for a LIKE pattern, whose value keeps its backslashes as written
   *     ({@code \%}, {@code \\}); elsewhere a backslash stands for itself and is doubled
   */
  public static String quote(String value, boolean keepBackslashes) {
    // Room for the value plus the two quotes; escapes may grow it.
    StringBuilder builder = new StringBuilder(value.length() + 2).append('\'');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\'':
          builder.append("\\'");
          break;
        case '\n':
          builder.append("\\n");
          break;
        case '\r':
          builder.append("\\r");
          break;
        case '\t':
          builder.append("\\t");
          break;
        case '\\':
          // With keepBackslashes, the value a\% prints as 'a\%'. Otherwise a\b prints as 'a\\b'.
          builder.append(keepBackslashes ? "\\" : "\\\\");
          break;
        // Every other character, including other control characters, is copied unescaped.
        default:
          builder.append(c);
      }
    }
    return builder.append('\'').toString();
  }
}
