/*
 * Holds the fixed facts about one local variable or parameter: the type it is declared in, its
 * name, its type, its modifiers and its location, all set once in the constructor. Its member type
 * is always LOCAL, and visitors reach it through accept.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.MoreObjects;

/**
 * A local variable (or parameter) declared in a block or method of its defining type.
 */
public class LocalInfo implements Variable {
    private final TypeInfo definingType;
    private final String name;
    private final TypeInfo type;
    private final ModifierGroup modifiers;
    private final Location loc;

    public LocalInfo(TypeInfo definingType, String name, TypeInfo type, ModifierGroup modifiers, Location loc) {
        this.definingType = definingType;
        this.name = name;
        this.type = type;
        this.modifiers = modifiers;
        this.loc = loc;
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
        return Type.LOCAL;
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

    /**
     * Double dispatch: the overload chosen is visit(LocalInfo), so a visitor handles a local apart
     * from either kind of field.
     */
    @Override
    public <R, C> R accept(VariableVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        // Reads type.getApexName(), so the type must be non-null for toString to work.
        return MoreObjects.toStringHelper(this).add("name", name).add("type", type.getApexName()).toString();
    }
}
