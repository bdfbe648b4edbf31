package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

import com.google.common.base.Preconditions;

/**
 * Static helpers for generic types and their unreified roots.
 */
public final class GenericTypeInfoUtil {
    private GenericTypeInfoUtil() {
    }

    /**
     * The unreified root of a generic type, e.g. List for List&lt;String&gt;; any other type is its
     * own root.
     */
    public static TypeInfo getRootType(TypeInfo type) {
        return type instanceof GenericTypeInfo ? ((GenericTypeInfo) type).getRootUnreifiedType() : type;
    }

    /**
     * Checked cast: throws IllegalArgumentException when the type is not generic.
     */
    public static GenericTypeInfo asGenericType(TypeInfo type) {
        Preconditions.checkArgument(type instanceof GenericTypeInfo, "%s should be a GenericTypeInfo", type);
        return (GenericTypeInfo) type;
    }

    /**
     * Maps and collections are kept as they are, with their arguments; other types give their root.
     */
    public static TypeInfo getRootTypeIfNotCollection(TypeInfo type) {
        // List<String> stays List<String>, while a generic type that is neither a map nor a
        // collection, such as Iterable<Foo>, gives its root.
        return CollectionTypeInfoUtil.isMapOrCollection(type) ? type : getRootType(type);
    }

    public static boolean isGenericType(TypeInfo type) {
        return type instanceof GenericTypeInfo;
    }

    /**
     * A generic interface that user classes implement with their own arguments, such as
     * Iterable&lt;Foo&gt;. Calls through it go to proxy methods rather than straight to the class.
     */
    public static boolean isUserGenericInterface(TypeInfo type) {
        // Tests the root's unit type; a non-generic interface gives false.
        return isGenericType(type) && getRootType(type).getUnitType() == UnitType.INTERFACE;
    }
}
