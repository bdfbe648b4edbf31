package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import java.util.Optional;

/**
 * A field or a property of a type. Its bytecode name is its name and its emit type is its type; a
 * property's accessor with a body is a method that reads and writes go through.
 */
public class StandardFieldInfo extends AbstractFieldInfo {
    private final boolean property;
    private final Optional<MethodInfo> getter;
    private final Optional<MethodInfo> setter;

    private StandardFieldInfo(Builder builder) {
        super(builder);
        this.property = builder.property;
        this.getter = builder.getter;
        this.setter = builder.setter;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Type getMemberType() {
        // A plain field keeps whatever member type the base class reports.
        return property ? Type.PROPERTY : super.getMemberType();
    }

    /**
     * The accessor that a read or a write in the method being emitted goes through; empty when
     * there is none with a body, or inside the property's own accessors, where the name means the
     * backing field.
     */
    public Optional<MethodInfo> getAccessor(Emitter emitter, boolean read) {
        // Needs a method on the emitter's stack. Accessors are matched against its name.
        String current = emitter.getMethodStack().peek().getName();
        // Only inside the defining type. A same-named method in another type still goes through
        // the accessor, so only the property's own accessors see the backing field.
        boolean ownAccessor = TypeInfoEquivalence.isEquivalent(emitter.getType(), getDefiningType())
            && (getter.isPresent() && getter.get().getCanonicalName().equals(current)
            || setter.isPresent() && setter.get().getCanonicalName().equals(current));
        // A read gets the getter and a write the setter. Either is empty when that accessor has no
        // body, and then the field is accessed directly.
        return ownAccessor ? Optional.empty() : read ? getter : setter;
    }

    @Override
    public <R, C> R accept(VariableVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private boolean property;
        private Optional<MethodInfo> getter = Optional.empty();
        private Optional<MethodInfo> setter = Optional.empty();

        private Builder() {
        }

        @Override
        Builder self() {
            return this;
        }

        /** Makes this a property, with the accessors that have a body. */
        public Builder setAccessors(Optional<MethodInfo> getter, Optional<MethodInfo> setter) {
            // Marks a property even when both accessors are empty, so getMemberType reports
            // PROPERTY.
            this.property = true;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public StandardFieldInfo build() {
            return new StandardFieldInfo(this);
        }
    }
}
