/*
 * Uses the index to resolve the LSP locations that reference a type or a member. It also stores
 * ReferenceInfo entries for a resource file through an IDb, and finds the locations of instance
 * methods for a MethodInfo with an index provider and the compiler service.
 */
package apex.jorje.lsp.api.references;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IDb;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Provider;

import java.util.List;

import org.eclipse.lsp4j.Location;

public interface ReferenceLocationProvider {
  List<Location> getReferenceLocations(IApexIndex db, TypeInfo typeInfo);
  List<Location> getReferenceLocations(IApexIndex db, Member member);
  void createReferences(IApexResourceFile resourceFile, List<ReferenceInfo> references, IDb indexer);
  List<Location> getInstanceMethodLocations(Provider<IApexIndex> indexService, ApexCompilerService compilerService, MethodInfo node);
}
