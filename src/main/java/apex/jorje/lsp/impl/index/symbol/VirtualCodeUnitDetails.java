/*
 * Adapts an indexed Apex type to the compiler's CodeUnitDetails contract, so that a TypeInfo built
 * from the index can stand where a compiled code unit is expected. Its name, super type and
 * interfaces are read from the wrapped TypeInfo, and source access goes through the optional
 * SourceFile. The package-version queries all return empty maps, the version provider is null and
 * the version is always Version.CURRENT.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.tuple.IntPair;
import apex.jorje.data.TypeRefBuilder;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.compiler.OldVersionProvider;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.compiler.StructuredVersionRange;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.reference.TypeReference;
import apex.jorje.services.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A mock implementation of {@link CodeUnitDetails} that is sufficient for basic functionality
 */
final class VirtualCodeUnitDetails implements CodeUnitDetails {
    /**
     * Held so the name and parent lookups below read from the TypeInfo this unit describes;
     * VirtualSObjectTypeInfo passes itself here.
     */
    private final TypeInfo typeInfo;
    /**
     * May be null for a unit with no backing source; isFileBased and getSource check for that.
     */
    private final SourceFile sourceFile;
    /**
     * Returned unchanged by isApexSourceBased; VirtualSObjectTypeInfo passes true.
     */
    private final boolean isSourceBased;

    VirtualCodeUnitDetails(TypeInfo typeInfo, SourceFile sourceFile, boolean isSourceBased) {
        this.typeInfo = typeInfo;
        this.sourceFile = sourceFile;
        this.isSourceBased = isSourceBased;
    }

    @Override
    public boolean isTrusted() {
        return false;
    }

    @Override
    public boolean isFileBased() {
        // A null source counts as not file based rather than failing.
        return sourceFile != null && sourceFile.isFileBased();
    }

    @Override
    public boolean isMocked() {
        return false;
    }

    @Override
    public OldVersionProvider getVersionProvider() {
        return null;
    }

    @Override
    public Map<String, StructuredVersion> getReferencedPackageVersions() {
        return Collections.emptyMap();
    }

    @Override
    public Map<IntPair, StructuredVersionRange> getExportedPackageVersions() {
        return Collections.emptyMap();
    }

    @Override
    public Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isApexSourceBased() {
        return this.isSourceBased;
    }

    @Override
    public SourceFile getSource() {
        // Only units created with a SourceFile can return one; all others throw instead of
        // returning null.
        if (sourceFile != null) {
            return sourceFile;
        }
        throw new UnsupportedOperationException("Can't get source for non source code unit");
    }

    @Override
    public String getName() {
        return typeInfo.getApexName();
    }

    @Override
    public Version getVersion() {
        return Version.CURRENT;
    }

    @Override
    public TypeReference getTriggerType() {
        // Trigger types are not modelled for these units, so any caller asking for one fails at
        // once.
        throw new UnsupportedOperationException("Can't get source from  a virtual code unit");
    }

    @Override
    public Optional<TypeRef> getSuperTypeRef() {
        TypeInfo typeInfo = this.typeInfo.parents().superType();
        // The reference is built from the parent's Apex name alone, and a type with no super type
        // gives an empty Optional.
        return Optional.ofNullable(typeInfo != null ? TypeRefBuilder.withNames(typeInfo.getApexName()).build() : null);
    }

    @Override
    public List<TypeRef> getInterfaceTypeRefs() {
        // Only directly implemented interfaces are listed, one TypeRef per interface by Apex name,
        // in the order the parent table gives them.
        Collection<TypeInfo> typeInfos = typeInfo.parents().immediateInterfaces();
        return typeInfos.stream()
                .map(t -> TypeRefBuilder.withNames(t.getApexName()).build())
                .collect(Collectors.toList());
    }
}
