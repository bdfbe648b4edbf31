package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.UnitType;

import com.google.common.base.Equivalence;
import com.google.common.base.MoreObjects;

import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers about where a type sits: nesting, ancestry and the form it is used in.
 */
public final class TypeInfoUtil {
    /**
     * No instances; every member is static.
     */
    private TypeInfoUtil() {
    }

    public static boolean isTopLevel(TypeInfo type) {
        // Only a type with no enclosing type counts as top level, so an inner class of a trigger
        // is not top level.
        return type.getEnclosingType() == null;
    }

    public static boolean isInnerType(TypeInfo type) {
        return !isTopLevel(type);
    }

    public static boolean isInnerTypeOfTrigger(TypeInfo type) {
        // isInnerType is checked first, so the enclosing type is non-null when its unit type is
        // read.
        return isInnerType(type) && type.getEnclosingType().getUnitType() == UnitType.TRIGGER;
    }

    /**
     * The outermost enclosing type, or the type itself when it is top level.
     */
    public static TypeInfo getTopLevel(TypeInfo type) {
        TypeInfo current = type;
        // A top-level type skips the loop and is returned as is.
        while (current.getEnclosingType() != null) {
            current = current.getEnclosingType();
        }
        return current;
    }

    /**
     * A list gives its element type, so a DML on a list of records refers to the record type.
     */
    public static TypeInfo peelType(TypeInfo type) {
        // Only lists are peeled, and only by one level; sets, maps and other types come back
        // unchanged.
        return CollectionTypeInfoUtil.isList(type) ? CollectionTypeInfoUtil.getElementType(type) : type;
    }

    /**
     * True when the candidate is the referencing type or one of its super types, or one of those
     * of an enclosing type: the types whose static members an unqualified call can reach.
     */
    public static boolean isAncestor(TypeInfo referencingType, TypeInfo candidate) {
        // Keyed by equivalence rather than identity, so a super type met again through another
        // enclosing type is not walked twice.
        Set<Equivalence.Wrapper<TypeInfo>> seen = new HashSet<>();
        for (TypeInfo outer = referencingType; outer != null; outer = outer.getEnclosingType()) {
            // The inner walk stops at the first type already seen, because its super chain was
            // checked when it was first reached. This also ends a cyclic super chain from invalid
            // source.
            for (TypeInfo current = outer; current != null && seen.add(current.getEquivalenceWrapper());
                 current = current.parents().superType()) {
                if (TypeInfoEquivalence.isEquivalent(current, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built-in tables name runtime types by their internal descriptions; the resolver knows the
     * full type (methods, fields) as seen from the defining type. Other types are already real.
     */
    public static TypeInfo getRealType(SymbolResolver symbols, TypeInfo definingType, TypeInfo type) {
        if (type instanceof InternalTypeInfo) {
            // When the resolver finds nothing, the internal type itself is kept, so a non-null
            // type never gives null.
            return MoreObjects.firstNonNull(symbols.lookupTypeInfo(definingType, type), type);
        }
        return type;
    }

    /**
     * Collections, maps and list iterators are called straight on their runtime class.
     */
    public static boolean isFastCallType(TypeInfo type) {
        return CollectionTypeInfoUtil.isMapOrCollection(type) || CollectionTypeInfoUtil.isListIterator(type);
    }
}
