package apex.jorje.lsp.api.workspace;

import apex.jorje.lsp.api.document.Document;

import java.net.URI;
import java.util.Optional;

/**
 * The store of document texts: what the editor holds, temporary copies and standard-library
 * sources. Files that are not stored are read from disk.
 */
public interface ApexDocumentService {

    /**
     * Empty when the URI is neither stored nor readable from disk.
     */
    Optional<Document> retrieve(URI uri);

    void store(URI uri, String source);

    void store(URI uri, String source, String namespace);

    /**
     * Stores the editor's text of the document with the version the client gave it.
     */
    void store(URI uri, String source, int version);

    /**
     * After removal, retrieve falls back to the file on disk.
     */
    void remove(URI uri);

    /**
     * Records a generated, trusted class (an SObject faux class).
     */
    void addFauxClass(URI uri);

    boolean isFauxClass(URI uri);

    /**
     * @return the namespace of the document's package, or "" when it has none
     */
    String retrieveNamespace(URI uri);
}
