/*
 * Decides whether a target declared in an installed managed package is visible to a referencing
 * type, given which package version that type imports. The public entry point first rules out
 * cases that need no version check: either type not source-based, a target location that is not
 * real, a package that is not installed, or both types in the same package. Only then does it
 * compare the imported version against the version range exported for the target's location. The
 * test type chooses between a full range check and an upper-bound-only check.
 */
package apex.jorje.semantic.symbol.visibility;

import apex.common.tuple.IntPair;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.compiler.StructuredVersionRange;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Map;
import java.util.Objects;

/**
 * Common methods for performing package version visibility checks.
 */
public class PackageVersionVisibility {

    /**
     * Selects which StructuredVersionRange check applies: MIN_AND_MAX_VERSION calls within,
     * ONLY_MAX_VERSION calls belowOrEqualToMax.
     */
    public enum PackageVersionTestType {
        MIN_AND_MAX_VERSION,
        ONLY_MAX_VERSION
    }

    public static boolean isPackageVersionVisible(AccessEvaluator accessEvaluator,
                                                  TypeInfo referencingType,
                                                  TypeInfo targetDefiningType,
                                                  Location targetLoc) {
        // Defaults to checking the imported version against both ends of the exported range.
        return isPackageVersionVisible(accessEvaluator, referencingType, targetDefiningType, targetLoc, PackageVersionTestType.MIN_AND_MAX_VERSION);
    }

    public static boolean isPackageVersionVisible(AccessEvaluator accessEvaluator,
                                                    TypeInfo referencingType,
                                                    TypeInfo targetDefiningType,
                                                    Location targetLoc,
                                                    PackageVersionTestType versionTestType) {

        // Any type that is not Apex-source-based, or a target without a real location, skips the
        // version check and is visible.
        boolean bothSourceBased =
            referencingType.getCodeUnitDetails().isApexSourceBased() &&
            targetDefiningType.getCodeUnitDetails().isApexSourceBased() &&
            Locations.isReal(targetLoc);

        // its not from a package we care about
        if (!bothSourceBased || !accessEvaluator.isManagedPackageInstalled(targetDefiningType.getCodeUnitDetails().getAllPackageId())) {
            return true;

        } else {
            // only when they're not in the same package do we compare the versions of the packages.
            if (!isInSamePackage(accessEvaluator, referencingType, targetDefiningType)) {
                return isPackageVersionVisible(referencingType.getCodeUnitDetails().getReferencedPackageVersions(), targetDefiningType.getCodeUnitDetails().getExportedPackageVersions(), targetDefiningType.getCodeUnitDetails().getAllPackageId(), targetLoc, versionTestType);
            } else {
                return true;
            }
        }
    }


    /**
     * For a second-generation package, "same package" means equal package ids; otherwise sharing a
     * namespace is enough.
     */
    private static boolean isInSamePackage(AccessEvaluator accessEvaluator, TypeInfo referencingType, TypeInfo targetDefiningType) {
        if ( accessEvaluator.isSecondGenerationPackage(targetDefiningType.getCodeUnitDetails().getAllPackageId())) {
            return Objects.equals(targetDefiningType.getCodeUnitDetails().getAllPackageId(), referencingType.getCodeUnitDetails().getAllPackageId());
        } else {
            return Namespace.equals(referencingType, targetDefiningType);
        }
    }

    /**
     * Resolves the imported version by package id and the exported range by the target location's
     * pair, so each declaration carries its own range. A missing entry in either map means no
     * restriction, and the target is visible.
     */
    static boolean isPackageVersionVisible(Map<String, StructuredVersion> referencedPackagesMap, Map<IntPair, StructuredVersionRange> exportedVersionsMap, String apId, Location targetLoc, PackageVersionTestType versionTestType) {
        final StructuredVersion importedVersion = referencedPackagesMap.get(apId);
        if (importedVersion == null) {
            return true;
        } else {
            final StructuredVersionRange exportedStructuredVersionRange = exportedVersionsMap.get(Locations.toPair(targetLoc));
            if (exportedStructuredVersionRange == null) {
                return true;
            } else {
                return versionTestType == PackageVersionTestType.ONLY_MAX_VERSION ?
                        exportedStructuredVersionRange.belowOrEqualToMax(importedVersion) :
                        exportedStructuredVersionRange.within(importedVersion);
            }
        }
    }

}
