package apex.jorje.semantic.symbol.type;

import apex.common.tuple.IntPair;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.compiler.OldVersionProvider;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.compiler.StructuredVersionRange;
import apex.jorje.semantic.symbol.type.reference.TypeReference;
import apex.jorje.services.Version;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Where a type comes from: its unit's name, source, version, declared parents and the package
 * versions it references and exports.
 */
public interface CodeUnitDetails {
    boolean isApexSourceBased();

    SourceFile getSource();

    String getName();

    Version getVersion();

    /**
     * @return the target of a trigger, or null for other units
     */
    TypeReference getTriggerType();

    Optional<TypeRef> getSuperTypeRef();

    /**
     * @return the implemented interfaces of a class, or the extended interfaces of an interface
     */
    List<TypeRef> getInterfaceTypeRefs();

    boolean isTrusted();

    boolean isFileBased();

    OldVersionProvider getVersionProvider();

    Map<String, StructuredVersion> getReferencedPackageVersions();

    Map<IntPair, StructuredVersionRange> getExportedPackageVersions();

    Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions();

    /**
     * Units without a source position report NONE, so errors on them carry no location.
     */
    default Location getLoc() {
        return Locations.NONE;
    }

    /**
     * False unless an implementation overrides it.
     */
    default boolean isMocked() {
        return false;
    }

    /**
     * @return the id of the package the unit belongs to, or null when there is none
     */
    default String getAllPackageId() {
        // Null by default. Callers must handle units outside any package.
        return null;
    }
}
