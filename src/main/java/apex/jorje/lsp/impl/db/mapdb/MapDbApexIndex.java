/*
 * Implements IApexIndex without any backing storage. Every lookup, insert and path method returns
 * null, the two check methods return false, and clearCache does nothing. As a result, nothing
 * inserted through this index can be found again, and callers get no database, file or path to
 * work with.
 */
package apex.jorje.lsp.impl.db.mapdb;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexReference;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.db.interfaces.IDb;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class MapDbApexIndex implements IApexIndex {


    @Override
    public IApexResourceFile getResourceFile(String location) {
        // Returns null for any location, including one that was passed to insertTypeInfo earlier.
        return null;
    }

    @Override
    public boolean checkIfDbSetup() {
        // Always returns false, so a caller that waits for the database to be set up will never
        // see it ready.
        return false;
    }

    @Override
    public boolean checkIfSystemBuiltInTypesExist() {
        return false;
    }

    @Override
    public File getDBFile() {
        return null;
    }

    @Override
    public IApexTypeId getOrCreateApexTypeId(Namespace namespace, String apexName, String bytecodeName) {
        return null;
    }

    @Override
    public IApexTypeId findExactTypeId(String apexName) {
        return null;
    }

    @Override
    public IApexTypeId fuzzyFindTypeId(String apexName) {
        return null;
    }

    /**
     * The list lookups return null rather than an empty list, so a caller that loops over the
     * result must check for null first.
     */
    @Override
    public List<IApexTypeId> fuzzyFindTypeIds(String apexName) {
        return null;
    }

    @Override
    public List<IApexTypeId> findTypeIdsByNamespace(String namespace) {
        return null;
    }

    @Override
    public List<IApexResourceFile> fuzzyFindResourceFiles(String file) {
        return null;
    }

    @Override
    public List<String> getFilesWithErrors() {
        return null;
    }

    @Override
    public IApexResourceFile findResourceFile(String file) {
        return null;
    }

    @Override
    public List<IApexReference> findReferencesBySymbolName(String symbolName) {
        return null;
    }

    @Override
    public List<? extends IApexMethod> getTestMethods() {
        return null;
    }

    @Override
    public IDb getDb() {
        return null;
    }

    /**
     * Holds no cache, so there is nothing to clear.
     */
    @Override
    public void clearCache() {
        // do nothing
    }

    @Override
    public List<ReferenceInfo> insertCodeUnit(CodeUnit codeUnit) {
        // Stores nothing and returns null in place of the reference list.
        return null;
    }

    @Override
    public IApexResourceFile insertTypeInfo(CodeUnit codeUnit, TypeInfo type) {
        return null;
    }

    @Override
    public Path getToolsStoragePath() {
        return null;
    }

    @Override
    public Path getApexDBPath() {
        return null;
    }
}
