package apex.jorje.lsp.impl.utils;

/**
 * Where an indexed source comes from. The declaration order is the order in which the files of
 * one operation are compiled: SObjects first, since library and user code refer to them.
 */
public enum SourceGroupEnum {
    /**
     * Reordering these constants changes the compile order.
     */
    STANDARD_SOBJECT,
    CUSTOM_SOBJECT,
    STANDARD_APEX_OBJECT,
    CUSTOM_APEX_OBJECT,
    /**
     * ANY comes last, after every named origin.
     */
    ANY;

    /**
     * SObject faux classes and the standard library are trusted, file-based sources; user code
     * and anything else is not.
     */
    public static boolean isGroupTrusted(SourceGroupEnum group) {
        return group == STANDARD_SOBJECT || group == CUSTOM_SOBJECT || group == STANDARD_APEX_OBJECT;
    }
}
