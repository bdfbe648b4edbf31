package apex.jorje.semantic.symbol.member.method;

import apex.common.base.Result;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Collection;
import java.util.List;

/**
 * The methods of a type. Methods are added and removed before resolve(); approximate lookups by
 * name and argument types are served after it. The category views work in both states.
 */
public interface MethodTable {

    /**
     * The closest method of the mode's category for the given name (case-insensitive) and
     * argument types; none when nothing binds, an error when the best candidates tie.
     */
    Result<MethodInfo> getApproximate(TypeInfo referencingType, String name, List<TypeInfo> parameterTypes, MethodLookupMode mode);

    /** The method with an equivalent signature, or null. */
    MethodInfo get(Signature signature);

    /**
     * Returns the removed method, or null when none matched; MultipleMethodTable relies on that
     * null to fall through to its statics.
     */
    MethodInfo remove(Signature signature);

    /**
     * MethodTableFactory turns an error result here into an exception through throwIfError.
     */
    Result<Void> addNoDuplicatesAllowed(MethodInfo method);

    Result<Void> addDuplicatesAllowed(MethodInfo method);

    /** Idempotent; returns this table. */
    MethodTable resolve();

    boolean isResolved();

    Collection<MethodInfo> all();

    Collection<MethodInfo> getStatics();

    Collection<MethodInfo> getInstance();

    Collection<MethodInfo> getUserConstructors();

    Collection<MethodInfo> getSystemConstructors();
}
