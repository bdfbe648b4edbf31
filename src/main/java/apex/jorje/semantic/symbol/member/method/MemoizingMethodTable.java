/*
 * Derives four method lists from all(). Methods that are not constructors are split into static
 * and instance by the STATIC modifier. Constructors are split by whether Generated marks them as
 * user defined. Each getter filters all() into an immutable list, and once isResolved() is true
 * that list is kept in a field.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.jorje.semantic.symbol.type.ModifierTypeInfos;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Builds the category views of a table by filtering all(). A view is cached once the table is
 * resolved, and recomputed on every call before that.
 */
public abstract class MemoizingMethodTable implements MethodTable {
    /**
     * Null means not cached yet. An empty list is a cached result, so a table with no statics
     * filters only once after resolution.
     */
    private Collection<MethodInfo> statics;
    private Collection<MethodInfo> instance;
    private Collection<MethodInfo> userConstructors;
    private Collection<MethodInfo> systemConstructors;

    @Override
    public Collection<MethodInfo> getStatics() {
        if (statics != null) {
            return statics;
        }
        Collection<MethodInfo> view = filter(m -> !m.isConstructor() && isStatic(m));
        // Before resolution the list is returned but not stored, so methods added to all() appear
        // on the next call. A list built after resolution is stored and returned from then on.
        return isResolved() ? (statics = view) : view;
    }

    @Override
    public Collection<MethodInfo> getInstance() {
        if (instance != null) {
            return instance;
        }
        Collection<MethodInfo> view = filter(m -> !m.isConstructor() && !isStatic(m));
        return isResolved() ? (instance = view) : view;
    }

    /** Constructors declared in source. */
    @Override
    public Collection<MethodInfo> getUserConstructors() {
        if (userConstructors != null) {
            return userConstructors;
        }
        // Only Generated.USER passes here. BUILT_IN and COMPILER_GENERATED constructors, such as
        // an implicit one, go to getSystemConstructors instead.
        Collection<MethodInfo> view = filter(m -> m.isConstructor() && m.getGenerated().isUserDefined());
        return isResolved() ? (userConstructors = view) : view;
    }

    /** Built-in and compiler-generated constructors. */
    @Override
    public Collection<MethodInfo> getSystemConstructors() {
        if (systemConstructors != null) {
            return systemConstructors;
        }
        Collection<MethodInfo> view = filter(m -> m.isConstructor() && !m.getGenerated().isUserDefined());
        return isResolved() ? (systemConstructors = view) : view;
    }

    private Collection<MethodInfo> filter(Predicate<MethodInfo> predicate) {
        ImmutableList.Builder<MethodInfo> builder = ImmutableList.builder();
        for (MethodInfo method : all()) {
            if (predicate.test(method)) {
                builder.add(method);
            }
        }
        return builder.build();
    }

    private static boolean isStatic(MethodInfo method) {
        return method.getModifiers().has(ModifierTypeInfos.STATIC);
    }
}
