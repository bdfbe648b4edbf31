/*
 * Gathers static visibility rules for Apex symbols: how access modifiers rank, whether an override
 * narrows access, the gates set by sfdc-only, private-API and certified-Apex annotations, and
 * whether packaging lets one type see another. Each method is a stateless predicate over modifier
 * groups, code unit details and the AccessEvaluator. The two packaging checks share one decision
 * path. Namespace comparison applies unless a second-generation package is involved, the caller is
 * not mocked, the target is not trusted, and both types share a non-empty namespace. In that last
 * case the package ids must also match.
 */
package apex.jorje.semantic.symbol.visibility;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.StandardAnnotationsUtil;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.PlaceholderOrgPerm;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

import java.util.Objects;

public class VisibilityUtil {
    /**
     * Checks run from highest to lowest, so a group holding several access modifiers gets the
     * highest score; private or no modifier scores 0.
     */
    public static int getScore(ModifierGroup modifiers) {
        if (modifiers.has(ModifierTypeInfos.GLOBAL)) {
            return 4;
        }
        if (modifiers.has(ModifierTypeInfos.PUBLIC)) {
            return 3;
        }
        if (modifiers.has(ModifierTypeInfos.PROTECTED)) {
            return 2;
        }
        return 0;
    }

    /**
     * Follows the same precedence as getScore, and falls back to PRIVATE when no wider modifier is
     * present.
     */
    public static ModifierTypeInfo getHighestVisibilityModifier(ModifierGroup modifiers) {
        if (modifiers.has(ModifierTypeInfos.GLOBAL)) {
            return ModifierTypeInfos.GLOBAL;
        }
        if (modifiers.has(ModifierTypeInfos.PUBLIC)) {
            return ModifierTypeInfos.PUBLIC;
        }
        if (modifiers.has(ModifierTypeInfos.PROTECTED)) {
            return ModifierTypeInfos.PROTECTED;
        }
        return ModifierTypeInfos.PRIVATE;
    }

    /**
     * For example, a public parent (3) with a protected child (2) gives true, while a global
     * parent (4, treated as 3) with a public child (3) gives false.
     */
    public static boolean isLowerForOverride(ModifierGroup parent, ModifierGroup child) {
        int parentScore = getScore(parent);
        int childScore = getScore(child);

        // A global parent is scored the same as public, so a public override is not lower.
        int modifiedParentScore = parentScore == 4 ? 3 : parentScore;
        return modifiedParentScore > childScore;
    }

    /**
     * Visible unless the target type carries the sfdc-only annotation and the referencing type is
     * not trusted.
     */
    public static boolean isTypeSfdcOnlyVisible(SymbolResolver symbols, TypeInfo referencingType, TypeInfo targetType) {
        return !targetType.getModifiers().has(AnnotationTypeInfos.SFDC_ONLY)
                || isApexTrusted(symbols.getAccessEvaluator(), referencingType);
    }

    /**
     * Trust comes either from the code unit itself or from internal sfdc access in the current
     * context.
     */
    static boolean isApexTrusted(AccessEvaluator accessEvaluator, TypeInfo type) {
        return type.getCodeUnitDetails().isTrusted() || accessEvaluator.hasInternalSfdc();
    }

    /**
     * With a Java sfdc-only annotation on the method, the test-only restrictions are checked
     * first, so they reject even sfdc callers. The grants then follow in order, and the first
     * match allows access. Without that annotation, an sfdc-only defining type blocks untrusted
     * callers unless the member explicitly disables the restriction. An sfdc-only member blocks
     * untrusted callers on its own.
     */
    static boolean isMemberSfdcOnlyVisible(AccessEvaluator accessEvaluator,
                                           TypeInfo referencingType,
                                           TypeInfo memberDefiningType,
                                           ModifierGroup memberModifiers,
                                           JavaSfdcOnlyAnnotation methodJavaSfdcOnlyAnnotation) {
        if (methodJavaSfdcOnlyAnnotation != null) {
            if (methodJavaSfdcOnlyAnnotation.isAllowOnlyInTesting() && !accessEvaluator.isRunningTests()) {
                return false;
            }
            if (methodJavaSfdcOnlyAnnotation.isAllowOnlyInRealTesting() && !accessEvaluator.isReallyRunningTests()) {
                return false;
            }
            // An sfdc context passes every grant below, but not the testing restrictions above it.
            if (accessEvaluator.isSfdc()) {
                return true;
            }
            if (methodJavaSfdcOnlyAnnotation.isAllowTesting() && accessEvaluator.isRunningTests()) {
                return true;
            }
            if (methodJavaSfdcOnlyAnnotation.isAllowInternalSfdc() && accessEvaluator.hasInternalSfdc()) {
                return true;
            }
            if (methodJavaSfdcOnlyAnnotation.isAllowTrustedApplications() && accessEvaluator.isTrustedApplication(referencingType)) {
                return true;
            }
            if (methodJavaSfdcOnlyAnnotation.isAllowInApexFiles() && accessEvaluator.isAccessibleSystemNamespace(referencingType.getNamespace())) {
                return true;
            }
            // This grant needs private API access and a localized translation together, not just
            // one of them.
            if (methodJavaSfdcOnlyAnnotation.isAllowPrivate() && accessEvaluator.hasPrivateApi() && accessEvaluator.hasLocalizedTranslation()) {
                return true;
            }
            // No grant matched, so an annotated method is hidden.
            return false;
        } else if (memberDefiningType.getModifiers().has(AnnotationTypeInfos.SFDC_ONLY)
                && !isApexTrusted(accessEvaluator, referencingType)
                && !StandardAnnotationsUtil.isSfdcOnlyExplicitlyDisabled(memberModifiers)) {
            return false;
        }
        else if (StandardAnnotationsUtil.isSfdcOnlyEnabled(memberModifiers) && !isApexTrusted(accessEvaluator, referencingType)) {
            return false;
        }
        return true;
    }

