package apex.jorje.semantic.compiler;

/**
 * The options of the validation pass. The server compiles with one fixed set, so a single shared
 * instance stands for it.
 */
public final class ValidationSettings {
    /**
     * Has no state, so every caller gets this one instance.
     */
    private static final ValidationSettings SERVER_COMPILE = new ValidationSettings();

    private ValidationSettings() {
    }

    public static ValidationSettings getServerCompileSettings() {
        return SERVER_COMPILE;
    }
}
