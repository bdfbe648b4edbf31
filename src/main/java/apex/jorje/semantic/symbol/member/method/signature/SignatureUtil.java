package apex.jorje.semantic.symbol.member.method.signature;

/**
 * Helpers on method names as signatures carry them.
 */
public final class SignatureUtil {
    /** The name every constructor carries. */
    public static final String CONSTRUCTOR_NAME = "<init>";

    private SignatureUtil() {
    }

    public static boolean isConstructor(String methodName) {
        // Case-insensitive, and a null name gives false instead of throwing.
        return CONSTRUCTOR_NAME.equalsIgnoreCase(methodName);
    }
}
