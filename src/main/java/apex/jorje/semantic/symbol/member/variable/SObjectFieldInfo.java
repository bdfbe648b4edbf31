package apex.jorje.semantic.symbol.member.variable;

/**
 * A field of an SObject type, with its relationship category and primary-key flag.
 */
public class SObjectFieldInfo extends AbstractFieldInfo {
    private final Category category;
    private final boolean primaryKey;

    /**
     * Common field data comes from the shared builder; this class adds only the category and the
     * key flag.
     */
    private SObjectFieldInfo(Builder builder) {
        super(builder);
        this.category = builder.category;
        this.primaryKey = builder.primaryKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Category getCategory() {
        return category;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public <R, C> R accept(VariableVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    /**
     * REGULAR holds a value, AGGREGATE a list of child records, FOREIGN_KEY a parent record.
     */
    public enum Category {
        REGULAR,
        AGGREGATE,
        FOREIGN_KEY;

        /** The stored form, read back with valueOf. */
        public String getValue() {
            // Must stay equal to name() so valueOf reads the stored form back. Renaming a constant
            // changes what is stored.
            return name();
        }
    }

    /** Defaults: a REGULAR field that is not the primary key. */
    public static final class Builder extends AbstractBuilder<Builder> {
        /**
         * Must be non-null. VariableUtil compares the category with ==, and REGULAR is neither a
         * foreign key nor an aggregate.
         */
        private Category category = Category.REGULAR;
        private boolean primaryKey;

        private Builder() {
        }

        @Override
        Builder self() {
            return this;
        }

        public Builder setCategory(Category category) {
            this.category = category;
            return this;
        }

        public Builder setPrimaryKey(boolean primaryKey) {
            this.primaryKey = primaryKey;
            return this;
        }

        public SObjectFieldInfo build() {
            return new SObjectFieldInfo(this);
        }
    }
}
