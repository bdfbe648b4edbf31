package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.base.Equivalence;

import java.util.HashSet;
import java.util.Set;

/**
 * Static tests for exception types: Exception itself and everything that extends it.
 */
public final class ExceptionTypeInfoUtil {
    private ExceptionTypeInfoUtil() {
    }

    /**
     * True when the type or one of its super types is Exception.
     */
    public static boolean isException(TypeInfo type) {
        Set<Equivalence.Wrapper<TypeInfo>> seen = new HashSet<>();
        // A null super type ends the walk, and the seen set stops it if the chain ever returns to
        // a type already visited; either way the answer is false.
        for (TypeInfo current = type; current != null && seen.add(current.getEquivalenceWrapper());
             current = current.parents().superType()) {
            // Compares by equivalence, not by identity.
            if (TypeInfoEquivalence.isEquivalent(current, TypeInfos.EXCEPTION)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a value of the type can be assigned to Exception as seen from the referencing type.
     * The null literal does not count, although it is assignable.
     */
    public static boolean isException(TypeInfo referencingType, TypeInfo type) {
        // NULL is excluded first because canAssign would accept it.
        return !TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.NULL)
            && Distance.get().canAssign(referencingType, type, TypeInfos.EXCEPTION);
    }
}
