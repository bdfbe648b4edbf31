package apex.jorje.semantic.ast.member;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.reference.TypeReferences;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * A method parameter: the name, the written type and modifiers, and the resolved type. Source
 * parameters are built by {@link Method} once its signature resolves; synthetic ones (built-in
 * methods) use a generated type ref, no location and no modifiers.
 */
public final class Parameter {
    /**
     * One shared empty group serves as the modifiers of every parameter that is not given its own.
     */
    private static final ModifierGroup NO_MODIFIERS = ModifierGroup.builder().build();

    private final TypeInfo definingType;
    private final Identifier name;
    private final TypeRef typeRef;
    private final TypeInfo type;
    private final ModifierGroup modifiers;

    private Parameter(Builder builder) {
        this.definingType = builder.definingType;
        // Name and type are the only checked fields; a missing one fails build() with a
        // NullPointerException carrying this message.
        this.name = Preconditions.checkNotNull(builder.name, "a parameter needs a name");
        // The type ref and modifiers have builder defaults, but an explicit null passed to a
        // setter is kept.
        this.typeRef = builder.typeRef;
        this.type = Preconditions.checkNotNull(builder.type, "a parameter needs a type");
        this.modifiers = builder.modifiers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TypeInfo getDefiningType() {
        return definingType;
    }

    public Identifier getName() {
        return name;
    }

    /**
     * The type as written; {@link TypeReferences#GENERATED_TYPE_REF} for a synthetic parameter.
     */
    public TypeRef getTypeRef() {
        return typeRef;
    }

    public TypeInfo getType() {
        return type;
    }

    public ModifierGroup getModifierInfo() {
        return modifiers;
    }

    @Override
    public String toString() {
        // name is never null here because the constructor rejects a missing one.
        return MoreObjects.toStringHelper(this).add("name", name.getValue()).add("type", type).toString();
    }

    /**
     * Builds a parameter; unset type ref and modifiers take the synthetic defaults.
     */
    public static final class Builder {
        private TypeInfo definingType;
        private Identifier name;
        private TypeRef typeRef = TypeReferences.GENERATED_TYPE_REF;
        private TypeInfo type;
        private ModifierGroup modifiers = NO_MODIFIERS;

        private Builder() {
        }

        public Builder setDefiningType(TypeInfo definingType) {
            this.definingType = definingType;
            return this;
        }

        public Builder setName(String name) {
            // A name given as a plain string gets no source location, as a synthetic parameter
            // needs.
            return setName(Identifiers.newIdentifier(Locations.NONE, name));
        }

        public Builder setName(Identifier name) {
            this.name = name;
            return this;
        }

        public Builder setTypeRef(TypeRef typeRef) {
            this.typeRef = typeRef;
            return this;
        }

        public Builder setType(TypeInfo type) {
            this.type = type;
            return this;
        }

        public Builder setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return this;
        }

        public Parameter build() {
            return new Parameter(this);
        }
    }
}
