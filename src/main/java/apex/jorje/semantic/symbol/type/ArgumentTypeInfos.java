package apex.jorje.semantic.symbol.type;

/**
 * The type parameters of the built-in generic types: T for lists, sets and iterators, K and V for
 * maps.
 */
public final class ArgumentTypeInfos {
    /**
     * Shared instances. Every built-in List and Set uses this same T, which reification matches by
     * name.
     */
    public static final ArgumentTypeInfo T = create("T");
    public static final ArgumentTypeInfo K = create("K");
    public static final ArgumentTypeInfo V = create("V");

    private ArgumentTypeInfos() {
    }

    private static ArgumentTypeInfo create(String name) {
        // Only the name is set, and it is built already resolved because a parameter has nothing
        // further to resolve.
        return ArgumentTypeInfo.builder().setApexBytecodeName(name).buildResolved();
    }
}
