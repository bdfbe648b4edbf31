package apex.jorje.lsp.impl.utils;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of the type infos built from the index, keyed by lower-cased Apex name.
 * Built-in types stay for the life of the process; user-defined types are dropped when their
 * source changes.
 */
public final class TypeInfoCache {
    /**
     * Both maps are concurrent because the cache is shared by the whole process and may be read
     * and filled from several threads.
     */
    private static final Map<String, TypeInfo> BUILT_IN_TYPES = new ConcurrentHashMap<>();
    private static final Map<String, TypeInfo> USER_DEFINED_TYPES = new ConcurrentHashMap<>();

    private TypeInfoCache() {
    }

    /**
     * A built-in type wins over a user-defined one of the same name. The name may be in any case.
     */
    public static TypeInfo getTypeInfo(String name) {
        // Lower-casing with Locale.ROOT keeps the key independent of the default locale, so
        // lookups and inserts agree on every machine.
        String key = key(name);
        TypeInfo builtIn = BUILT_IN_TYPES.get(key);
        // Built-ins are checked first, so a user type of the same name is shadowed here but still
        // kept.
        return builtIn != null ? builtIn : USER_DEFINED_TYPES.get(key);
    }

    public static void addTypeInfo(TypeInfo typeInfo) {
        // Names differing only in case share one key. The later put replaces the earlier entry.
        USER_DEFINED_TYPES.put(key(typeInfo.getApexName()), typeInfo);
    }

    public static void addBuiltInTypeInfo(TypeInfo typeInfo) {
        BUILT_IN_TYPES.put(key(typeInfo.getApexName()), typeInfo);
    }

    public static void invalidate(String lowerCaseApexName) {
        // The argument is lower-cased again, so any case removes the entry.
        USER_DEFINED_TYPES.remove(key(lowerCaseApexName));
    }

    public static void invalidateAll() {
        USER_DEFINED_TYPES.clear();
    }

    public static Map<String, TypeInfo> getUserDefinedTypes() {
        // This is a read-only view, not a copy. Later puts and removals show through it.
        return Collections.unmodifiableMap(USER_DEFINED_TYPES);
    }

    public static Map<String, TypeInfo> getBuiltInTypes() {
        return Collections.unmodifiableMap(BUILT_IN_TYPES);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
