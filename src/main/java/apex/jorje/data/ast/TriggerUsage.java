package apex.jorje.data.ast;

/**
 * One event of a trigger's event list, e.g. {@code before insert}. {@link #toString()} gives the
 * source words.
 */
public enum TriggerUsage {
    BEFORE_INSERT("before insert"),
    BEFORE_UPDATE("before update"),
    BEFORE_DELETE("before delete"),
    AFTER_INSERT("after insert"),
    AFTER_UPDATE("after update"),
    AFTER_DELETE("after delete"),
    AFTER_UNDELETE("after undelete");

    /**
     * The words as written in a trigger header. toString returns them, so use name() to get the
     * constant name, e.g. BEFORE_INSERT.
     */
    private final String words;

    TriggerUsage(String words) {
        this.words = words;
    }

    @Override
    public String toString() {
        return words;
    }
}
