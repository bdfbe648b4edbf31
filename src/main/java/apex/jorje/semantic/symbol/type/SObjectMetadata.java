/*
 * Holds what one sObject type supports and is built only through its Builder. The builder starts
 * from defaults (DmlOperation.ALL, not triggerable, entity type OTHER, no union parent, not a
 * customizable setup entity, not editable, not a platform event) that each setter may replace.
 * build hands the builder to the private constructor, which copies every value; the DML set is
 * copied into an immutable set at that point.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.bcl.DmlOperation;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * What an sObject type supports: its DML operations, triggers, editing, and the union entity it
 * is emitted as, if any.
 */
public final class SObjectMetadata {
    /**
     * Whether the sObject is a custom object, a custom setting, or anything else.
     */
    public enum CustomEntitySObjectType {
        CUSTOM_OBJECT,
        CUSTOM_SETTING,
        OTHER
    }

    private final Set<DmlOperation> supportedDml;
    private final boolean triggerable;
    private final CustomEntitySObjectType customEntitySObjectType;
    private final TypeInfo unionParent;
    private final boolean customizableSetupEntity;
    private final boolean editable;
    private final boolean platformEvent;

    private SObjectMetadata(Builder builder) {
        // ImmutableSet.copyOf snapshots the builder's set, so later changes to it do not reach
        // this object; a null set fails here with a NullPointerException.
        supportedDml = ImmutableSet.copyOf(builder.supportedDml);
        triggerable = builder.triggerable;
        customEntitySObjectType = builder.customEntitySObjectType;
        unionParent = builder.unionParent;
        customizableSetupEntity = builder.customizableSetupEntity;
        editable = builder.editable;
        platformEvent = builder.platformEvent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public CustomEntitySObjectType getCustomEntitySObjectType() {
        // Never null with the builder default OTHER, unless null was set explicitly.
        return customEntitySObjectType;
    }

    /**
     * @return the union entity this sObject is emitted as, or null when it is not part of one
     */
    public TypeInfo getUnionParent() {
        return unionParent;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public String toString() {
        // Only the DML set, entity type and union parent are printed; the boolean flags are left
        // out.
        return MoreObjects.toStringHelper(this)
                .add("dml", supportedDml)
                .add("customEntity", customEntitySObjectType)
                .add("unionParent", unionParent)
                .toString();
    }

    public static class Builder {
        /**
         * Used as is unless setSupportedDml replaces it.
         */
        private Set<DmlOperation> supportedDml = DmlOperation.ALL;
        private boolean triggerable;
        private CustomEntitySObjectType customEntitySObjectType = CustomEntitySObjectType.OTHER;
        private TypeInfo unionParent;
        private boolean customizableSetupEntity;
        private boolean editable;
        private boolean platformEvent;

        private Builder() {
        }

        public Builder setSupportedDml(Set<DmlOperation> supportedDml) {
            // Kept by reference until build, so changing the passed set before build changes the
            // result.
            this.supportedDml = supportedDml;
            return this;
        }

        public Builder setTriggerable(boolean triggerable) {
            this.triggerable = triggerable;
            return this;
        }

        public Builder setCustomEntitySObjectType(CustomEntitySObjectType customEntitySObjectType) {
            this.customEntitySObjectType = customEntitySObjectType;
            return this;
        }

        /**
         * Null, the default, means the sObject is not part of a union entity.
         */
        public Builder setUnionParent(TypeInfo unionParent) {
            this.unionParent = unionParent;
            return this;
        }

        public Builder setCustomizableSetupEntity(boolean customizableSetupEntity) {
            this.customizableSetupEntity = customizableSetupEntity;
            return this;
        }

        public Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder setPlatformEvent(boolean platformEvent) {
            this.platformEvent = platformEvent;
            return this;
        }

        public SObjectMetadata build() {
            return new SObjectMetadata(this);
        }
    }
}
