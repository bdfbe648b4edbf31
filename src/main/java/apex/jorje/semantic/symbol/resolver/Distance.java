/*
 * Ranks how well an input type fits a target type for assignment and overload choice. A result of
 * 0 or more means the input is assignable, and smaller is closer; -1 means it is not assignable.
 * getDistance settles equivalence, null, unresolved and Object targets itself, then uses double
 * dispatch. The input's kind selects a SecondaryDistanceTypeVisitor, which is given this Distance
 * and the referencing type and is then accepted by the target. The visitors call back into
 * ancestry, the Java/Apex bridges and canAssignDistance, so distances are built recursively, and
 * many rules depend on the referencing type's code unit version.
 */
package apex.jorje.semantic.symbol.resolver;

import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.ScalarTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.JavaTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;
import apex.jorje.services.Version;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Utilities to help with argument distance, finding the best method, and assigning
 * a variable to its true type.
 */
public class Distance {

    /**
     * Shared instance built with the default JavaTypeInfoUtil; it holds no per-call state, because
     * getDistance creates a fresh visitor on every call.
     */
    private static final Distance INSTANCE = new Distance();

    public static Distance get() {
        return INSTANCE;
    }

    /**
     * Maps Java classes to type infos and back, and boxes primitives; used only by the Java/Apex
     * bridge methods and isJavaTypeAssignableToClass.
     */
    private final JavaTypeInfoUtil util;

    private Distance() {
        this(JavaTypeInfoUtil.get());
    }

    /**
     * Package-private so a different JavaTypeInfoUtil can be supplied instead of the shared one.
     */
    Distance(JavaTypeInfoUtil util) {
        this.util = util;
    }

    /**
     * Get the inheritance tree distance between input and target objects.
     */
    public int[] getDistance(TypeInfo referencingType, List<TypeInfo> inputTypes, List<TypeInfo> targetTypes) {
        // Precondition: the two lists are parallel, one target per argument position.
        assert inputTypes.size() == targetTypes.size();
        // Empty lists yield an empty array rather than null, so a no-argument candidate stays
        // applicable.
        int[] distances = new int[inputTypes.size()];

        for (int i = 0; i < inputTypes.size(); i++) {
            distances[i] = getDistance(referencingType, inputTypes.get(i), targetTypes.get(i));
            // A single unassignable position rejects the whole candidate, so a non-null result
            // always has every entry at 0 or more. For example, per-position distances {0, -1}
            // give null.
            if (distances[i] < 0) {
                return null;
            }
        }

        return distances;
    }

    /**
     * Check if either lhs array is closer than rhs array.
     *
     * @return  -1, if lhs is closer
     *          0,  if they are neither wins
     *          +1, if rhs is closer
     */
    public int isCloser(int[] left, int[] right) {
        // Null means "not applicable", so two inapplicable candidates tie.
        if (left == null && right == null) {
            return 0;
        }
        // Precondition: left may be null only when right is null too.
        assert left != null : "left cannot be null";
        // Any applicable candidate beats an inapplicable one.
        if (right == null) {
            return -1;
        }
        assert left.length == right.length : "mismatch length";

        // Dominance test per position. Left {0,2} against right {1,2} sets only less, giving -1.
        // Left {0,3} against {1,2} sets both, giving 0 (ambiguous). Equal arrays set neither and
        // also give 0.
        boolean less = false;
        boolean more = false;
        for (int i = 0; i < left.length; i++) {
            less |= left[i] < right[i];
            more |= left[i] > right[i];
        }

        // If mixed, they are both winners
        return less == more ? 0 : less ? -1 : 1;
    }

    /**
     * Returns whichever of the two types the other can be assigned to, preferring left, or null
     * when neither direction is assignable.
     */
    public TypeInfo getCommonType(TypeInfo referencingType, TypeInfo left, TypeInfo right) {
        if (TypeInfoEquivalence.isEquivalent(left, right)) {
            return left;
        }

        // Needed because the scalar table scores String to ID and ID to String both as 1, so the
        // distance checks below would return whichever type happened to be left. This check makes
        // the result independent of order.
        if ((TypeInfoEquivalence.isEquivalent(left, TypeInfos.STRING) || TypeInfoEquivalence.isEquivalent(left, TypeInfos.ID))
                && (TypeInfoEquivalence.isEquivalent(right, TypeInfos.STRING) || TypeInfoEquivalence.isEquivalent(right, TypeInfos.ID))) {
            // mixed use of strings and ids, always resolves to ID
            return TypeInfos.ID;
        }

        // Both sides are replaced by their union entity emit types and compared again through the
        // same rules.
        if (SObjectTypeInfoUtil.isUnionAllCastComparison(referencingType, left, right)) {
            return getCommonType(referencingType,
                SObjectTypeInfoUtil.getUnionEntityEmitType(left),
                SObjectTypeInfoUtil.getUnionEntityEmitType(right));
        }

        // Right-into-left is tried first, so when each is assignable to the other, left wins.
        // Example: left Integer, right Decimal; Decimal to Integer is -1, then Integer to Decimal
        // is 3, so Decimal is returned.
        if (getDistance(referencingType, right, left) >= 0) {
            return left;
        }

        if (getDistance(referencingType, left, right) >= 0) {
            return right;
        }

        return null;
    }

