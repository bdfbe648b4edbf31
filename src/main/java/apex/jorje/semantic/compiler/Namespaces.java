package apex.jorje.semantic.compiler;

import com.google.common.base.Strings;

/**
 * The built-in namespaces, and the factory for the others.
 */
public final class Namespaces {
    /**
     * The built-ins use the package-private constructor directly, so they bypass the EMPTY
     * shortcut in create.
     */
    public static final Namespace EMPTY = new Namespace("", "");
    public static final Namespace SYSTEM = new Namespace("System", "");
    public static final Namespace SCHEMA = new Namespace("Schema", "");
    public static final Namespace DATABASE = new Namespace("Database", "");
    public static final Namespace MESSAGING = new Namespace("Messaging", "");
    public static final Namespace APEX_PAGES = new Namespace("ApexPages", "");

    private Namespaces() {}

    /**
     * A namespace without a module; null or "" gives {@link #EMPTY}.
     */
    public static Namespace create(String name) {
        return create(name, "");
    }

    public static Namespace create(String name, String module) {
        // EMPTY is returned only when both parts are null or empty. A module alone still gives a
        // new Namespace with an empty global name.
        return Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(module) ? EMPTY : new Namespace(name, module);
    }
}
