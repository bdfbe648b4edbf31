/*
 * Builds parent tables holding a type's supertype and interfaces, resolves them for a type with
 * errors gathered per type, and filters the interfaces a type exposes to a referencing type by API
 * version and package version. create fills a fresh StandardParentTable, supertype first and then
 * interfaces. resolve hands the same two steps to a ParentTableCalculator that reports problems
 * into the caller's error multimap. getVersionedInterfaces applies two Guava Collections2.filter
 * views over the type's interfaces, so results track the underlying collection rather than copying
 * it.
 */
package apex.jorje.semantic.symbol.type.parent;

import apex.jorje.data.Locations;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.services.Version;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreMaps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helper class for creating and resolving parent tables.
 */
public final class ParentTableFactory {
    private ParentTableFactory() {
    }

    public static ParentTable create(TypeInfo superType) {
        // Convenience form for a type with a supertype but no declared interfaces.
        return create(superType, ImmutableList.of());
    }

    public static ParentTable create(TypeInfo superType, List<TypeInfo> interfaces) {
        ParentTable table = new StandardParentTable();
        table.resolveSuperTypes(superType);
        table.resolveInterfaces(interfaces);
        return table;
    }

    /**
     * Failures are recorded in the errors multimap keyed by type rather than thrown, so one call
     * can report several problems.
     */
    public static void resolve(Multimap<TypeInfo, CompilationException> errors, SymbolResolver symbols, TypeInfo type) {
        ParentTableCalculator calculator = new ParentTableCalculator(errors, symbols);
        calculator.resolveSuperTypes(type);
        calculator.resolveInterfaces(type);
    }

    public static Collection<TypeInfo> getVersionedInterfaces(TypeInfo referencingType, final TypeInfo type) {
        // Maps each interface's lower-cased Apex name to the package version that declared it, for
        // the entry stored under this type's location.
        Map<String, StructuredVersion> interfaceVersions = MoreMaps.toEmptyMap(
                type.getCodeUnitDetails().getInterfacePackageVersions()
                        .get(Locations.toPair(type.getCodeUnitDetails().getLoc())));
        // The version of this type's package that the referencing type imports, or null when it
        // does not reference that package.
        final StructuredVersion theirVersion = referencingType.getCodeUnitDetails()
                .getReferencedPackageVersions().get(type.getCodeUnitDetails().getAllPackageId());

        // System.Iterable is dropped only when the referencing type is older than V244 and the
        // type is a Set; for example a V243 caller looking at a Set does not see Iterable, while a
        // V244 caller does.
        Collection<TypeInfo> allParentInterfaces = Collections2.filter(type.parents().allInterfaces(),
                interfaceType -> {
                    // the referencingType is api 244 or greater
                    return !referencingType.getCodeUnitDetails().getVersion().isLessThan(Version.V244)
                        // the signature we're retrieving from is a Set (a collection)
                        || !CollectionTypeInfoUtil.isSet(type)
                        // the interfaceType isn't Iterable (System.Iterable)
                        || !TypeInfoEquivalence.isEquivalent(interfaceType, InternalTypeInfos.SYSTEM_ITERABLE);
                });

        // Without per-interface versions or an imported version there is nothing to compare, so
        // the API-filtered interfaces are returned as they are.
        if (interfaceVersions.isEmpty()
                || theirVersion == null) {
            return allParentInterfaces;
        }
        // For example, if the caller imports version 2.0 and an interface is mapped to 3.0, the
        // comparison is negative and that interface is hidden.
        return Collections2.filter(allParentInterfaces, interfaceType -> {
            StructuredVersion ourVersion = interfaceVersions.get(interfaceType.getApexName().toLowerCase());
            return ourVersion == null // no version attached, always show
                    || theirVersion.compareTo(ourVersion) >= 0; // referenced version is at least the interface's version
        });
    }

}
