package apex.jorje.semantic.symbol.member.method;

/**
 * A parent's instance method copied into a child's virtual table. Everything, the defining type
 * included, is the parent's, so override checks still see where the method was declared.
 */
public final class VirtualMethodInfo extends DelegatingMethodInfo {

    private VirtualMethodInfo(MethodInfo inherited) {
        super(inherited);
    }

    /** Wraps the inherited method; a method that already is a virtual copy is wrapped only once. */
    public static MethodInfo create(MethodInfo inherited) {
        // Checking first keeps a method inherited through several levels at one wrapper, not one
        // per level.
        return inherited instanceof VirtualMethodInfo ? inherited : new VirtualMethodInfo(inherited);
    }
}
