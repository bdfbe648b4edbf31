/*
 * Decides when two method signatures count as the same. The names must match ignoring case, the
 * parameter lists must have the same length, and each pair of parameter types must be equivalent
 * under TypeInfoEquivalence once non-collection types are reduced to their root type. The static
 * overloads do the comparison. The Guava Equivalence subclass, reached through one shared
 * instance, delegates to them and hashes only the name, which stays consistent with the name
 * check.
 */
package apex.jorje.semantic.symbol.member.method.signature;

import apex.common.base.MoreStrings;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;

import com.google.common.base.Equivalence;

import java.util.List;

public class SignatureEquivalence extends Equivalence<Signature> {
    /**
     * A single shared instance is enough because the class keeps no state of its own.
     */
    private static final SignatureEquivalence INSTANCE = new SignatureEquivalence();

    public static SignatureEquivalence get() {
        return INSTANCE;
    }

    /** Compares names case-insensitively and parameter types via TypeInfoEquivalence. */
    public static boolean isEquivalent(
            String name,
            List<TypeInfo> parameterTypes,
            String otherName,
            List<TypeInfo> otherParameterTypes) {

        if (!MoreStrings.equalsIgnoreCase(name, otherName)) {
            return false;
        }

        // A difference in arity rejects the pair before any type is compared, and it keeps the
        // index loop below inside the bounds of both lists.
        if (parameterTypes.size() != otherParameterTypes.size()) {
            return false;
        }

        final int size = parameterTypes.size();
        for (int i = 0; i < size; i++) {
            // Collections are compared as they are, other types by their root type.
            TypeInfo leftType = GenericTypeInfoUtil.getRootTypeIfNotCollection(parameterTypes.get(i));
            TypeInfo rightType = GenericTypeInfoUtil.getRootTypeIfNotCollection(otherParameterTypes.get(i));
            if (!TypeInfoEquivalence.isEquivalent(leftType, rightType)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEquivalent(Signature left, Signature right) {
        return isEquivalent(left.getName(), left.getParameterTypes(), right.getName(), right.getParameterTypes());
    }

    @Override
    protected boolean doEquivalent(Signature left, Signature right) {
        return SignatureEquivalence.isEquivalent(left, right);
    }

    @Override
    protected int doHash(Signature signature) {
        // Parameter types are left out of the hash so equivalent signatures always hash alike, and
        // overloads that share a name fall into the same bucket.
        return MoreStrings.lowerCaseHashCode(signature.getName());
    }

    @Override
    public String toString() {
        return "eq";
    }
}
