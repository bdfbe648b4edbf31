package apex.jorje.semantic.symbol.type.naming;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

import org.objectweb.asm.Type;

/**
 * Names declared types. A top-level type is "ns.Name" in Apex and "ns/Name" in bytecode (just
 * "Name" without a namespace); an inner type adds ".Inner" to its enclosing type's Apex name and
 * "$Inner" to its bytecode name. A trigger's bytecode name sits under "trigger/", so it never
 * meets a class of the same name.
 */
public final class TypeNameFactory {
    /**
     * Keeps a trigger's bytecode name apart from a class with the same name.
     */
    private static final String TRIGGER_PREFIX = "trigger/";

    private TypeNameFactory() {
    }

    public static String createApexName(Namespace namespace, TypeInfo enclosingType, UnitType unitType, String name) {
        if (enclosingType != null) {
            // An inner type takes its namespace from the enclosing type's name: "ns.Outer" and
            // "Inner" give "ns.Outer.Inner".
            return enclosingType.getApexName() + "." + name;
        }
        return Namespace.isEmptyOrNull(namespace) ? name : namespace + "." + name;
    }

    public static String createBytecodeName(Namespace namespace, TypeInfo enclosingType, UnitType unitType, String name) {
        if (enclosingType != null) {
            // Follows the JVM nested-class form: "ns/Outer" and "Inner" give "ns/Outer$Inner". A
            // trigger's prefix arrives through the enclosing name.
            return enclosingType.getBytecodeName() + "$" + name;
        }
        String qualified = Namespace.isEmptyOrNull(namespace) ? name : namespace + "/" + name;
        // Only top-level triggers get the prefix: namespace "ns" and name "T" give "trigger/ns/T".
        return unitType == UnitType.TRIGGER ? TRIGGER_PREFIX + qualified : qualified;
    }

    /**
     * The internal name of a Java class, such as "java/lang/Throwable".
     */
    public static String toBytecodeName(Class<?> clazz) {
        return Type.getInternalName(clazz);
    }

    /**
     * True when a reference written with nameCount names spells out the referred type's whole
     * enclosing chain, as Outer.Inner does for an inner type.
     */
    public static boolean isFullyQualified(int nameCount, TypeInfo referencingType, TypeInfo referredType) {
        // Counts the referred type and each type enclosing it. Outer.Inner has depth 2, so a
        // reference of two or more names qualifies.
        int depth = 0;
        for (TypeInfo type = referredType; type != null; type = type.getEnclosingType()) {
            depth++;
        }
        return nameCount >= depth;
    }
}
