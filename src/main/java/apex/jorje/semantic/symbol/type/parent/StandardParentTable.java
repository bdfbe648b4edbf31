/*
 * Holds a type's super type and immediate interfaces, each set exactly once by its own resolve
 * call, and derives the full interface set on demand by walking the parent tables of those
 * interfaces and super types. The two resolve calls may run in either order, and isResolved turns
 * true only after both. Before resolution the table reads as no super type and no interfaces.
 */
package apex.jorje.semantic.symbol.type.parent;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.Equivalence;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parent table that starts empty and unresolved, and is filled once by each resolve call.
 */
public class StandardParentTable implements ParentTable {
    /**
     * A resolved table with no super type and no interfaces.
     */
    public static final Initializer<ParentTable, TypeInfo> EMPTY = Initializers.ofInstance(
            ParentTableFactory.create(null, ImmutableList.of()));

    /**
     * Null both before resolveSuperTypes runs and after it runs with null; only superTypeResolved
     * tells the two apart.
     */
    private TypeInfo superType;
    /**
     * Starts as an empty immutable list so immediateInterfaces never returns null, even before
     * resolution.
     */
    private List<TypeInfo> interfaces = ImmutableList.of();
    /**
     * One flag per resolve call, each guarding only its own call against a second run.
     */
    private boolean superTypeResolved;
    private boolean interfacesResolved;

    public StandardParentTable() {
    }

    @Override
    public TypeInfo superType() {
        return superType;
    }

    @Override
    public Collection<TypeInfo> immediateInterfaces() {
        return interfaces;
    }

    @Override
    public Collection<TypeInfo> allInterfaces() {
        // Keyed by equivalence wrapper so equivalent interfaces that are distinct objects count
        // once, and the linked map keeps first-found order. The result is recomputed on every
        // call, not cached.
        Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> all = new LinkedHashMap<>();
        collectInterfaces(this, all, new HashSet<>());
        return ImmutableList.copyOf(all.values());
    }

    /**
     * Adds the table's own interfaces first, then theirs, then the super type's. The visited sets
     * stop at cycles, which invalid source can declare.
     */
    private static void collectInterfaces(ParentTable table,
                                          Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> all,
                                          Set<Equivalence.Wrapper<TypeInfo>> visitedSuperTypes) {
        List<TypeInfo> added = new ArrayList<>();
        for (TypeInfo type : table.immediateInterfaces()) {
            if (all.putIfAbsent(type.getEquivalenceWrapper(), type) == null) {
                added.add(type);
            }
        }
        for (TypeInfo type : added) {
            collectInterfaces(type.parents(), all, visitedSuperTypes);
        }
        TypeInfo superType = table.superType();
        // Super types get their own visited set because the map already tracks interfaces; without
        // it a cyclic super chain would recurse forever.
        if (superType != null && visitedSuperTypes.add(superType.getEquivalenceWrapper())) {
            collectInterfaces(superType.parents(), all, visitedSuperTypes);
        }
    }

    @Override
    public void resolveSuperTypes(TypeInfo superType) {
        // Throws IllegalStateException on a second call, even with the same value.
        Preconditions.checkState(!superTypeResolved, "super type already resolved");
        this.superType = superType;
        superTypeResolved = true;
    }

    @Override
    public void resolveInterfaces(List<TypeInfo> interfaces) {
        Preconditions.checkState(!interfacesResolved, "interfaces already resolved");
        // Kept as an immutable copy, so later changes to the caller's list do not reach the table.
        this.interfaces = ImmutableList.copyOf(interfaces);
        interfacesResolved = true;
    }

    @Override
    public boolean isResolved() {
        return superTypeResolved && interfacesResolved;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("superType", superType)
                .add("interfaces", interfaces)
                .add("resolved", isResolved())
                .toString();
    }
}