    /**
     * A PRIVATE_API annotation on either the method or its defining type hides the method unless
     * the org holds the PRIVATE_API permission.
     */
    public static boolean isMethodPrivateApiVisible(AccessEvaluator accessEvaluator,
                                                    ModifierGroup methodModifiers,
                                                    ModifierGroup methodDefiningTypeModifiers) {
        return (!methodModifiers.has(AnnotationTypeInfos.PRIVATE_API)
                && !methodDefiningTypeModifiers.has(AnnotationTypeInfos.PRIVATE_API))
                || accessEvaluator.hasPermission(PlaceholderOrgPerm.PRIVATE_API);
    }

    /**
     * Same pattern as the private API check: an ALLOW_CERTIFIED_APEX annotation on the method or
     * its type limits access to trusted applications.
     */
    static boolean isMethodAllowCertifiedApexVisible(TypeInfo referencingType,
                                                     AccessEvaluator accessEvaluator,
                                                     ModifierGroup methodModifiers,
                                                     ModifierGroup methodDefiningTypeModifiers) {
        return (!methodModifiers.has(AnnotationTypeInfos.ALLOW_CERTIFIED_APEX)
                && !methodDefiningTypeModifiers.has(AnnotationTypeInfos.ALLOW_CERTIFIED_APEX))
                || accessEvaluator.isTrustedApplication(referencingType);
    }

    // true if the referencing type is not anonymous and both types share the same non-empty namespace
    private static boolean areSameNamespaceAndIndividuallyPackaged(TypeInfo referencingType, TypeInfo memberDefiningType) {
         return referencingType.getUnitType() != UnitType.ANONYMOUS
                && Namespace.equals(referencingType, memberDefiningType)
                && !Namespace.isEmptyOrNull(memberDefiningType.getNamespace());
    }

    /**
     * For example, two types in namespace "ns" under a second-generation package are visible to
     * each other only with equal package ids. Types in different namespaces, or a reference from
     * anonymous code, fall back to plain namespace equality.
     */
    static boolean isTypeVisibleInPackaging(AccessEvaluator accessEvaluator, TypeInfo referencingType, TypeInfo targetType) {
        if (!accessEvaluator.isSecondGenerationPackage(referencingType.getCodeUnitDetails().getAllPackageId()) && !accessEvaluator.isSecondGenerationPackage(targetType.getCodeUnitDetails().getAllPackageId())) {
            return Namespace.equals(referencingType, targetType);
        }
        // A mocked referencing code unit skips package-id matching and compares only namespaces.
        if (referencingType.getCodeUnitDetails().isMocked()) {
            return Namespace.equals(referencingType, targetType);
        }
        // A trusted target is judged by namespace alone, even inside a second-generation package.
        if (targetType.getCodeUnitDetails().isTrusted()) {
            return Namespace.equals(referencingType, targetType);
        }

        return areSameNamespaceAndIndividuallyPackaged(referencingType, targetType)
            ? Objects.equals(referencingType.getCodeUnitDetails().getAllPackageId(), targetType.getCodeUnitDetails().getAllPackageId())
            : Namespace.equals(referencingType, targetType);

    }

    /**
     * Mirrors isTypeVisibleInPackaging but compares namespaces with equalsGlobal, and judges trust
     * by the member's defining type.
     */
    static boolean isMemberVisibleInPackaging(AccessEvaluator accessEvaluator, TypeInfo referencingType, TypeInfo memberDefiningType) {
        // if its not a 2gp just return
        if (!accessEvaluator.isSecondGenerationPackage(referencingType.getCodeUnitDetails().getAllPackageId()) && !accessEvaluator.isSecondGenerationPackage(memberDefiningType.getCodeUnitDetails().getAllPackageId())) {
            return referencingType.getNamespace().equalsGlobal(memberDefiningType.getNamespace());
        }
        // mocked code units use the namespace check
        if (referencingType.getCodeUnitDetails().isMocked()) {
            return referencingType.getNamespace().equalsGlobal(memberDefiningType.getNamespace());
        }

        // trusted defined members use the namespace check
        if (memberDefiningType.getCodeUnitDetails().isTrusted()) {
            // The trusted-member namespace test calls equalsGlobal from the defining type's
            // namespace, the reverse of the other branches.
            return memberDefiningType.getNamespace().equalsGlobal(referencingType.getNamespace());
        }

        // individually packaged types in the same namespace must share the package id
        return areSameNamespaceAndIndividuallyPackaged(referencingType, memberDefiningType)
            ? Objects.equals(referencingType.getCodeUnitDetails().getAllPackageId(), memberDefiningType.getCodeUnitDetails().getAllPackageId())
            : referencingType.getNamespace().equalsGlobal(memberDefiningType.getNamespace());
    }
}