    /**
     * Can the input type be eventually assigned to the target type?
     */
    public boolean canAssign(TypeInfo referencingType, TypeInfo inputType, TypeInfo targetType) {
        // An exact match (0) counts as assignable, just like any positive distance.
        return canAssignDistance(referencingType, inputType, targetType) >= 0;
    }

    /**
     * Can the input type be eventually assigned to the target type?
     *
     * @return -1,  if not assignable
     *         0,   if exact match
     *         1+,  bigger numbers are successively more distance
     *         20,  if we're trying to cast a collection or map
     */
    int canAssignDistance(TypeInfo referencingType, TypeInfo inputType, TypeInfo targetType) {
        // Before V164 an sObject cannot be assigned to Object
        if (TypeInfoEquivalence.isEquivalent(targetType, TypeInfos.OBJECT)
                && inputType.getBasicType() == BasicType.SOBJECT) {
            // The version comes from the referencing type's code unit, so the same
            // sObject-to-Object assignment is rejected in an older unit and allowed in a newer
            // one. From V164 on it falls through and getDistance scores it 10.
            Version types = referencingType.getCodeUnitDetails().getVersion();

            if (types.isLessThan(Version.V164)) {
                return -1;
            }
        }

        // Decimal into Double is forced to 1 here. From V152 the scalar table has no Decimal row
        // for a Double target, so getDistance alone would return -1. Callers that use getDistance
        // directly, such as getCommonType, do not get this rule.
        boolean isDoubleDecimal = TypeInfoEquivalence.isEquivalent(targetType, TypeInfos.DOUBLE)
                && TypeInfoEquivalence.isEquivalent(inputType, TypeInfos.DECIMAL);
        int distancePrime = getDistance(referencingType, inputType, targetType);
        return isDoubleDecimal ? 1 : distancePrime;
    }

    /**
     * Core distance, returning 0 for equivalent types, fixed costs for null and Object targets, -1
     * for unresolved types, and otherwise whatever the visitor pair returns.
     */
    int getDistance(TypeInfo referencingType, TypeInfo inputType, TypeInfo targetType) {
        if (TypeInfoEquivalence.isEquivalent(inputType, targetType)) {
            return 0;
        }

        // The null literal fits any target: it costs 2 for a Java target and 1 otherwise, so an
        // Apex-typed overload beats a Java-typed one for a null argument.
        if (TypeInfoEquivalence.isEquivalent(inputType, InternalTypeInfos.NULL)) {
            return (targetType.getBasicType() == BasicType.JAVA) ? 2 : 1;
        }

        // Checked after equivalence, so an unresolved type still matches an equivalent one at 0,
        // but reaches nothing else.
        if (!inputType.isResolved() || !targetType.isResolved()) {
            return -1;
        }

        // Object targets cost 10, or 20 for maps and collections. These exceed every value in the
        // scalar table, so for an Integer argument a Decimal overload (3) beats an Object overload
        // (10). This path does not apply the sObject version rule, which lives only in
        // canAssignDistance.
        if (TypeInfoEquivalence.isEquivalent(targetType, TypeInfos.OBJECT)) {
            // Everything except VOID
            if (inputType.getBasicType() == BasicType.VOID) {
                return -1;
            }
            return CollectionTypeInfoUtil.isMapOrCollection(inputType) ? 20 : 10;
        }

        // First dispatch step: the input's concrete kind picks the visitor class, and a new
        // instance is made for each call.
        SecondaryDistanceTypeVisitor innerVisitor = inputType.accept(CalculateDistanceInputTypeVisitor.INSTANCE);
        // Both injections must happen before accept, because the visit methods read these fields
        // and would fail on null.
        innerVisitor.inject(this);
        innerVisitor.inject(referencingType);

        // Second dispatch step: the target's kind selects the visit overload, and any pair the
        // visitor does not override returns -1.
        return targetType.accept(innerVisitor);
    }

