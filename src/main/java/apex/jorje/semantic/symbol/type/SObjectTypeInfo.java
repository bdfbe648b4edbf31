package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A concrete sObject type such as Account. Its super type is the generic SObject, and its
 * metadata, when known, says what it supports.
 */
public class SObjectTypeInfo extends AbstractTypeInfo {
    /**
     * Every sObject shares one parent table, with the generic SObject as its super type.
     */
    protected static final Initializer<ParentTable, TypeInfo> SHARED_PARENT_TABLE =
            Initializers.memoize(type -> ParentTableFactory.create(TypeInfos.SOBJECT));

    protected SObjectMetadata metadata;

    /**
     * For subclasses with their own builders. This path leaves metadata null unless the subclass
     * sets it.
     */
    protected SObjectTypeInfo(AbstractTypeInfo.Builder<?, ?> builder) {
        super(builder);
    }

    private SObjectTypeInfo(Builder builder) {
        super(builder);
        // Null when the builder was never given metadata.
        metadata = builder.metadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the metadata, or null when it is unknown
     */
    public SObjectMetadata getMetadata() {
        return metadata;
    }

    /**
     * The bytecode name two sObject types are compared by; the type's own bytecode name unless a
     * subclass creates through another entity.
     */
    public String getSubEntityBytecodeNameForCreation() {
        return getBytecodeName();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Starts with the sObject basic type, the shared parents and the sObject methods; each can be
     * set again.
     */
    public static class Builder extends AbstractTypeInfo.Builder<Builder, SObjectTypeInfo> {
        private SObjectMetadata metadata;

        private Builder() {
            setBasicType(BasicType.SOBJECT);
            // Every sObject builder passes this same static initializer, rather than creating one
            // per type as FlowInterviewTypeInfo does.
            setParents(SHARED_PARENT_TABLE);
            // Set in the constructor so that a caller's later setMethods replaces it.
            setMethods(SObjectMethods.get());
        }

        public Builder setMetadata(SObjectMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        @Override
        public SObjectTypeInfo build() {
            return new SObjectTypeInfo(this);
        }
    }
}
