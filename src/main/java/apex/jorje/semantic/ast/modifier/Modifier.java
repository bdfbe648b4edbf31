package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;

import com.google.common.base.Preconditions;

/**
 * One keyword modifier of a group, such as {@code global} or {@code static}, where it was written.
 */
public final class Modifier {
    private final ModifierTypeInfo type;
    private final Location loc;

    /**
     * Both the type and the location are required. Modifiers that were not written, such as those
     * of the built-in groups, carry Locations.NONE.
     */
    public Modifier(ModifierTypeInfo type, Location loc) {
        this.type = Preconditions.checkNotNull(type);
        this.loc = Preconditions.checkNotNull(loc);
    }

    public ModifierTypeInfo getType() {
        return type;
    }

    public Location getLoc() {
        return loc;
    }

    /**
     * The keyword; lower-cased, it is the key the index reads modifiers back by.
     */
    @Override
    public String toString() {
        return type.getBytecodeMethodName();
    }
}
