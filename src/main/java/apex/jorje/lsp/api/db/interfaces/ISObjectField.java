package apex.jorje.lsp.api.db.interfaces;

/**
 * A field of an SObject, with its category and whether it is the record's id.
 */
public interface ISObjectField extends IApexField {
    /** The name of the field's SObjectFieldInfo.Category constant. */
    String getCategory();
    /**
     * True for the field that holds the record's id.
     */
    boolean isPrimaryKey();
}
