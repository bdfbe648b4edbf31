package apex.jorje.semantic.compiler;

import apex.common.tuple.IntPair;
import apex.jorje.semantic.common.SfdcCalled;

import java.util.Map;

/**
 * The description of a source file relative to the {@link Compiler} interface, holding the metadata
 * associated with a string of source code.
 */
public interface SourceInfo {

    boolean isTrusted();
    boolean isFileBased();

    /**
     * Implementations that do not override these report false.
     */
    default boolean isMocked() {
        return false;
    }

    default boolean supportsLongTopLevelIdentifier() {
        return false;
    }

    @SfdcCalled
    OldVersionProvider getVersionProvider();
    Map<String, StructuredVersion> getReferencedPackageVersions();
    Map<IntPair, StructuredVersionRange> getExportedPackageVersions();
    Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions();
}
