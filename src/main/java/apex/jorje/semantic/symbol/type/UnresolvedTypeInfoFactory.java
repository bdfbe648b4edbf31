package apex.jorje.semantic.symbol.type;

/**
 * The placeholder type of anything not resolved (yet): every expression starts with it.
 */
public final class UnresolvedTypeInfoFactory {
    /**
     * Built once when the class loads; get() always returns this same instance, so callers can
     * compare against it by identity.
     */
    private static final TypeInfo UNRESOLVED = StandardTypeInfoImpl.builder()
        .setApexName("Unresolved")
        .setBytecodeName("Unresolved")
        .setResolved(false)
        .buildResolved();

    private UnresolvedTypeInfoFactory() {
    }

    /**
     * One shared instance; unresolved types are never equivalent to resolved ones.
     */
    public static TypeInfo get() {
        return UNRESOLVED;
    }
}
