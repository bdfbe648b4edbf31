/*
 * Holds the definingType, name, type, modifiers and location that every field kind shares. These
 * are copied from a self-typed builder whose setters subclass builders inherit. The constructor
 * rejects a missing defining type, name, type or modifiers with a NullPointerException carrying a
 * message, while the location defaults to Locations.NONE. The emit type and bytecode name simply
 * return the type and name.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * State shared by the field kinds. The bytecode name is the name and the emit type is the type.
 */
abstract class AbstractFieldInfo implements FieldInfo {
    private final TypeInfo definingType;
    private final String name;
    private final TypeInfo type;
    private final ModifierGroup modifiers;
    private final Location loc;

    AbstractFieldInfo(AbstractBuilder<?> builder) {
        // Guava's checkNotNull throws at construction, so an incomplete builder fails here. loc is
        // not checked, so a null passed to setLoc is kept.
        this.definingType = Preconditions.checkNotNull(builder.definingType, "a field needs a defining type");
        this.name = Preconditions.checkNotNull(builder.name, "a field needs a name");
        this.type = Preconditions.checkNotNull(builder.type, "a field needs a type");
        this.modifiers = Preconditions.checkNotNull(builder.modifiers, "a field needs modifiers");
        this.loc = builder.loc;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public Type getMemberType() {
        return Type.FIELD;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public TypeInfo getType() {
        return type;
    }

    @Override
    public TypeInfo getEmitType() {
        // Returns the same object as getType.
        return type;
    }

    @Override
    public String getBytecodeName() {
        return name;
    }

    @Override
    public String toString() {
        // getApexName is safe to call here because the constructor guarantees definingType and
        // type are non-null.
        return MoreObjects.toStringHelper(this)
            .add("definingType", definingType.getApexName())
            .add("name", name)
            .add("type", type.getApexName())
            .toString();
    }

    /**
     * The setters shared with the builders of subclasses; each returns the concrete builder.
     */
    abstract static class AbstractBuilder<B extends AbstractBuilder<B>> {
        /**
         * These stay private but are read by the enclosing class's constructor, which Java allows
         * for nested classes.
         */
        private TypeInfo definingType;
        private String name;
        private TypeInfo type;
        private ModifierGroup modifiers;
        /**
         * Same default as the method builder, for fields with no source position.
         */
        private Location loc = Locations.NONE;

        /**
         * Each subclass builder returns itself here, so chained calls keep the concrete builder
         * type and reach its own setters.
         */
        abstract B self();

        public B setDefiningType(TypeInfo definingType) {
            this.definingType = definingType;
            return self();
        }

        public B setName(String name) {
            this.name = name;
            return self();
        }

        public B setType(TypeInfo type) {
            this.type = type;
            return self();
        }

        public B setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return self();
        }

        public B setLoc(Location loc) {
            this.loc = loc;
            return self();
        }
    }
}
