/*
 * Supplies the CodeUnitDetails implementations that describe where a type comes from. One
 * describes a parsed Apex compilation unit, one describes a source known only by name, and one
 * describes a type with no Apex source, built from a TypeInfo. The two source-backed kinds fetch
 * version, trust, file and package data from their SourceFile on each call, while the non-source
 * kind answers with fixed values. Only the parsed kind answers the trigger type, supertype and
 * interface queries; the other two throw UnsupportedOperationException, so callers need to know
 * which kind they hold.
 */
package apex.jorje.semantic.symbol.type.details;

import apex.common.tuple.IntPair;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.compiler.OldVersionProvider;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.compiler.StructuredVersionRange;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.reference.TypeReference;
import apex.jorje.services.Version;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class CodeUnitDetailsProvider {

	/**
	 * Not instantiable; the class only groups the nested classes and isUserSourced.
	 */
	private CodeUnitDetailsProvider() {}

	/**
	 * The non-source kind always yields false here because it reports itself as neither
	 * Apex-source based nor file based; for both source kinds the answer rests on their
	 * SourceFile's isFileBased.
	 */
	public static boolean isUserSourced(CodeUnitDetails source) {
		return (source.isApexSourceBased() && !source.isFileBased());
	}

	/**
	 * The name, trigger type, supertype, interfaces and location are extracted once in the
	 * constructor, while the remaining getters ask the SourceFile on every call.
	 */
	public static class SourceCodeUnitDetails implements CodeUnitDetails {
		private final SourceFile source;
		private final String name;
		private final TypeReference triggerType;
		private final Optional<TypeRef> superTypeRef;
		private final List<TypeRef> interfaceTypeRefs;
		private final Location loc;

		/**
		 * The compilation unit is matched once per extracted property and not stored, so only
		 * these values and the location remain afterwards.
		 */
		public SourceCodeUnitDetails(SourceFile source, CompilationUnit compilationUnit) {
			this.source = source;
			this.name = compilationUnit.match(NameMatcher.get());
			this.triggerType = compilationUnit.match(TriggerTargetTypeMatcher.get());
			this.superTypeRef = compilationUnit.match(SuperTypeRefMatcher.get());
			this.interfaceTypeRefs = compilationUnit.match(InterfaceTypeRefsMatcher.get());
			this.loc = Locations.from(compilationUnit);
		}

		@Override
		public boolean isApexSourceBased() {
			return true;
		}

		@Override
		public Location getLoc() {
			return this.loc;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("namespace", source.getNamespace())
					.add("name", name)
					.toString();
		}

		@Override
		public boolean isTrusted() {
			return source.isTrusted();
		}

		@Override
		public SourceFile getSource() {
			return source;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isFileBased() {
			return source.isFileBased();
		}

		@Override
		public boolean isMocked() {
			return source.isMocked();
		}

		@Override
		public OldVersionProvider getVersionProvider() {
			return source.getVersionProvider();
		}

		@Override
		public Map<String, StructuredVersion> getReferencedPackageVersions() {
			return source.getReferencedPackageVersions();
		}

		@Override
		public Map<IntPair, StructuredVersionRange> getExportedPackageVersions() {
			return source.getExportedPackageVersions();
		}

		@Override
		public Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions() {
			return source.getInterfacePackageVersions();
		}

		@Override
		public Version getVersion() {
			return source.getVersion();
		}

		@Override
		public TypeReference getTriggerType() {
			return this.triggerType;
		}

		@Override
		public Optional<TypeRef> getSuperTypeRef() {
			return this.superTypeRef;
		}

		@Override
		public List<TypeRef> getInterfaceTypeRefs() {
			return this.interfaceTypeRefs;
		}

		@Override
		public String getAllPackageId() {
			return source.getAllPackageId();
		}
	}

	/**
	 * Answers identity, trust, version and package queries from the SourceFile, using its known
	 * name as the type name, but throws UnsupportedOperationException for the trigger type,
	 * supertype and interface references.
	 */
	public static class InvalidSourceCodeUnitDetails implements CodeUnitDetails {
		private final SourceFile source;

		public InvalidSourceCodeUnitDetails(SourceFile source) {
			// The check runs only when the JVM has assertions enabled; otherwise a source without
			// a known name is accepted, and getName and toString report whatever getKnownName
			// returns.
			assert (!(Strings.isNullOrEmpty(source.getKnownName()))) : "can NOT use a source with no known name aka something new";
			this.source = source;
		}

		@Override
		public boolean isApexSourceBased() {
			return true;
		}

		@Override
		public SourceFile getSource() {
			return source;
		}

		@Override
		public String getName() {
			return source.getKnownName();
		}

		@Override
		public Version getVersion() {
			return source.getVersion();
		}

		@Override
		public TypeReference getTriggerType() {
			throw new UnsupportedOperationException("Can't get Trigger Type for invalid source code unit");
		}

		@Override
		public Optional<TypeRef> getSuperTypeRef() {
			throw new UnsupportedOperationException("Can't get Super Type Ref for invalid source code unit");
		}

		@Override
		public List<TypeRef> getInterfaceTypeRefs() {
			throw new UnsupportedOperationException("Can't get Interface Type Refs for invalid source code unit");
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("namespace", source.getNamespace())
					.add("name", source.getKnownName())
					.toString();
		}

		@Override
		public boolean isTrusted() {
			return source.isTrusted();
		}

		@Override
		public boolean isFileBased() {
			return source.isFileBased();
		}

		@Override
		public OldVersionProvider getVersionProvider() {
			return source.getVersionProvider();
		}

		@Override
		public Map<String, StructuredVersion> getReferencedPackageVersions() {
			return source.getReferencedPackageVersions();
		}

		@Override
		public Map<IntPair, StructuredVersionRange> getExportedPackageVersions() {
			return source.getExportedPackageVersions();
		}

		@Override
		public Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions() {
			return source.getInterfacePackageVersions();
		}
	}

	/**
	 * Its name is the TypeInfo's Apex name. It always reports itself as trusted and at
	 * Version.CURRENT, has a null version provider and empty package version maps, and throws for
	 * every source and structural query.
	 */
	public static class NonSourceCodeUnitDetails implements CodeUnitDetails {
		private final TypeInfo type;
		/**
		 * Null unless the builder's setAllPackageId was called.
		 */
		private final String allPackageId;

		private NonSourceCodeUnitDetails(Builder builder) {
			this.type = builder.type;
			this.allPackageId = builder.allPackageId;
		}

		/**
		 * A null type is rejected here so that getName and toString cannot fail on it later.
		 */
		public static Builder builder(TypeInfo type) {
			if (type == null) {
				throw new NullPointerException();
			}
			return new Builder(type);
		}

		@Override
		public boolean isApexSourceBased() {
			return false;
		}

		@Override
		public SourceFile getSource() {
			throw new UnsupportedOperationException("Can't get source for non source code unit");
		}

		@Override
		public String getName() {
			return type.getApexName();
		}

		@Override
		public boolean isTrusted() {
			return true;
		}

		@Override
		public boolean isFileBased() {
			return false;
		}

		@Override
		public OldVersionProvider getVersionProvider() {
			// Returns null instead of throwing, so callers have to handle a missing provider.
			return null;
		}

		@Override
		public String getAllPackageId() {
			return this.allPackageId;
		}

		@Override
		public Map<String, StructuredVersion> getReferencedPackageVersions() {
			return ImmutableMap.of();
		}

		@Override
		public Map<IntPair, StructuredVersionRange> getExportedPackageVersions() {
			return ImmutableMap.of();
		}

		@Override
		public Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions() {
			return ImmutableMap.of();
		}

		@Override
		public Version getVersion() {
			return Version.CURRENT;
		}

		@Override
		public TypeReference getTriggerType() {
			throw new UnsupportedOperationException("Can't get Trigger Type for non source code unit");
		}

		@Override
		public Optional<TypeRef> getSuperTypeRef() {
			throw new UnsupportedOperationException("Can't get Super Type Ref for non source code unit");
		}

		@Override
		public List<TypeRef> getInterfaceTypeRefs() {
			throw new UnsupportedOperationException("Can't get Interface Type Refs for non source code unit");
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("type", type)
					.toString();
		}

		/**
		 * The type is fixed when builder(type) creates the builder, and allPackageId is optional.
		 * build may be called repeatedly: each call yields a new instance holding the builder's
		 * current values, so a later setAllPackageId does not change instances already built.
		 */
		public static class Builder {
			private TypeInfo type;
			private String allPackageId;

			private Builder(TypeInfo type) {
				this.type = type;
			}

			/**
			 * Returns the same builder for chaining; passing null clears an id set earlier.
			 */
			public Builder setAllPackageId(String allPackageId) {
				this.allPackageId = allPackageId;
				return this;
			}

			public NonSourceCodeUnitDetails build() {
				return new NonSourceCodeUnitDetails(this);
			}
		}
	}
}
