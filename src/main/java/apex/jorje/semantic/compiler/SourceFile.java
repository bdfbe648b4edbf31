/*
 * Holds one piece of source code together with the settings the compiler reads about it: language
 * version, namespace, the isTrusted, isFileBased and isMocked flags, package identifiers and
 * per-package version maps. Instances cannot be changed once built and are made only through
 * Builder. The builder's fields start at defaults (empty body, Version.CURRENT, Namespaces.EMPTY,
 * empty maps, false flags), and chained setters overwrite them before build(). The SourceInfo
 * methods expose the flags and maps to callers that only need the metadata. copy() starts a new
 * Builder seeded from an existing file, so a variant can be made without touching the original.
 */
package apex.jorje.semantic.compiler;

import apex.common.tuple.IntPair;
import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.services.Version;

import com.google.common.collect.MoreMaps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * The description of a source file relative to the {@link Compiler} interface. This class is used to
 * contain the metadata associated with a string of source code.
 */
public class SourceFile implements SourceInfo {
    private final String body;
    private final Version version;
    private final Namespace namespace;
    /**
     * Checked together with isFileBased in Builder.build(): a file-based source must also have
     * this flag set.
     */
    private final boolean isTrusted;
    private final boolean isFileBased;
    private final boolean isMocked;
    private final boolean supportsLongTopLevelIdentifier;
    private final String allPackageId;
    /**
     * Source length counting comments; it defaults to body.length(), so it differs from
     * getBody().length() only when the builder was given an explicit value.
     */
    private final int lengthWithComments;
    private final String knownName;
    /**
     * Stays null unless setOldVersionProvider was called, because the builder field has no
     * initializer.
     */
    private final OldVersionProvider oldVersionProvider;
    private final Map<String, StructuredVersion> referencedPackageVersions;
    private final Map<IntPair, StructuredVersionRange> exportedPackageVersions;
    private final Map<IntPair, Map<String, StructuredVersion>> interfacePackageVersions;

