package apex.jorje.lsp.api.db.interfaces;

/**
 * One place in a resource file where a type or member, named by its symbol string, is used.
 */
public interface IApexReference extends IApexNode {
    /** The URI of the file the reference is in. */
    String getDocUri();
    /**
     * Position of the reference in the file named by getDocUri.
     */
    int getLine();
    int getColumn();
    int getStartIndex();
    int getEndIndex();
}
