/*
 * Defines the Apex index. It looks up type ids by exact name, by fuzzy pattern or by namespace,
 * and finds resource files, references by symbol name, test methods and files with errors. It
 * inserts compiled code units and type infos, reports whether the database is set up, and gives
 * the database file and storage paths.
 */
package apex.jorje.lsp.api.db.interfaces;

import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public interface IApexIndex {
    IApexResourceFile getResourceFile(String packageName);
    boolean checkIfDbSetup();
    boolean checkIfSystemBuiltInTypesExist();
    File getDBFile();
    IApexTypeId getOrCreateApexTypeId(Namespace namespace, String apexName, String localName);
    IApexTypeId findExactTypeId(final String apexTypeName);
    IApexTypeId fuzzyFindTypeId(String apexTypeName);
    List<IApexTypeId> fuzzyFindTypeIds(final String pattern);
    List<IApexTypeId> findTypeIdsByNamespace(String namespace);
    List<IApexResourceFile> fuzzyFindResourceFiles(final String pattern);
    List<String> getFilesWithErrors();
    IApexResourceFile findResourceFile(final String path);
    List<IApexReference> findReferencesBySymbolName(String symbolName);
    List<? extends IApexMethod> getTestMethods();
    IDb getDb();
    void clearCache();

    /**
     * Returns ReferenceInfo entries, the same type that ReferenceLocationProvider.createReferences
     * accepts for a resource file.
     */
    List<ReferenceInfo> insertCodeUnit(CodeUnit codeUnit);
    IApexResourceFile insertTypeInfo(CodeUnit codeUnit, TypeInfo typeInfo);
    Path getToolsStoragePath();
    Path getApexDBPath();
}
