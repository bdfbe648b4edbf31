package apex.jorje.semantic.bcl;

import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

/**
 * The DML operation a built-in method or a field reference performs. Methods that perform none
 * carry NONE, never null.
 */
public enum DmlOperation {
    INSERT,
    UPDATE,
    UPSERT,
    DELETE,
    UNDELETE,
    MERGE,
    LEAD_CONVERT,
    EDIT,
    /**
     * NONE means no operation and is left out of ALL; any constant added here joins ALL
     * automatically.
     */
    NONE;

    /** Every operation except NONE: what an sObject type supports when nothing restricts it. */
    public static final Set<DmlOperation> ALL = Sets.immutableEnumSet(EnumSet.complementOf(EnumSet.of(NONE)));
}
