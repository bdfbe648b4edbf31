package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializers;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * The type of one flow's interview, such as Flow.Interview.myFlow. Its super type is Flow.Interview.
 */
public class FlowInterviewTypeInfo extends AbstractTypeInfo {
    private FlowInterviewTypeInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Starts with the super type above; it can be set again.
     */
    public static class Builder extends AbstractTypeInfo.Builder<Builder, FlowInterviewTypeInfo> {
        private Builder() {
            setBasicType(BasicType.FLOW_INTERVIEW);
            // The lambda ignores the type it is given, so the parent table depends only on
            // Flow.Interview and never on which flow this is.
            setParents(Initializers.memoize(type -> ParentTableFactory.create(InternalTypeInfos.FLOW_INTERVIEW)));
        }

        @Override
        public FlowInterviewTypeInfo build() {
            return new FlowInterviewTypeInfo(this);
        }
    }
}
