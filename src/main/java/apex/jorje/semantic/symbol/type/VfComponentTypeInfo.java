package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializers;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A Visualforce component type, such as Component.c.myComponent. Its super type is ApexPages.Component.
 */
public class VfComponentTypeInfo extends AbstractTypeInfo {
    private VfComponentTypeInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Visits as itself, so visitors give it the VF kind and not STANDARD.
     */
    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Starts with the super type above; it can be set again.
     */
    public static class Builder extends AbstractTypeInfo.Builder<Builder, VfComponentTypeInfo> {
        private Builder() {
            // Set in the constructor so that a later setParents call replaces it. Memoized, so
            // APEX_PAGES_COMPONENT is read when the parents are first asked for, not while the
            // builder is made.
            setParents(Initializers.memoize(type -> ParentTableFactory.create(InternalTypeInfos.APEX_PAGES_COMPONENT)));
        }

        @Override
        public VfComponentTypeInfo build() {
            return new VfComponentTypeInfo(this);
        }
    }
}
