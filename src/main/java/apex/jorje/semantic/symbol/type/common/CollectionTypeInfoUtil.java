package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.WrapperTypeInfos;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Static tests and accessors for lists, sets, maps and list iterators. The tests go by basic type,
 * so they hold for the unreified roots as well as for reified types.
 */
public final class CollectionTypeInfoUtil {
    private CollectionTypeInfoUtil() {
    }

    public static boolean isList(TypeInfo type) {
        return type.getBasicType() == BasicType.LIST;
    }

    public static boolean isSet(TypeInfo type) {
        return type.getBasicType() == BasicType.SET;
    }

    public static boolean isMap(TypeInfo type) {
        return type.getBasicType() == BasicType.MAP;
    }

    /**
     * Only lists and sets count as collections; maps are tested separately, see isMapOrCollection.
     */
    public static boolean isCollection(TypeInfo type) {
        return isList(type) || isSet(type);
    }

    public static boolean isMapOrCollection(TypeInfo type) {
        return isCollection(type) || isMap(type);
    }

    public static boolean isListIterator(TypeInfo type) {
        // Compares roots, so every reified list iterator matches, whatever its argument.
        return TypeInfoEquivalence.isEquivalent(GenericTypeInfoUtil.getRootType(type),
            WrapperTypeInfos.SYSTEM_LIST_ITERATOR);
    }

    /**
     * A list that holds the rows of a query, as opposed to one built by code.
     */
    public static boolean isQueryResultList(TypeInfo type) {
        // A type that is not generic is never a query result list.
        return type instanceof GenericTypeInfo && ((GenericTypeInfo) type).isQueryResultList();
    }

    /**
     * The single type argument of a list, set, iterator or iterable.
     */
    public static TypeInfo getElementType(TypeInfo type) {
        return getArgument(type, 0);
    }

    public static TypeInfo getKeyType(TypeInfo type) {
        // A map's key is its first argument, the same index a list's element uses, so this also
        // answers for a list or set.
        return getArgument(type, 0);
    }

    public static TypeInfo getValueType(TypeInfo type) {
        return getArgument(type, 1);
    }

    private static TypeInfo getArgument(TypeInfo type, int index) {
        List<TypeInfo> arguments = type.getTypeArguments();
        // Throws IllegalArgumentException when the type has too few arguments. For example,
        // getValueType on List<String> asks for index 1 when only index 0 exists.
        Preconditions.checkArgument(index < arguments.size(), "%s has no type argument %s", type, index);
        return arguments.get(index);
    }
}
