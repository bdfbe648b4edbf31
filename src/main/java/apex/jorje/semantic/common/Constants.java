/*
 * Holds shared constants for method and keyword names and a schema identifier, plus
 * case-insensitive tests for the this and super keywords.
 */
package apex.jorje.semantic.common;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;

public final class Constants {

  public static final String ANONYMOUS_METHOD_NAME = "execute";
  public static final int MAX_JAVA_STRING_LENGTH = 65_536;
  public static final String THIS = "this";
  public static final String INVOKE = "invoke";

  public static final String EQUALS = "equals";
  public static final String HASH_CODE = "hashCode";
  public static final String CLONE = "clone";
  public static final Identifier SCHEMA = Identifiers.newIdentifier("Schema");
  public static final String TO_STRING = "toString";

  private Constants() {}

  /**
   * Matches any casing, so "SUPER" and "Super" both give true; a null name gives false.
   */
  public static boolean isSuper(String name) {
    return "super".equalsIgnoreCase(name);
  }

  public static boolean isThis(String name) {
    return THIS.equalsIgnoreCase(name);
  }
}
