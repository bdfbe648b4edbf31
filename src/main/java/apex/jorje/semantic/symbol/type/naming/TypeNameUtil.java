package apex.jorje.semantic.symbol.type.naming;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds the names of generic types and type signatures. A generic name is its root's name with
 * the arguments in angle brackets, such as List&lt;String&gt;. A type whose arguments are all type
 * parameters, such as the declaration List&lt;T&gt;, keeps its root's plain names, so it is named
 * like the declaring type and compares equal to it.
 */
public final class TypeNameUtil {
    /**
     * Arguments are joined with a bare comma and no space.
     */
    private static final String SEPARATOR = ",";

    private TypeNameUtil() {
    }

    /**
     * The JVM descriptor of a class name; the type arguments of a generic name are left out.
     */
    public static String createTypeSignature(String bytecodeName) {
        // A descriptor holds no type arguments, so "ns/Box<String>" gives "Lns/Box;".
        return "L" + stripArguments(bytecodeName) + ";";
    }

    public static String createApexName(TypeNameProvider type, List<TypeInfo> typeArguments) {
        return createName(type.getApexName(), typeArguments, TypeInfo::getApexName);
    }

    public static String createBytecodeName(TypeNameProvider type, List<TypeInfo> typeArguments) {
        return createName(type.getBytecodeName(), typeArguments, TypeInfo::getBytecodeName);
    }

    /**
     * The bytecode name of a one-argument generic, such as a list of the given element name.
     */
    public static String createBytecodeName(String baseBytecodeName, String argumentBytecodeName) {
        // Any arguments already on the base are dropped first, so base "List<A>" with argument "B"
        // gives "List<B>".
        return stripArguments(baseBytecodeName) + "<" + argumentBytecodeName + ">";
    }

    /**
     * Qualifies a name with a namespace, as "ns.Name"; an empty namespace leaves it as is.
     */
    public static String toNamespace(Namespace namespace, String name) {
        return Namespace.isEmptyOrNull(namespace) ? name : namespace + "." + name;
    }

    private static String createName(String baseName, List<TypeInfo> typeArguments,
                                     Function<TypeInfo, String> argumentName) {
        // The base may already carry arguments. They are replaced, never nested.
        String base = stripArguments(baseName);
        // When every argument is a type parameter, the plain root name is kept, so List<T> is
        // named like List itself.
        if (typeArguments.isEmpty() || typeArguments.stream().allMatch(ArgumentTypeInfo.class::isInstance)) {
            return base;
        }
        return typeArguments.stream().map(argumentName).collect(Collectors.joining(SEPARATOR, base + "<", ">"));
    }

    private static String stripArguments(String name) {
        // Cuts at the first '<', so nested arguments go too. A name without one comes back whole.
        int open = name.indexOf('<');
        return open < 0 ? name : name.substring(0, open);
    }
}