    /**
     * Java input into an Apex target. The Java class is boxed and mapped to an Apex type, and the
     * distance is then measured between Apex types. If there is no mapping, the Apex target is
     * mapped to a Java class instead and plain Java assignability decides, at cost 1.
     */
    private int getDistanceJavaToApex(TypeInfo referencingType, JavaTypeInfo javaType, TypeInfo apexType) {
        TypeInfo apexEquivalentType = util.fromJavaType(util.getBoxedType(javaType.getJavaType()), JavaTypeInfoUtil.TypeUsage.AS_PARAMETER);
        if (apexEquivalentType == null) {
            Class<?> javaEquivalentType = util.fromApexType(apexType);
            if (javaEquivalentType == null) {
                // cannot be converted
                return -1;
            }

            // from java -> javaEquivalent -> apex
            return javaEquivalentType.isAssignableFrom(javaType.getJavaType()) ? 1 : -1;
        }

        return getDistance(referencingType, apexEquivalentType, apexType);
    }

    /**
     * Mirror of getDistanceJavaToApex for an Apex input into a Java target; the isAssignableFrom
     * direction is reversed to match.
     */
    private int getDistanceApexToJava(TypeInfo referencingType, TypeInfo apexType, JavaTypeInfo javaType) {
        TypeInfo apexEquivalentType = util.fromJavaType(util.getBoxedType(javaType.getJavaType()), JavaTypeInfoUtil.TypeUsage.AS_PARAMETER);
        if (apexEquivalentType == null) {

            // An enum input fits a Java target whose class name equals this exact string, at cost
            // 1; this check runs before the general Apex-to-Java mapping.
            if (apexType.getUnitType() == UnitType.ENUM) {
                if (Objects.equals(javaType.getJavaType().getName(), "common.apex.runtime.ApexValue$EnumValue")) {
                    return 1;
                }
            }

            Class<?> javaEquivalentType = util.fromApexType(apexType);
            if (javaEquivalentType == null) {
                // cannot be converted
                return -1;
            }

            // from apex -> javaEquivalent -> java
            return javaType.getJavaType().isAssignableFrom(javaEquivalentType) ? 1 : -1;
        }

        // The Apex input stays the input and the mapped Java target becomes the target, keeping
        // the direction of assignment.
        return getDistance(referencingType, apexType, apexEquivalentType);
    }

    /**
     * Both classes are boxed, so a primitive and its wrapper are interchangeable: an int target
     * accepts an Integer input and the reverse.
     */
    private boolean isJavaTypeAssignableToClass(Class<?> targetClazz, Class<?> inputClazz) {
        return util.getBoxedType(targetClazz).isAssignableFrom(util.getBoxedType(inputClazz));
    }

    /**
     * Adds 1 per step up the hierarchy. Interface targets are searched among the implemented
     * interfaces first, and the first interface, in the order getVersionedInterfaces returns them,
     * that reaches the target decides the result.
     */
    private Integer ancestry(TypeInfo referencingType, TypeInfo inputType, TypeInfo targetType) {
        // Interface targets are checked against the implemented interfaces first
        if (targetType.getUnitType() == UnitType.INTERFACE) {
            for (TypeInfo interfaceType : ParentTableFactory.getVersionedInterfaces(referencingType, inputType)) {
                int distance = getDistance(referencingType, interfaceType, targetType);
                if (distance >= 0) {
                    return distance + 1;
                }
            }
        }

        // The superclass chain is tried even for interface targets, so interfaces implemented by a
        // superclass are found too. A type with no supertype ends the walk with -1.
        TypeInfo superType = inputType.parents().superType();
        if (superType == null) {
            return -1;
        }

        // Recursion through getDistance adds 1 per level. Example: with C extends B extends A and
        // target A, B to A gives 0 + 1, so C gives 2.
        int distance = getDistance(referencingType, inputType.parents().superType(), targetType);
        if (distance >= 0) {
            return distance + 1;
        }
        return -1;
    }

    /**
     * Stateless mapper from the input's kind to a visitor that holds that input. A new visitor is
     * made for every call, so injected fields never carry over between calls.
     */
    private static class CalculateDistanceInputTypeVisitor implements TypeInfoVisitor<SecondaryDistanceTypeVisitor> {

        private static final CalculateDistanceInputTypeVisitor INSTANCE = new CalculateDistanceInputTypeVisitor();

