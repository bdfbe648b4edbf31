package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * One indexed source, named by its URI. Deleting it removes its types, references and interface
 * links with it.
 */
public interface IApexResourceFile extends IApexNode {
    String getFilename();
    void setFilename(String filename);
    /**
     * When this file was last scanned into the index.
     */
    long getTimeLastScanned();
    void setTimeLastScanned(long timeLastScanned);
    boolean hasError();
    void setError(boolean error);
    boolean isFileBased();
    void setFileBased(boolean fileBased);
    /**
     * The types this file defines; delete removes them together with the file.
     */
    List<? extends IApexType> getTypes();
    void delete();
}
