package apex.jorje.semantic.symbol.visibility;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

/**
 * Whether a type or member can be seen from a referencing type. Access modifiers decide first:
 * private members are seen within their top-level type, protected ones also from subclasses,
 * public ones within the namespace (or package), global ones everywhere; @TestVisible opens
 * private and protected members to test code of the same namespace. Types and methods then pass
 * the SfdcOnly, private API, certified Apex, packaging and package version checks.
 */
public final class Visibility {
    private Visibility() {
    }

    /** Whether the reference comes from a test method. */
    public enum ReferencedFromTestMethod {
        YES,
        NO;

        public static ReferencedFromTestMethod fromBoolean(boolean referencedFromTestMethod) {
            return referencedFromTestMethod ? YES : NO;
        }
    }

    /** Whether the type arguments of a generic type must be visible as well. */
    public enum CheckGenericTypeArguments {
        YES,
        NO
    }

    /**
     * Checks run in this order: the type arguments (when asked), SfdcOnly, every enclosing type,
     * then the type's own access modifier. Any failure hides the type.
     */
    public static boolean isTypeVisible(AccessEvaluator accessEvaluator,
                                        TypeInfo referencingType,
                                        TypeInfo targetType,
                                        ReferencedFromTestMethod referencedFromTestMethod,
                                        CheckGenericTypeArguments checkGenericTypeArguments) {
        // Arguments are checked with the same flag, so nested ones are checked too, such as Inner
        // in List<Map<String, Inner>>.
        if (checkGenericTypeArguments == CheckGenericTypeArguments.YES) {
            for (TypeInfo argument : targetType.getTypeArguments()) {
                if (!isTypeVisible(accessEvaluator, referencingType, argument, referencedFromTestMethod, checkGenericTypeArguments)) {
                    return false;
                }
            }
        }
        // An SfdcOnly type is hidden from code that is not Apex-trusted, whatever its access
        // modifier.
        if (targetType.getModifiers().has(AnnotationTypeInfos.SFDC_ONLY)
                && !VisibilityUtil.isApexTrusted(accessEvaluator, referencingType)) {
            return false;
        }
        // An inner type is only as visible as the types that enclose it.
        TypeInfo enclosingType = targetType.getEnclosingType();
        // The enclosing type is checked without its type arguments. Each call goes out one level,
        // so the walk ends at the top-level type.
        if (enclosingType != null
                && !isTypeVisible(accessEvaluator, referencingType, enclosingType, referencedFromTestMethod, CheckGenericTypeArguments.NO)) {
            return false;
        }
        ModifierGroup modifiers = targetType.getModifiers();
        // The widest access modifier present decides the rest.
        ModifierTypeInfo access = VisibilityUtil.getHighestVisibilityModifier(modifiers);
        if (access == ModifierTypeInfos.GLOBAL) {
            return true;
        }
        if (access == ModifierTypeInfos.PUBLIC) {
            // A public type is seen when packaging allows it. With @NamespaceAccessible it is also
            // seen from the same namespace.
            return VisibilityUtil.isTypeVisibleInPackaging(accessEvaluator, referencingType, targetType)
                || isNamespaceAccessible(referencingType, targetType, modifiers);
        }
        // Private and protected inner types are measured against their enclosing type, so a
        // private inner class is seen anywhere inside the same top-level type. A top-level type
        // stands for itself.
        TypeInfo owner = enclosingType != null ? enclosingType : targetType;
        return isVisibleThroughRestrictedAccess(referencingType, owner, modifiers, access, referencedFromTestMethod);
    }

    /** Every check a resolved method call must pass. */
    public static boolean isMethodVisible(AccessEvaluator accessEvaluator,
                                          TypeInfo referencingType,
                                          MethodInfo method,
                                          ReferencedFromTestMethod referencedFromTestMethod) {
        // The method is visible only when the calculation reports nothing, that is, when no check
        // failed.
        return MethodCallVisibility.calculate(referencingType, accessEvaluator, referencedFromTestMethod, method).isEmpty();
    }

    /**
     * The access modifier check alone, for a reference that is not from a test method. Properties
     * are read through their declared modifiers just like fields, so isProperty does not change
     * the outcome.
     */
    public static boolean isMemberVisibleThroughModifiers(AccessEvaluator accessEvaluator,
                                                          TypeInfo referencingType,
                                                          TypeInfo definingType,
                                                          ModifierGroup modifiers,
                                                          boolean isProperty) {
        return isMemberVisibleThroughModifiers(accessEvaluator, referencingType, definingType, modifiers, ReferencedFromTestMethod.NO);
    }

    /**
     * Only the access modifier is checked here. Unlike isTypeVisible, this runs no SfdcOnly check
     * and does not check the defining type's own visibility.
     */
    public static boolean isMemberVisibleThroughModifiers(AccessEvaluator accessEvaluator,
                                                          TypeInfo referencingType,
                                                          TypeInfo definingType,
                                                          ModifierGroup modifiers,
                                                          ReferencedFromTestMethod referencedFromTestMethod) {
        ModifierTypeInfo access = VisibilityUtil.getHighestVisibilityModifier(modifiers);
        // Interface methods carry no access modifier of their own: they have the interface's.
        if (access == ModifierTypeInfos.PRIVATE && definingType.getUnitType() == UnitType.INTERFACE) {
            // So a member of a global interface is global, and a member of a public interface is
            // public.
            access = VisibilityUtil.getHighestVisibilityModifier(definingType.getModifiers());
        }
        if (access == ModifierTypeInfos.GLOBAL) {
            return true;
        }
        if (access == ModifierTypeInfos.PUBLIC) {
            // Public members follow the rule for public types, but use the member packaging check.
            return VisibilityUtil.isMemberVisibleInPackaging(accessEvaluator, referencingType, definingType)
                || isNamespaceAccessible(referencingType, definingType, modifiers);
        }
        return isVisibleThroughRestrictedAccess(referencingType, definingType, modifiers, access, referencedFromTestMethod);
    }

    /** Private: the same top-level type. Protected: also the subclasses of the owner. */
    private static boolean isVisibleThroughRestrictedAccess(TypeInfo referencingType,
                                                            TypeInfo owner,
                                                            ModifierGroup modifiers,
                                                            ModifierTypeInfo access,
                                                            ReferencedFromTestMethod referencedFromTestMethod) {
        // Types nested anywhere in the same top-level type see each other's private and protected
        // members, in either direction.
        if (TypeInfoEquivalence.isEquivalent(TypeInfoUtil.getTopLevel(referencingType), TypeInfoUtil.getTopLevel(owner))) {
            return true;
        }
        // Protected adds the inheritance path; private never gets it.
        if (access == ModifierTypeInfos.PROTECTED && TypeInfoUtil.isAncestor(referencingType, owner)) {
            return true;
        }
        // @TestVisible needs all three: a reference from a test method, the annotation, and the
        // same namespace. It does not need the same top-level type.
        return referencedFromTestMethod == ReferencedFromTestMethod.YES
            && modifiers.has(AnnotationTypeInfos.TEST_VISIBLE)
            && Namespace.equals(referencingType, owner);
    }

    /** @NamespaceAccessible opens a public member to the other packages of its namespace. */
    private static boolean isNamespaceAccessible(TypeInfo referencingType, TypeInfo definingType, ModifierGroup modifiers) {
        return modifiers.has(AnnotationTypeInfos.NAMESPACE_ACCESSIBLE) && Namespace.equals(referencingType, definingType);
    }
}
