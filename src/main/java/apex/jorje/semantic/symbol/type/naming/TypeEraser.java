package apex.jorje.semantic.symbol.type.naming;

import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;

import java.util.stream.Collectors;

/**
 * The bytecode name the runtime checks a value against. Lists, sets and maps keep their element
 * types, each erased in turn; any other generic type erases to its root, and a type parameter to
 * Object.
 */
public final class TypeEraser {
    private TypeEraser() {
    }

    public static String eraseBytecodeName(TypeInfo type) {
        // A type parameter has no runtime class of its own, so it checks as Object.
        if (type instanceof ArgumentTypeInfo) {
            return TypeInfos.OBJECT.getBytecodeName();
        }
        if (!(type instanceof GenericTypeInfo)) {
            return type.getBytecodeName();
        }
        TypeInfo root = ((GenericTypeInfo) type).getRootUnreifiedType();
        // Non-collection generics, and collections without arguments, erase to the root's bytecode
        // name.
        if (!CollectionTypeInfoUtil.isMapOrCollection(type) || type.getTypeArguments().isEmpty()) {
            return root.getBytecodeName();
        }
        // Each argument is erased in turn. For a map from String to a list of T, the T inside the
        // list becomes Object's name.
        return type.getTypeArguments().stream()
                .map(TypeEraser::eraseBytecodeName)
                .collect(Collectors.joining(",", root.getBytecodeName() + "<", ">"));
    }
}
