package apex.jorje.semantic.symbol.type.parent;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Collection;
import java.util.List;

/**
 * The super type and interfaces of a type. A table is filled by its two resolve calls, and is
 * resolved once both have run.
 */
public interface ParentTable {
    /**
     * @return the super type, or null when there is none
     */
    TypeInfo superType();

    /**
     * @return the interfaces the type declares itself, in declaration order
     */
    Collection<TypeInfo> immediateInterfaces();

    /**
     * @return every interface the type implements, directly, through its interfaces or through its
     *         super types, without duplicates and nearest first
     */
    Collection<TypeInfo> allInterfaces();

    /**
     * Null stands for no super type.
     */
    void resolveSuperTypes(TypeInfo superType);

    void resolveInterfaces(List<TypeInfo> interfaces);

    /**
     * True only after both resolve calls have run. Before that, the super type and interfaces may
     * not yet reflect the declaration.
     */
    boolean isResolved();
}
