package apex.jorje.semantic.symbol.member;

import apex.common.base.Result;
import apex.common.base.VoidResult;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

/**
 * Checks that a proposed name is a legal identifier: at most 255 characters, starting with a
 * letter, made of letters, digits and underscores, without two underscores in a row, not ending
 * with an underscore and not a reserved keyword.
 */
public final class IdentifierValidator {
    private static final IdentifierValidator INSTANCE = new IdentifierValidator();
    private static final int MAX_LENGTH = 255;

    /**
     * Entries are lowercase, and lookups lowercase the name first, so "Class" and "CLASS" are both
     * reserved.
     */
    private static final Set<String> RESERVED_KEYWORDS = ImmutableSet.of(
        "abstract", "activate", "and", "any", "array", "as", "asc", "autonomous", "begin", "bigdecimal",
        "blob", "break", "bulk", "by", "byte", "case", "cast", "catch", "char", "class", "collect",
        "commit", "const", "continue", "convertcurrency", "decimal", "default", "delete", "desc", "do",
        "else", "end", "enum", "exception", "exit", "export", "extends", "false", "final", "finally",
        "float", "for", "from", "global", "goto", "group", "having", "hint", "if", "implements",
        "import", "inner", "insert", "instanceof", "int", "interface", "into", "join", "like",
        "limit", "list", "long", "loop", "map", "merge", "new", "not", "null", "nulls", "number",
        "object", "of", "on", "or", "outer", "override", "package", "parallel", "pragma", "private",
        "protected", "public", "retrieve", "return", "rollback", "select", "set", "short", "sort",
        "static", "super", "switch", "synchronized", "system", "testmethod", "then", "this", "throw",
        "transaction", "trigger", "true", "try", "undelete", "update", "upsert", "using", "virtual",
        "void", "webservice", "when", "where", "while");

    private IdentifierValidator() {
    }

    public static IdentifierValidator get() {
        return INSTANCE;
    }

    /**
     * @param definingType the type the named element belongs to; an inner class may not take its
     *                     name
     * @param allowDoubleUnderscore whether "__" may appear, as in namespaced or custom names
     * @param allowReservedKeyword whether a reserved keyword is accepted
     */
    public Result<Void> validate(TypeInfo definingType, String name, Type type,
                                 boolean allowDoubleUnderscore, boolean allowReservedKeyword) {
        String kind = type.getNameForMessage();
        // Null and empty names share one message, with "" as the name.
        if (name == null || name.isEmpty()) {
            return error("identifier.empty", kind, "");
        }
        // Length is checked before characters, so a 256-character name with bad characters reports
        // only its length.
        if (name.length() > MAX_LENGTH) {
            return error("identifier.too.long", kind, name);
        }
        // Only ASCII letters may start a name, so "_a", "1a" and "é" fail here.
        if (!isAsciiLetter(name.charAt(0))) {
            return error("identifier.invalid.start", kind, name);
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isAsciiLetter(c) && !(c >= '0' && c <= '9') && c != '_') {
                return error("identifier.invalid.character", kind, name);
            }
        }
        // Runs before the trailing-underscore check, so "a__" reports the double underscore, or
        // the trailing underscore when double underscores are allowed.
        if (!allowDoubleUnderscore && name.contains("__")) {
            return error("identifier.double.underscore", kind, name);
        }
        if (name.endsWith("_")) {
            return error("identifier.trailing.underscore", kind, name);
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, which could otherwise
        // change letters like 'I'.
        if (!allowReservedKeyword && RESERVED_KEYWORDS.contains(name.toLowerCase(Locale.ROOT))) {
            return error("identifier.reserved", kind, name);
        }
        // Only class names are checked against the enclosing type, case-insensitively. A null
        // definingType skips the check.
        if (type == Type.CLASS && definingType != null && name.equalsIgnoreCase(definingType.getApexName())) {
            return error("identifier.same.as.enclosing.type", kind, name);
        }
        return VoidResult.of();
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static Result<Void> error(String key, String kind, String name) {
        // The kind and the name fill the label's two parameters, in that order.
        return VoidResult.error(I18nSupport.getLabel(key, kind, name));
    }

    /** The kind of element being named, with its label for messages. */
    public enum Type {
        /**
         * Separate from Member.Type; the labels end up in identifier error messages.
         */
        CLASS("class"),
        VARIABLE("variable"),
        METHOD("method");

        private final String nameForMessage;

        Type(String nameForMessage) {
            this.nameForMessage = nameForMessage;
        }

        public String getNameForMessage() {
            return nameForMessage;
        }
    }
}
