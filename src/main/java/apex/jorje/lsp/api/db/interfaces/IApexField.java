package apex.jorje.lsp.api.db.interfaces;

/**
 * A field or property of an indexed type.
 */
public interface IApexField extends IApexNode {
    String getFieldName();
    void setFieldName(String fieldName);
    /**
     * Modifiers are kept as one string, not a parsed set.
     */
    String getModifiers();
    void setModifiers(String modifiers);
    /** The name of the member's Member.Type. */
    void setMemberType(String memberType);
    IApexTypeId getType();
    void setType(IApexTypeId type);
}
