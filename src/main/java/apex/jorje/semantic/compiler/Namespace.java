package apex.jorje.semantic.compiler;

import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Objects;

/**
 * The namespace of a type: a global name, such as "System" or a package prefix, and an optional
 * module within it. Names compare without regard to case. Made by {@link Namespaces}.
 */
public final class Namespace {
    private final String global;
    private final String module;
    private final String nameLower;

    Namespace(String global, String module) {
        // Null parts become "", so toString and the comparisons never see null.
        this.global = Strings.nullToEmpty(global);
        this.module = Strings.nullToEmpty(module);
        // Computed last because toString reads global and module. For example, ("ns", "mod") gives
        // "ns__mod".
        this.nameLower = toString().toLowerCase(Locale.ROOT);
    }

    public static boolean isEmptyOrNull(Namespace namespace) {
        // Only the global name counts, so a namespace with a module but an empty global name is
        // treated as empty.
        return namespace == null || namespace.global.isEmpty();
    }

    /**
     * True when two types are in the same namespace; a missing namespace counts as empty.
     */
    public static boolean equals(TypeInfo one, TypeInfo other) {
        Namespace first = one.getNamespace();
        Namespace second = other.getNamespace();
        if (isEmptyOrNull(first) || isEmptyOrNull(second)) {
            // Two missing namespaces are equal; a missing one and a present one are not.
            return isEmptyOrNull(first) && isEmptyOrNull(second);
        }
        return first.equals(second);
    }

    public String getGlobal() {
        return global;
    }

    public String getNameLower() {
        return nameLower;
    }

    /**
     * True when the global names match, whatever the modules.
     */
    public boolean equalsGlobal(Namespace other) {
        // Ignores modules, unlike equals, which compares the whole lower-cased name.
        return other != null && global.equalsIgnoreCase(other.global);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Namespace && nameLower.equals(((Namespace) o).nameLower);
    }

    @Override
    public int hashCode() {
        // Hashes the same lower-cased name that equals compares, so instances differing only in
        // case share a hash.
        return Objects.hash(nameLower);
    }

    /**
     * The name that prefixes the namespace's types, e.g. "ns" in ns__Name; with a module, the
     * global name and the module joined with "__".
     */
    @Override
    public String toString() {
        return module.isEmpty() ? global : global + "__" + module;
    }
}
