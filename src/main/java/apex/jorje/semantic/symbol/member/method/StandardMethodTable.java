/*
 * Holds a type's methods keyed by signature equivalence, and answers exact and best-fit lookups.
 * The table has two phases. While unresolved, methods can be added and removed. resolve() then
 * freezes it and builds case-insensitive name → parameter-count → candidates maps for statics,
 * instance methods, user constructors and system constructors, using the groups the superclass
 * provides. getApproximate reads only those maps and ranks candidates with Distance. Assertions
 * enforce this order when assertions are enabled. A static parameterless clone method is stored
 * apart from the other methods.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.common.base.Result;
import apex.common.base.VoidResult;
import apex.common.collect.MoreCollections;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.services.I18nSupport;

import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MoreMaps;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class StandardMethodTable extends MemoizingMethodTable {

    /**
     * An already-resolved table with no methods. Its lookup maps stay the empty immutable maps,
     * because resolve skips empty groups.
     */
    public static final Initializer<MethodTable, TypeInfo> EMPTY =
        Initializers.ofInstance(new StandardMethodTable().resolve());

    /**
     * Keys wrap signatures in SignatureEquivalence, so equivalent signatures land on the same key.
     * Insertion order is kept and is what all() exposes.
     */
    private final Map<Equivalence.Wrapper<Signature>, MethodInfo> methods;
    /**
     * Kept outside methods, so an entry there with an equivalent signature can still be added. get
     * checks this field first.
     */
    private Optional<MethodInfo> staticCloneMethod;
    /**
     * Each lookup map stays an empty immutable map until resolve replaces it, which happens only
     * for a non-empty group.
     */
    private Map<String, Map<Integer, Collection<MethodInfo>>> staticMethodLookupMap;
    private Map<String, Map<Integer, Collection<MethodInfo>>> instanceMethodLookupMap;
    private Map<String, Map<Integer, Collection<MethodInfo>>> userConstructorLookupMap;
    private Map<String, Map<Integer, Collection<MethodInfo>>> systemConstructorLookupMap;
    /**
     * Set once by resolve and never cleared. Before that, adds and removes are allowed; after it,
     * only lookups are.
     */
    private boolean resolved;

    public StandardMethodTable() {
        this.methods = new LinkedHashMap<>();

        this.staticMethodLookupMap = ImmutableMap.of();
        this.instanceMethodLookupMap = ImmutableMap.of();
        this.userConstructorLookupMap = ImmutableMap.of();
        this.systemConstructorLookupMap = ImmutableMap.of();

        this.staticCloneMethod = Optional.empty();
        this.resolved = false;
    }

    @Override
    public Result<MethodInfo> getApproximate(
            TypeInfo referencingType,
            String methodName,
            List<TypeInfo> parameterTypes,
            MethodLookupMode mode) {

        // Approximate lookups are only allowed once the method table has been resolved
        // and the lookup maps are built.
		assert resolved : "can't get methods until method table is resolved: " +
		    lookupAsString(referencingType, methodName, mode);

        // Each mode searches its own map, so a static lookup never returns an instance method, and
        // the reverse holds too.
        switch (mode) {
        case CONSTRUCTORS:
            assert (SignatureUtil.isConstructor(methodName)): "Asked to look up a constructor for a signature that was not a constructor";

            // try user constructors first,
            final Result<MethodInfo> result = getApproximate(
                referencingType,
                userConstructorLookupMap,
                methodName,
                parameterTypes);

            // user constructors take precedence over system constructors
            if (result.hasResult()) {
                return result;
            } else {
                // System constructors are searched only when the user-constructor search yields no
                // result.
                return getApproximate(referencingType, systemConstructorLookupMap, methodName, parameterTypes);
            }
        case STATICS:
            return getApproximate(
                referencingType,
                staticMethodLookupMap,
                methodName,
                parameterTypes);
        case INSTANCE:
            return getApproximate(
                referencingType,
                instanceMethodLookupMap,
                methodName,
                parameterTypes);
        }

        // Reached for any MethodLookupMode constant that the switch does not handle.
        throw new UnsupportedOperationException("unexpected mode: " + mode);
    }

    @Override
    public MethodInfo get(Signature signature) {
        // The static clone wins when its signature is equivalent. Otherwise the result comes from
        // the map, which is null when the signature is absent.
        return staticCloneMethod
            .filter(x -> SignatureEquivalence.isEquivalent(x.getSignature(), signature))
            .orElse(methods.get(SignatureEquivalence.get().wrap(signature)));
    }

    @Override
    public MethodInfo remove(Signature signature) {
        assert !resolved : "can't remove methods after method table is resolved";
        // Only entries in methods can be removed this way; the static clone cannot.
        return methods.remove(SignatureEquivalence.get().wrap(signature));
    }

    @Override
    public Result<Void> addNoDuplicatesAllowed(MethodInfo method) {
        assert !resolved : "can't add methods after method table is resolved";

        // Adding a second static parameterless method named clone, in any letter case, is an
        // error.
        if (method.getModifiers().has(ModifierTypeInfos.STATIC) && method.getParameters().isEmpty()
                && "clone".equalsIgnoreCase(method.getName())) {
            if (staticCloneMethod.isPresent()) {
                return createError(method);
            }
            staticCloneMethod = Optional.of(method);
            return VoidResult.of();
        }

        // Duplicates are detected on the signature of the unreified method, but the original
        // method is what gets stored.
        Signature unreifiedSignature = MethodUtil.getUnreifiedMethod(method).getSignature();

        Equivalence.Wrapper<Signature> equivalence = SignatureEquivalence.get().wrap(unreifiedSignature);
        if (methods.containsKey(equivalence)) {
            return createError(method);
        }

        methods.put(equivalence, method);
        return VoidResult.of();
    }

    @Override
    public Result<Void> addDuplicatesAllowed(MethodInfo method) {
        assert !resolved : "can't add methods after method table is resolved";

        // Unlike addNoDuplicatesAllowed, this keys on the method's own signature. A later method
        // replaces an earlier equivalent one.
        MethodInfo parent = methods.get(SignatureEquivalence.get().wrap(method.getSignature()));

        Result<Void> result = VoidResult.of();

        // Replacement is reported as an error only when the return types differ. The new method is
        // stored even then.
        if (parent != null && !TypeInfoEquivalence.isEquivalent(parent.getReturnType(), method.getReturnType())) {
            result = VoidResult.error(I18nSupport.getLabel("method.types.clash",
                                                           method.getReturnType(), parent.getReturnType(), method.getDefiningType()));
        }

        methods.put(SignatureEquivalence.get().wrap(method.getSignature()), method);
        return result;
    }

    @Override
    public MethodTable resolve() {
        // A repeated call returns this without rebuilding the maps.
        if (resolved) {
            return this;
        }

        this.resolved = true;
        // Case-insensitive keys let a lookup of "FOO" find a method declared as "foo".
        if (!getStatics().isEmpty()) {
            this.staticMethodLookupMap = MoreMaps.newCaseInsensitiveMap();
            setupLookupHashMap(getStatics(), staticMethodLookupMap);
        }
        if (!getInstance().isEmpty()) {
            this.instanceMethodLookupMap = MoreMaps.newCaseInsensitiveMap();
            setupLookupHashMap(getInstance(), instanceMethodLookupMap);
        }
        if (!getUserConstructors().isEmpty()) {
            this.userConstructorLookupMap = MoreMaps.newCaseInsensitiveMap();
            setupLookupHashMap(getUserConstructors(), userConstructorLookupMap);
        }
        if (!getSystemConstructors().isEmpty()) {
            this.systemConstructorLookupMap = MoreMaps.newCaseInsensitiveMap();
            setupLookupHashMap(getSystemConstructors(), systemConstructorLookupMap);
        }

        return this;
    }

    @Override
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public Collection<MethodInfo> all() {
        // The static clone, when present, comes first, followed by the other methods in insertion
        // order.
        return staticCloneMethod
            .map((methodInfo) -> MoreCollections.prependCollection(methodInfo, methods.values()))
            .orElseGet(methods::values);
    }

    private Result<Void> createError(MethodInfo method) {
        return VoidResult.error(I18nSupport.getLabel("method.already.exists",
                method.getSignature().getName(),
                method.getSignature(),
                method.getDefiningType()));
    }

    private void setupLookupHashMap(Collection<MethodInfo> methods,
                                    Map<String, Map<Integer, Collection<MethodInfo>>> lookupMap) {

        String name;
        int numParams;
        Signature signature;
        Map<Integer, Collection<MethodInfo>> parameterCountMap;
        Collection<MethodInfo> collection;

        // Groups methods by exact parameter count. For example, foo(Integer) and foo(String) share
        // bucket 1 under "foo", while foo() goes in bucket 0.
        for (MethodInfo method : methods) {
            signature = method.getSignature();
            name = signature.getName();

            parameterCountMap = lookupMap.computeIfAbsent(name, key -> new HashMap<>());

            numParams =  signature.getParameterTypes().size();
            collection = parameterCountMap.get(numParams);
            if (collection == null) {
                collection = new LinkedList<>();
                collection.add(method);
                parameterCountMap.put(numParams, collection);
            } else {
                collection.add(method);
            }
        }
    }

    /**
     * Finds the single closest bindable candidate. Distance.getDistance returns null when the
     * arguments cannot bind. A negative isCloser result makes the candidate the new best and
     * clears any tie. A zero result marks a tie with the current best. So with candidates A, then
     * B equal to A, the bind is ambiguous, unless a later C is closer, in which case C wins.
     */
    private Result<MethodInfo> getApproximate(
            TypeInfo referencingType,
            Map<String, Map<Integer, Collection<MethodInfo>>> lookupMap,
            String methodName,
            List<TypeInfo> parameterTypes) {

        Result<MethodInfo> currentBest = Result.none();
        int[] currentBestDistance = null;
        boolean hasAmbiguousBind = false;

        // The name must match a key in the case-insensitive map. An unknown name gives no result
        // rather than an error.
        Map<Integer, Collection<MethodInfo>> parameterCountMap = lookupMap.get(methodName);
        if (parameterCountMap == null) {
            // method name not found
            return Result.none();
        }

        // Only methods with exactly as many parameters as arguments are considered. For example,
        // two arguments never reach a three-parameter overload.
        Collection<MethodInfo> methods = parameterCountMap.get(parameterTypes.size());
        if (methods == null) {
            // no methods with the specified parameter count
            return Result.none();
        }

        int[] candidateDistance;
        int distanceDiff;
        for (MethodInfo method : methods) {
            candidateDistance = Distance.get().getDistance(referencingType, parameterTypes, method.getParameterTypes());
            if (candidateDistance == null) {
                // cannot bind to method signature
                continue;
            }

            distanceDiff = Distance.get().isCloser(candidateDistance, currentBestDistance);
            if (distanceDiff < 0) {
                currentBest = Result.of(method);
                currentBestDistance = candidateDistance;
                hasAmbiguousBind = false;
            } else if (distanceDiff == 0) {
                hasAmbiguousBind = true;
            }
        }

        // An unresolved tie with the best candidate is reported as an ambiguous bind instead of
        // returning either method.
        return hasAmbiguousBind ? MethodUtil.ambiguousBind(methodName, parameterTypes) : currentBest;
    }

    private static String lookupAsString(TypeInfo referencingType, String methodName, MethodLookupMode mode) {
        // A null referencing type prints as "null", so the assertion message can still be built.
        String referenceTypeName = referencingType != null ? referencingType.getApexName() : null;
        return String.format("%s#%s (%s lookup)", referenceTypeName, methodName, mode);
    }
}
