package apex.jorje.lsp.impl.utils;

/**
 * What the indexer does with one source file. The declaration order is the order in which the
 * operations are applied: stale entries go first, so recompiled types never meet their old copies.
 */
public enum ApexIndexerOperationEnum {
    /**
     * Stale entries are removed before anything is recompiled, so these constants must keep this
     * order.
     */
    DELETE,
    UPDATE,
    CREATE,
    /**
     * Planned for an unchanged source; requiresChange() filters these steps out.
     */
    NO_CHANGE
}