    private SourceFile(Builder builder) {
        this.body = builder.body;
        this.version = builder.version;
        this.namespace = builder.namespace;
        this.isTrusted = builder.isTrusted;
        this.isFileBased = builder.isFileBased;
        this.isMocked = builder.isMocked;
        this.supportsLongTopLevelIdentifier = builder.supportsLongTopLevelIdentifier;
        this.allPackageId = builder.allPackageId;
        // orElse evaluates its argument eagerly, so body.length() runs even when a length was set,
        // and a null body throws here; for a body of "abc" with no length set, the field becomes
        // 3.
        this.lengthWithComments = builder.lengthWithComments.orElse(body.length());
        this.knownName = builder.knownName;
        this.referencedPackageVersions = builder.referencedPackageVersions;
        this.exportedPackageVersions = builder.exportedPackageVersions;
        this.interfacePackageVersions = builder.interfacePackageVersions;
        this.oldVersionProvider = builder.oldVersionProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getLengthWithComments() {
        return lengthWithComments;
    }

    public String getBody() {
        return body;
    }

    public Version getVersion() {
        return version;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public boolean isTrusted() {
        return isTrusted;
    }

    @Override
    public boolean isFileBased() {
        return isFileBased;
    }

    @Override
    public boolean isMocked() {
        return isMocked;
    }

    @Override
    public boolean supportsLongTopLevelIdentifier() {
        // A file-based source always reports support for long top-level identifiers; for example,
        // isFileBased true with the flag false still returns true.
        return supportsLongTopLevelIdentifier || isFileBased;
    }

    @Override
    public OldVersionProvider getVersionProvider() {
        return oldVersionProvider;
    }

    @Override
    public Map<String, StructuredVersion> getReferencedPackageVersions() {
        return referencedPackageVersions;
    }

    @Override
    public Map<IntPair, StructuredVersionRange> getExportedPackageVersions() {
        return exportedPackageVersions;
    }

    @Override
    public Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions() {
        return interfacePackageVersions;
    }

    public String getAllPackageId() {
        return allPackageId;
    }

    @Override
    public String toString() {
        // Returns the raw source text, so concatenating or logging a SourceFile shows its body.
        return body;
    }

    public String getKnownName() {
        return knownName;
    }

    /**
     * The new builder carries over only body, version, namespace, isTrusted, isFileBased,
     * allPackageId and knownName. isMocked, supportsLongTopLevelIdentifier, the length with
     * comments, the three package version maps and the version provider fall back to builder
     * defaults and must be set again if needed.
     */
    public Builder copy() {
        return SourceFile.builder().setSeed(this);
    }

    /**
     * Builder for constructing {@link SourceFile}s.
     */
    public static class Builder {
        private String body = "";
        private Version version = Version.CURRENT;
        private Namespace namespace = Namespaces.EMPTY;
        private boolean isTrusted = false;
        private boolean isFileBased = false;
        private boolean isMocked;
        private boolean supportsLongTopLevelIdentifier;
        private String allPackageId = null;
        /**
         * Empty means no explicit length was given, which makes the SourceFile constructor use the
         * body length instead.
         */
        private Optional<Integer> lengthWithComments = Optional.empty();
        private String knownName = "";
        private Map<String, StructuredVersion> referencedPackageVersions = Collections.emptyMap();
        private Map<IntPair, StructuredVersionRange> exportedPackageVersions = Collections.emptyMap();
        private Map<IntPair, Map<String, StructuredVersion>> interfacePackageVersions = Collections.emptyMap();
        private OldVersionProvider oldVersionProvider;

        public Builder() {
        }

        public SourceFile build() {
            // Equivalent to "file based implies isTrusted": isFileBased true with isTrusted false
            // is the only combination rejected, and the check runs only when Java assertions are
            // enabled.
            assert isFileBased == isTrusted || !isFileBased : "source cannot be file based and not trusted";

            return new SourceFile(this);
        }

        Builder setSeed(SourceFile sourceFile) {
            this.allPackageId = sourceFile.allPackageId;
            this.isTrusted = sourceFile.isTrusted;
            this.isFileBased = sourceFile.isFileBased;
            this.namespace = sourceFile.namespace;
            this.body = sourceFile.body;
            this.version = sourceFile.version;
            this.knownName = sourceFile.knownName;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setVersion(Version version) {
            this.version = version;
            return this;
        }

        public Builder setReferencedPackageVersions(Map<String, StructuredVersion> referencedPackageVersions) {
            // Each of the three map setters passes its argument through MoreMaps.toEmptyMap and
            // stores the result, which the matching getter then returns as is.
            this.referencedPackageVersions = MoreMaps.toEmptyMap(referencedPackageVersions);
            return this;
        }

        public Builder setExportedPackageVersions(Map<IntPair, StructuredVersionRange> exportedPackageVersions) {
            this.exportedPackageVersions = MoreMaps.toEmptyMap(exportedPackageVersions);
            return this;
        }

        public Builder setInterfacePackageVersions(Map<IntPair, Map<String, StructuredVersion>> interfacePackageVersions) {
            this.interfacePackageVersions = MoreMaps.toEmptyMap(interfacePackageVersions);
            return this;
        }

        public Builder setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setTrusted(boolean isTrusted) {
            this.isTrusted = isTrusted;
            return this;
        }

        public Builder setFileBased(boolean isFileBased) {
            this.isFileBased = isFileBased;
            return this;
        }

        @SfdcCalled
        public Builder setMocked(boolean isMocked) {
            this.isMocked = isMocked;
            return this;
        }

        @SfdcCalled
        public Builder setSupportsLongTopLevelIdentifier(boolean supportsLongTopLevelIdentifier) {
            this.supportsLongTopLevelIdentifier = supportsLongTopLevelIdentifier;
            return this;
        }

        public Builder setAllPackageId(String allPackageId) {
            this.allPackageId = allPackageId;
            return this;
        }

        /**
         * @param lengthWithComments the source length including comments
         *
         * @apiNote If this value is not set, it is assumed to be equivalent to the plain source body
         * length.
         */
        public Builder setLengthWithComments(int lengthWithComments) {
            // Setting 0 stores Optional.of(0), which is kept in place of the body length; only
            // leaving this unset falls back to the body length.
            this.lengthWithComments = Optional.of(lengthWithComments);
            return this;
        }

        public Builder setKnownName(String knownName) {
            this.knownName = knownName;
            return this;
        }

        @SfdcCalled
        public Builder setOldVersionProvider(OldVersionProvider oldVersionProvider) {
            this.oldVersionProvider = oldVersionProvider;
            return this;
        }
    }
}
