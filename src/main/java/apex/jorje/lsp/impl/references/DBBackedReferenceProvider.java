/*
 * Stores symbol references in the index database and looks them up by a string key: the bytecode
 * name for a type, the signature text for a method, and a dotted name for fields and other
 * members. Writing dedupes (key, location) pairs and holds the write lock; lookups hold a read
 * lock and turn each stored reference into an LSP Location built from its document URI. For an
 * instance method it walks the type graph through the supertype, interfaces, children and
 * implementors, and collects references for each equivalent signature it finds, using a shared
 * visited set so no type is searched twice.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.db.interfaces.IDb;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Sets;
import com.google.inject.Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class DBBackedReferenceProvider implements ReferenceLocationProvider {

  @Override
  public List<Location> getReferenceLocations(IApexIndex apexIndex, TypeInfo type) {
    return getReferenceLocations(apexIndex, type.getBytecodeName());
  }

  @Override
  public List<Location> getReferenceLocations(IApexIndex apexIndex, Member member) {
    return getReferenceLocations(apexIndex, getFullName(member));
  }

  @Override
  public void createReferences(IApexResourceFile resourceFile, List<ReferenceInfo> referenceInfos,
      IDb db) {
    // The lock is taken before the try, so the finally block only releases a lock that was
    // actually acquired.
    db.acquireWriteLock();

    try {
      referenceInfos.stream()
          .map(ref -> new DBReferenceInfo(ref.getTypeOrMember(), ref.getLocation()))
          .distinct()
          .forEach(dbRef -> db.createApexReference(resourceFile, dbRef.getReferenceString(),
              dbRef.getLocation()));
    } finally {
      db.releaseWriteLock();
    }
  }

  private List<Location> getReferenceLocations(IApexIndex apexIndex, String referenceSource) {
    // Try-with-resources closes the reader, which releases the read lock even if the lookup
    // throws.
    try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
      return apexIndex.findReferencesBySymbolName(referenceSource)
          .stream()
          .map(ref -> Locations.from(URI.create(ref.getDocUri()), ref))
          .collect(Collectors.toList());
    }
  }

  /**
   * Builds the key that references are stored and searched under, so writing and lookup must both
   * go through it; a field whose type has bytecode name Foo and field bytecode name bar gives
   * "Foo.bar".
   */
  private static String getFullName(Member member) {
    switch (member.getMemberType()) {
      case LOCAL:
        // Locals are keyed by their bare name, with no type prefix.
        return member.getName();
      case METHOD:
        return ((MethodInfo) member).getSignature().toString();
      case FIELD:
        FieldInfo fieldInfo = (FieldInfo) member;
        return String.join(
            ".",
            fieldInfo.getDefiningType().getBytecodeName(),
            fieldInfo.getBytecodeName()
        );
      default:
        // Any other member type joins the defining type's bytecode name with the member name.
        return String.join(".", member.getDefiningType().getBytecodeName(), member.getName());
    }
  }
  
  @Override
  public List<Location> getInstanceMethodLocations(Provider<IApexIndex> apexIndexProvider, ApexCompilerService compilerService, MethodInfo method) {
    // The common base types are pre-marked as visited so the walk never descends into them
    return getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, method.getDefiningType(), method.getSignature(), Sets.newHashSet("Object", "System.ApexBaseClass"));
  }

  /**
   * Depth-first: the type's own matches come first, then the supertype, then the interfaces, then
   * children and implementors. visitedTypes is shared by the whole walk and keyed by Apex name, so
   * a null or already-seen type returns an empty list, and cycles or diamond hierarchies end
   * there.
   */
  private List<Location> getInstanceMethodReferencesFromType(Provider<IApexIndex> apexIndexProvider, ApexCompilerService compilerService, TypeInfo definingType,
                                                             Signature testSignature, Set<String> visitedTypes) {
    List<Location> references = new ArrayList<>();
    if (definingType != null && !visitedTypes.contains(definingType.getApexName())) {
      // The type is marked before recursing so that any path leading back to it stops here.
      visitedTypes.add(definingType.getApexName());
      references.addAll(findReferences(apexIndexProvider.get(), definingType, testSignature));

      TypeInfo parentType = definingType.parents().superType();
      if (parentType != null) {
        references.addAll(getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, parentType, testSignature, visitedTypes));
      }

      Collection<TypeInfo> interfaces = definingType.parents().immediateInterfaces();
      for (TypeInfo interfaceInfo : interfaces) {
        references.addAll(getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, interfaceInfo, testSignature, visitedTypes));
      }

      IApexIndex apexIndex = apexIndexProvider.get();
      // The recursion into children happens while this read lock is still held, so nested calls
      // acquire the read lock again inside it.
      try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
        IApexTypeId currentTypeId = apexIndex.findExactTypeId(definingType.getApexName());
        List<IApexTypeId> currentChildrenAndImplementors = currentTypeId.getChildren();
        // Subclasses and implementors are merged into one list because both can override or
        // implement the method.
        currentChildrenAndImplementors.addAll(currentTypeId.getImplementors());
        if (!currentChildrenAndImplementors.isEmpty()) {
          for (IApexTypeId currentCI : currentChildrenAndImplementors) {
            // A cached TypeInfo is used when present; otherwise one is built and resolved from the
            // index type id so that its parents and methods can be walked.
            TypeInfo cachedInfo = TypeInfoCache.getTypeInfo(currentCI.getApexName().toString());
            TypeInfo childInfo = cachedInfo != null ?
                cachedInfo :
                new VirtualStandardTypeInfo.Builder(compilerService.getSymbolResolver(), apexIndexProvider).setApexTypeId(currentCI).buildResolved();
            references.addAll(getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, childInfo, testSignature, visitedTypes));
          }
        }
      }
    } else {
      return Collections.emptyList();
    }
    return references;
  }

  /**
   * Searches by this type's own signature text, because references were stored under the defining
   * type's signature; a type with no equivalent instance method adds nothing.
   */
  private List<Location> findReferences(IApexIndex apexIndex, TypeInfo definingType, Signature testSignature) {
    List<Location> resultHM = new ArrayList<>();

    Optional<String> matchMethodName = findMatchMethodName(definingType, testSignature);
    matchMethodName.ifPresent(name -> {
          try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
            List<Location> items = apexIndex.findReferencesBySymbolName(matchMethodName.get())
                .stream()
                .map(ref -> Locations.from(URI.create(ref.getDocUri()), ref))
                .collect(Collectors.toList());
            resultHM.addAll(items);
          }
        });

    return resultHM;
  }

  /**
   * Returns the first instance method whose signature is equivalent to the test signature, so a
   * match can be found even when the signature text differs between types; if none matches, the
   * result is empty.
   */
  private Optional<String> findMatchMethodName(TypeInfo definingType, Signature testSignature) {
    MethodTable methodTable = definingType.methods();
    Collection<MethodInfo> instanceMethods = methodTable.getInstance();

    for (MethodInfo methodInfo : instanceMethods) {
      if (SignatureEquivalence.isEquivalent(testSignature, methodInfo.getSignature())) {
        return Optional.of(methodInfo.getSignature().toString());
      }
    }

    return Optional.empty();
  }

  /**
   * A value pair of reference key and source location, used only to dedupe references before they
   * are written.
   */
  private static class DBReferenceInfo {

    final String referenceString;
    final apex.jorje.data.Location location;

    public DBReferenceInfo(Either<TypeInfo, Member> typeOrMember, apex.jorje.data.Location location) {
      // A type (left side) uses its bytecode name, and a member (right side) uses the same key
      // scheme as getFullName, so stored keys match the lookup keys.
      this.referenceString =
          typeOrMember.getLeft() != null ? typeOrMember.getLeft().getBytecodeName()
              : getFullName(typeOrMember.getRight());
      this.location = location;
    }

    public String getReferenceString() {
      return this.referenceString;
    }

    public apex.jorje.data.Location getLocation() {
      return this.location;
    }

    @Override
    public int hashCode() {
      // Combines both fields with the usual multiplier of 31 and counts null as 0, which keeps it
      // consistent with equals.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((referenceString == null) ? 0 : referenceString.hashCode());
      result = prime * result + ((location == null) ? 0 : location.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DBReferenceInfo other = (DBReferenceInfo) obj;
      if (referenceString == null) {
        if (other.referenceString != null)
          return false;
      } else if (!Objects.equals(referenceString, other.referenceString)) {
        return false;
      }
      if (location == null) {
        if (other.location != null)
          return false;
      } else if (!Objects.equals(location, other.location)) {
        return false;
      }
      
      return true;
    }

  }

}
