/*
 * Holds an immutable record of how one type is referenced. A mutable Builder collects the four
 * parts, and build copies them into final fields. Shared constants cover the empty case and six
 * single-operation cases. The reference utilities build instances here and attach them to
 * dependencies.
 */
package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.symbol.member.variable.Variable;

import com.google.common.base.MoreObjects;

/**
 * How a type is referenced: through which variable, by which DML operation, whether through a
 * foreign key, and whether the variable is the last of its chain. Every part may be absent.
 */
public final class ReferenceInfo {
    /**
     * Null variable, null DML operation and both flags false; empty() hands out this one shared
     * instance, never a new one.
     */
    private static final ReferenceInfo EMPTY = builder().build();

    /**
     * Each constant sets only its DML operation, leaving the variable null and both flags false;
     * LEAD_CONVERT, EDIT and NONE have no constant here.
     */
    public static final ReferenceInfo UPSERT = builder().setDmlOperation(DmlOperation.UPSERT).build();
    public static final ReferenceInfo DELETE = builder().setDmlOperation(DmlOperation.DELETE).build();
    public static final ReferenceInfo INSERT = builder().setDmlOperation(DmlOperation.INSERT).build();
    public static final ReferenceInfo MERGE = builder().setDmlOperation(DmlOperation.MERGE).build();
    public static final ReferenceInfo UNDELETE = builder().setDmlOperation(DmlOperation.UNDELETE).build();
    public static final ReferenceInfo UPDATE = builder().setDmlOperation(DmlOperation.UPDATE).build();

    private final Variable variable;
    private final DmlOperation dmlOperation;
    private final boolean referencedViaForeignKey;
    private final boolean last;

    /**
     * Copies the builder's fields at build time, so later setter calls on the same builder don't
     * change instances already built.
     */
    private ReferenceInfo(Builder builder) {
        this.variable = builder.variable;
        this.dmlOperation = builder.dmlOperation;
        this.referencedViaForeignKey = builder.referencedViaForeignKey;
        this.last = builder.last;
    }

    public static ReferenceInfo empty() {
        return EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The variable the reference goes through, or null for a plain type reference. */
    public Variable getVariable() {
        return variable;
    }

    /** The DML operation done on the type, or null. */
    public DmlOperation getDmlOperation() {
        return dmlOperation;
    }

    public boolean isReferencedViaForeignKey() {
        return referencedViaForeignKey;
    }

    public boolean isLast() {
        return last;
    }

    @Override
    public String toString() {
        // omitNullValues drops the variable and dml entries when they are null, while both
        // booleans always print; the variable shows only its name, so UPDATE prints as
        // ReferenceInfo{dml=UPDATE, viaForeignKey=false, last=false}.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("variable", variable == null ? null : variable.getName())
                .add("dml", dmlOperation)
                .add("viaForeignKey", referencedViaForeignKey)
                .add("last", last)
                .toString();
    }

    /**
     * Fields start as null and false, each setter overwrites the previous value and returns the
     * builder for chaining, and build can be called repeatedly.
     */
    public static final class Builder {
        private Variable variable;
        private DmlOperation dmlOperation;
        private boolean referencedViaForeignKey;
        private boolean last;

        private Builder() {
        }

        public Builder setVariable(Variable variable) {
            this.variable = variable;
            return this;
        }

        public Builder setDmlOperation(DmlOperation dmlOperation) {
            this.dmlOperation = dmlOperation;
            return this;
        }

        public Builder setReferencedViaForeignKey(boolean referencedViaForeignKey) {
            this.referencedViaForeignKey = referencedViaForeignKey;
            return this;
        }

        public Builder setLast(boolean last) {
            this.last = last;
            return this;
        }

        public ReferenceInfo build() {
            return new ReferenceInfo(this);
        }
    }
}