        @Override
        public SecondaryDistanceTypeVisitor visit(StandardTypeInfo type) {
            return new InputStandardTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(SObjectTypeInfo type) {
            return new InputSObjectTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(VfComponentTypeInfo type) {
            return new VfComponentTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(FlowInterviewTypeInfo type) {
            return new FlowInterviewTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(JavaTypeInfo type) {
            return new InputJavaTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(ScalarTypeInfo type) {
            return new InputScalarTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(ModifierOrAnnotationTypeInfo type) {
            // Annotation inputs get a visitor with no overrides, so only the checks in getDistance
            // that run before dispatch can accept them.
            return new InputAnnotationTypeVisitor();
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(GenericTypeInfo type) {
            return new InputGenericTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(InternalTypeInfo type) {
            return new InputInternalTypeVisitor(type);
        }

        @Override
        public SecondaryDistanceTypeVisitor visit(ArgumentTypeInfo type) {
            return new ArgumentTypeVisitor();
        }
    }

    /**
     * Base of every input visitor: each target kind defaults to -1, and subclasses override only
     * the pairs they allow. The fields are filled by inject before accept is called.
     */
    private static abstract class SecondaryDistanceTypeVisitor implements TypeInfoVisitor<Integer> {

        Distance distance;
        TypeInfo referencingType; // The class that's doing the assignment

        void inject(TypeInfo referencingType) {
            this.referencingType = referencingType;
        }

        void inject(Distance distance) {
            this.distance = distance;
        }

        @Override
        public Integer visit(StandardTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(SObjectTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(JavaTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(GenericTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(VfComponentTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(FlowInterviewTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(ScalarTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(ModifierOrAnnotationTypeInfo type) {
            return -1;
        }

        @Override
        public Integer visit(InternalTypeInfo type) {
            return -1;
        }

        /**
         * Final, so no input visitor can make an argument-type target assignable.
         */
        @Override
        public final Integer visit(ArgumentTypeInfo type) {
            return -1;
        }
    }

    /**
     * Input of a standard (class) type.
     */
    private static class InputStandardTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final StandardTypeInfo inputType;

        private InputStandardTypeVisitor(StandardTypeInfo inputType) {
            this.inputType = inputType;
        }

        @Override
        public Integer visit(StandardTypeInfo type) {
            // Version-aware equivalence scores 1 rather than 0, because exact equivalence already
            // returned 0 in getDistance; otherwise the input's parents are walked.
            return TypeInfoEquivalence.isEquivalent(referencingType.getCodeUnitDetails().getVersion(), inputType, type) ? 1 : distance.ancestry(referencingType, inputType, type);
        }

        @Override
        public Integer visit(JavaTypeInfo type) {
            // Standard type into a Java target goes through the Apex-to-Java bridge.
            return distance.getDistanceApexToJava(referencingType, inputType, type);
        }

        @Override
        public Integer visit(InternalTypeInfo type) {
            // Internal targets are reached only through the input's interfaces or superclasses.
            return distance.ancestry(referencingType, inputType, type);
        }

        @Override
        public Integer visit(GenericTypeInfo type) {
            // A class may implement or extend a generic type, so walk its ancestry
            return distance.ancestry(referencingType, inputType, type);
        }
    }

    /**
     * Input of a scalar type; most of its rules are the fixed conversion table below.
     */
    private static class InputScalarTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final ScalarTypeInfo inputType;

        private InputScalarTypeVisitor(ScalarTypeInfo inputType) {
            this.inputType = inputType;
        }

        /**
         * An ID input fits, at cost 1, a Java type that maps to String; otherwise the general
         * Apex-to-Java bridge decides.
         */
        @Override
        public Integer visit(JavaTypeInfo type) {
            // an id can be passed where a string is expected
            if (TypeInfoEquivalence.isEquivalent(inputType, TypeInfos.ID)
                    && distance.getDistanceJavaToApex(referencingType, type, TypeInfos.STRING) >= 0) {
                return 1;
            }

            return distance.getDistanceApexToJava(referencingType, inputType, type);
        }

        @Override
        public Integer visit(ScalarTypeInfo type) {
            // Rows are the target kind and the inner switches are the input kind. Example: with
            // overloads f(Decimal) and f(Long), an Integer argument scores 3 and 1 respectively,
            // so f(Long) is closer.
            switch (type.getBasicType()) {
                // String and ID convert in both directions at cost 1.
                case STRING:
                case ID:
                    switch (inputType.getBasicType()) {
                        case ID:
                        case STRING:
                            return 1;
                        default:
                            return -1;
                    }
                case DECIMAL:
                    switch (inputType.getBasicType()) {
                        case INTEGER:
                            return 3;
                        case LONG:
                            return 2;
                        case DOUBLE:
                            return 1;
                        default:
                            return -1;
                    }
                case DOUBLE:
                    // Double target: before V152, Integer costs 4, Long 3 and Decimal 2. From
                    // V152, Decimal has no row here, and canAssignDistance restores Decimal into
                    // Double at 1.
                    if (referencingType.getCodeUnitDetails().getVersion().isLessThan(Version.V152)) {
                        // Old behavior
                        switch (inputType.getBasicType()) {
                            case INTEGER:
                                return 4;
                            case LONG:
                                return 3;
                            case DECIMAL:
                                return 2;
                            default:
                                return -1;
                        }
                    }
                    // Behavior since V152
                    switch (inputType.getBasicType()) {
                        case INTEGER:
                            return 2;
                        case LONG:
                            return 1;
                        default:
                            return -1;
                    }
                case LONG:
                    // Long targets accept only Integer inputs.
                    switch (inputType.getBasicType()) {
                        case INTEGER:
                            return 1;
                        default:
                            return -1;
                    }
                case DATE_TIME:
                    // Datetime targets accept only Date inputs, at cost 2.
                    switch (inputType.getBasicType()) {
                        case DATE:
                            return 2;
                        default:
                            return -1;
                    }
                default:
                    return -1;
            }
        }
    }


    /**
     * No overrides, so an annotation input is never assignable after dispatch.
     */
    private static class InputAnnotationTypeVisitor extends SecondaryDistanceTypeVisitor {
    }

    /**
     * Input of a concrete sObject type.
     */
    private static class InputSObjectTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final SObjectTypeInfo inputType;

        private InputSObjectTypeVisitor(SObjectTypeInfo inputType) {
            this.inputType = inputType;
        }

        @Override
        public Integer visit(SObjectTypeInfo type) {

            // From V210, an sObject with metadata may go to its own union entity emit type at cost
            // 5. Below V210, or without metadata, this rule is skipped.
            if (referencingType.getCodeUnitDetails().getVersion().isGreaterThanOrEqual(Version.V210)) {
                // Simple union sObject to union sObject assignment (e.g. Contact -> Contact + Account)
                if (inputType.getMetadata() != null && TypeInfoEquivalence.isEquivalent(type, SObjectTypeInfoUtil.getUnionEntityEmitType(inputType))) {
                    return 5;
                }
            }

            // Apart from the union rule, only an equivalent sObject type is accepted.
            return TypeInfoEquivalence.isEquivalent(inputType, type) ? 0 : -1;
        }

        @Override
        public Integer visit(ScalarTypeInfo type) {
            // Any sObject input fits a scalar target whose basic type is SOBJECT, at cost 1.
            return type.getBasicType() == BasicType.SOBJECT ? 1 : -1;
        }
    }

    /**
     * Input of an internal type; its only route is to standard targets through its parents.
     */
    private static class InputInternalTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final InternalTypeInfo inputType;

        private InputInternalTypeVisitor(InternalTypeInfo inputType) {
            this.inputType = inputType;
        }

        @Override
        public Integer visit(StandardTypeInfo type) {
            return distance.ancestry(referencingType, inputType, type);
        }
    }

    /**
     * Input of a Java type.
     */
    private static class InputJavaTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final JavaTypeInfo inputType;

        private InputJavaTypeVisitor(JavaTypeInfo inputType) {
            this.inputType = inputType;
        }

        @Override
        public Integer visit(JavaTypeInfo type) {
            // Plain Java assignability with boxing scores 1. Otherwise the type info's parents are
            // walked, which covers class and interface relations known only to the type infos.
            if (distance.isJavaTypeAssignableToClass(type.getJavaType(), inputType.getJavaType())) {
                return 1;
            }

            // Handle class/interface sub/super matching as well
            return distance.ancestry(referencingType, inputType, type);
        }

        @Override
        public Integer visit(StandardTypeInfo type) {
            return distance.getDistanceJavaToApex(referencingType, inputType, type);
        }

        /**
         * Mirror of the scalar rule: a Java type that maps to String fits an ID target at cost 1.
         */
        @Override
        public Integer visit(ScalarTypeInfo type) {
            // id can be autocast from string
            if (TypeInfoEquivalence.isEquivalent(type, TypeInfos.ID)
                    && distance.getDistanceJavaToApex(referencingType, inputType, TypeInfos.STRING) >= 0) {
                return 1;
            }
            return distance.getDistanceJavaToApex(referencingType, inputType, type);
        }

        /**
         * Only collection and map targets are handled; any other generic target throws
         * UnsupportedOperationException instead of returning -1.
         */
        @Override
        public Integer visit(GenericTypeInfo type) {
            // can only directly assign any collection type to a corresponding java type
            // e.g.  assigning Java List<Object> or java Map<Object, Object> is a clear 1
            //
            // otherwise it's a crapshoot
            if (CollectionTypeInfoUtil.isCollection(type)) {
                // Example: a Java ArrayList input into a List target passes isAssignableFrom(List,
                // ArrayList) and scores 1. Anything else falls back to the Java-to-Apex bridge.
                if (CollectionTypeInfoUtil.isList(type) && distance.isJavaTypeAssignableToClass(List.class, inputType.getJavaType())) {
                    return 1;
                }

                if (CollectionTypeInfoUtil.isSet(type) && distance.isJavaTypeAssignableToClass(Set.class, inputType.getJavaType())) {
                    return 1;
                }

                return distance.getDistanceJavaToApex(referencingType, inputType, type);
            } else if (CollectionTypeInfoUtil.isMap(type)) {
                // Any Java Map implementation fits a map target at 1, whatever the key and value
                // types.
                if (distance.isJavaTypeAssignableToClass(Map.class, inputType.getJavaType())) {
                    return 1;
                }

                return distance.getDistanceJavaToApex(referencingType, inputType, type);
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Input of a Visualforce component type: it fits Java targets through the bridge, or exactly
     * its direct super type.
     */
    private static class VfComponentTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final TypeInfo inputType;

        private VfComponentTypeVisitor(TypeInfo inputType) {
            this.inputType = inputType;
        }

        @Override
        public Integer visit(JavaTypeInfo type) {
            return distance.getDistanceApexToJava(referencingType, inputType, type);
        }

        /**
         * Exactly one level up at cost 1, with no deeper walk through ancestry.
         */
        @Override
        public Integer visit(StandardTypeInfo type) {
            // Do not allow the reverse
            return TypeInfoEquivalence.isEquivalent(inputType.parents().superType(), type) ? 1 : -1;
        }

        @Override
        public Integer visit(InternalTypeInfo type) {
            // Only the direct super type matches
            return TypeInfoEquivalence.isEquivalent(inputType.parents().superType(), type) ? 1 : -1;
        }
    }

    /**
     * Input of a flow interview type; it fits only its direct super type or another flow interview
     * type.
     */
    private static class FlowInterviewTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final TypeInfo inputType;

        private FlowInterviewTypeVisitor(TypeInfo inputType) {
            this.inputType = inputType;
        }

        @Override
        public Integer visit(StandardTypeInfo type) {
            // Only the direct super type matches
            return TypeInfoEquivalence.isEquivalent(inputType.parents().superType(), type) ? 1 : -1;
        }

        @Override
        public Integer visit(InternalTypeInfo type) {
            // As for standard targets, only the direct super type matches.
            return TypeInfoEquivalence.isEquivalent(inputType.parents().superType(), type) ? 1 : -1;
        }

        @Override
        public Integer visit(FlowInterviewTypeInfo type) {
            // A non-equivalent flow interview target scores 1 before V210 and -1 from V210 on;
            // equivalent ones already scored 0 in getDistance.
            return referencingType.getCodeUnitDetails().getVersion().isGreaterThanOrEqual(Version.V210) ? -1 : 1;
        }
    }

    /**
     * True only for a System Iterable target, in V244 or later, when the input is a Set or is
     * itself System Iterable. Callers pass root unreified types.
     */
    private static boolean isVersionedSetOrIterableToIterable(TypeInfo referencingType, TypeInfo inputType, TypeInfo targetType) {
        Version version = referencingType.getCodeUnitDetails().getVersion();
        return TypeInfoEquivalence.isEquivalent(targetType, InternalTypeInfos.SYSTEM_ITERABLE)
                && version.isGreaterThanOrEqual(Version.V244)
                && (CollectionTypeInfoUtil.isSet(inputType)
                    || TypeInfoEquivalence.isEquivalent(inputType, InternalTypeInfos.SYSTEM_ITERABLE));
    }

    /**
     * List into System Iterable is allowed only from V248, later than the Set rule.
     */
    private static boolean isVersionedListToIterable(TypeInfo referencingType, TypeInfo inputType, TypeInfo targetType) {
        Version version = referencingType.getCodeUnitDetails().getVersion();
        return TypeInfoEquivalence.isEquivalent(targetType, InternalTypeInfos.SYSTEM_ITERABLE)
                && version.isGreaterThanOrEqual(Version.V248)
                && CollectionTypeInfoUtil.isList(inputType);
    }

    /**
     * Input of a generic type such as a list, set, map or custom generic.
     */
    private static class InputGenericTypeVisitor extends SecondaryDistanceTypeVisitor {
        private final GenericTypeInfo inputType;

        private InputGenericTypeVisitor(GenericTypeInfo inputType) {
            this.inputType = inputType;
        }

        /**
         * Custom generics: the root must be assignable and every type argument exactly equivalent,
         * and the result is the root's distance. Example: Custom<String> into Custom<Object> has
         * argument distance 10, which is not 0, so the result is -1.
         */
        private Integer getGenericDistance(TypeInfo targetType, List<TypeInfo> targetArguments) {
            int distance = this.distance.getDistance(referencingType, inputType.getRootUnreifiedType(), targetType);
            if (distance < 0) {
                return distance;
            }

            int[] distances = this.distance.getDistance(referencingType, inputType.getTypeArguments(), targetArguments);
            if (distances == null) {
                return -1;
            }
            for (int argumentDistance : distances) {
                if (argumentDistance != 0) {
                    // the difference between arguments must be 0, otherwise an assignment
                    // of Map<String, Integer> goes to Map<String, Double>, or Map<String, Object>
                    return -1;
                }
            }

            return distance;
        }

        /**
         * Maps: keys must be equivalent and values only assignable, and the result is always 1
         * rather than the value distance. Example: Map<String,Integer> into Map<String,Decimal>
         * scores 1, while Map<Id,X> into Map<String,X> is -1.
         */
        private int getMapDistance(GenericTypeInfo type) {
            if (!TypeInfoEquivalence.isEquivalent(CollectionTypeInfoUtil.getKeyType(inputType), CollectionTypeInfoUtil.getKeyType(type))) {
                return -1;
            }

            TypeInfo valueType = CollectionTypeInfoUtil.getValueType(type);
            return this.distance.canAssignDistance(referencingType, CollectionTypeInfoUtil.getValueType(inputType), valueType) >= 0 ? 1 : -1;
        }

        /**
         * The element distance becomes the list distance. For example, List<Integer> into
         * List<Decimal> costs 3.
         */
        private int getListDistance(TypeInfo targetElementType) {
            TypeInfo inputElementType = CollectionTypeInfoUtil.getElementType(inputType);
            // A List<SObject> input fits any list whose element kind is SOBJECT, at 1.
            if (TypeInfoEquivalence.isEquivalent(inputElementType, TypeInfos.SOBJECT)
                    && targetElementType.getBasicType() == BasicType.SOBJECT) {
                // Special case for list of SOBject assignable to any generic
                // sObject
                return 1;
            }

            // Use exhaustive search
            return this.distance.canAssignDistance(referencingType, inputElementType, targetElementType);
        }

        @Override
        public Integer visit(StandardTypeInfo type) {
            // Generic input into a standard target is decided only by the input's parents.
            return distance.ancestry(referencingType, inputType, type);
        }

        @Override
        public Integer visit(InternalTypeInfo type) {
            // target cannot be unreified, so this is an exact match
            // e.g. assigning Custom<Object> to Iterable<Object>
            TypeInfo unreifiedType = inputType.getRootUnreifiedType();
            // An equivalent root scores 1; otherwise ancestry is walked from the root unreified
            // type, not the reified input.
            return TypeInfoEquivalence.isEquivalent(unreifiedType, type) ? 1 : distance.ancestry(referencingType, unreifiedType, type);
        }

        @Override
        public Integer visit(ScalarTypeInfo type) {
            // Only query result lists convert to a scalar SOBJECT target: a generic sObject list
            // costs 1 and a concrete one costs 2.
            if (type.getBasicType() == BasicType.SOBJECT) {
                if (inputType.isQueryResultList()) {
                    if (SObjectTypeInfoUtil.isGenericSObjectList(inputType)) {
                        return 1;
                    } else if (SObjectTypeInfoUtil.isConcreteSObjectList(inputType)) {
                        return 2;
                    }
                }
            }
            return -1;
        }

        @Override
        public Integer visit(SObjectTypeInfo type) {
            // Like:
            // List<Account> to Account
            // List<Contact> to Account

            // Special rules for generic list of sObjects, which default to
            // generic sObject, not any sObject
            if (!inputType.isQueryResultList()) {
                return -1;
            }

            // Order matters: a generic list costs 2, a concrete list of exactly the target type
            // costs 1, and a concrete list whose element's union emit type is the target costs 2.
            if (SObjectTypeInfoUtil.isGenericSObjectList(inputType)) {
                return 2;
            } else if (SObjectTypeInfoUtil.isConcreteSObjectList(inputType) &&
                    TypeInfoEquivalence.isEquivalent(CollectionTypeInfoUtil.getElementType(inputType), type)) {
                return 1;
            } else if (SObjectTypeInfoUtil.isConcreteSObjectList(inputType) &&
                    TypeInfoEquivalence.isEquivalent(SObjectTypeInfoUtil.getUnionEntityEmitType(CollectionTypeInfoUtil.getElementType(inputType)), type)) {
                // This should work for the simple case
                return 2;
            }

            // Something inexact, so probably not everything will be supported.
            // (Could roughly handle multi-layered Object types... but not higherorder generics)
            if (SObjectTypeInfoUtil.isConcreteSObjectList(inputType) &&
                    TypeInfoEquivalence.isEquivalent(CollectionTypeInfoUtil.getElementType(inputType),
                        SObjectTypeInfoUtil.getUnionEntityEmitType(type))) {
                return -1;
            }

            return -1;
        }

        @Override
        public Integer visit(JavaTypeInfo type) {
            // Generic input into a Java target goes through the Apex-to-Java bridge.
            return distance.getDistanceApexToJava(referencingType, inputType, type);
        }

        @Override
        public Integer visit(GenericTypeInfo type) {
            // Both are generic
            if (type.getUnreifiedType() != null && inputType.getUnreifiedType() != null) {
                // Lists and list iterators: the roots are compared first, for example List against
                // Iterable.
                if (CollectionTypeInfoUtil.isList(inputType) || CollectionTypeInfoUtil.isListIterator(inputType)) {
                    int rootDistance = distance.getDistance(referencingType, inputType.getRootUnreifiedType(), type.getRootUnreifiedType());
                    if (rootDistance >= 0) {
                        TypeInfo inputElementType = CollectionTypeInfoUtil.getElementType(inputType);
                        TypeInfo targetElementType = CollectionTypeInfoUtil.getElementType(type);

                        // Same root: a List uses the element rules in getListDistance, while a
                        // ListIterator falls through to the exact element check and scores 0.
                        if (rootDistance == 0) {
                            if (CollectionTypeInfoUtil.isList(inputType)) {
                                return getListDistance(CollectionTypeInfoUtil.getElementType(type));
                            }
                        } else if (rootDistance > 0) {
                            // Different but assignable root: a concrete sObject element fits an
                            // SObject element at 1, and from V248 a List into System Iterable
                            // needs only assignable elements.
                            if (SObjectTypeInfoUtil.isConcreteSObject(inputElementType)
                                    && TypeInfoEquivalence.isEquivalent(targetElementType, TypeInfos.SOBJECT)) {
                                return 1;
                            }

                            if (Distance.isVersionedListToIterable(referencingType, inputType.getRootUnreifiedType(), type.getRootUnreifiedType())) {
                                return distance.canAssignDistance(referencingType, inputElementType, targetElementType);
                            }
                        }

                        // Otherwise the elements must be equivalent, and the cost is the root
                        // distance.
                        if (TypeInfoEquivalence.isEquivalent(inputElementType, targetElementType)) {
                            return rootDistance;
                        }
                    }

                    // Map into map is decided by getMapDistance; a map into any other generic
                    // falls to the later branches.
                    return -1;
                } else if (CollectionTypeInfoUtil.isMap(inputType) && CollectionTypeInfoUtil.isMap(type)) {
                    // Maps need special conversion logic, so do it here:
                    return getMapDistance(type);
                } else if (isVersionedSetOrIterableToIterable(referencingType, inputType.getRootUnreifiedType(), type.getRootUnreifiedType())) {
                    TypeInfo inputElementType = CollectionTypeInfoUtil.getElementType(inputType);
                    TypeInfo targetElementType = CollectionTypeInfoUtil.getElementType(type);

                    return distance.canAssignDistance(referencingType, inputElementType, targetElementType);
                } else {
                    // Custom
                    return getGenericDistance(type.getUnreifiedType(), type.getTypeArguments());
                }
            }

            // One or the other is reified

            // Simple root check. Only return value if exact match. (1 or 0)
            boolean equivalent;
            // Mixed case: the target has no unreified form but the input does, so the target is
            // compared with the input's root, as in the assignment Iterable x = new
            // CustomIterable<A, B>().
            if (type.getUnreifiedType() == null && inputType.getUnreifiedType() != null) {
                // Exact match of type with unreified type (Like Iterable x = new CustomIterable<A, B>())
                equivalent = TypeInfoEquivalence.isEquivalent(type, inputType.getRootUnreifiedType());
            } else if (type.getUnreifiedType() != null) {
                // In the case of a class that extends an interface, example: Foo<Integer> x = new Bar<Foo<Integer>>(), original default rule is interface.
                // However, the versioned interface could be more appropriate. i.e. in cases of sObjects
                equivalent = TypeInfoEquivalence.isEquivalent(type.getRootUnreifiedType(), inputType);
            } else {
                // neither are set
                equivalent = false;
            }

            // If these are custom interfaces derived from std::interface, there
            // might be an implicit conversion here.
            //
            // This makes the assumption that the interface distance will never
            // eventually reach an interface being compared to a generic list/map
            return equivalent ? 1 : distance.ancestry(referencingType, inputType, type);
        }
    }

    /**
     * Argument-type inputs inherit only the default -1 rules, so after dispatch they never fit any
     * target.
     */
    private static class ArgumentTypeVisitor extends SecondaryDistanceTypeVisitor {
    }
}
