package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * One definition of a type inside one resource file, owning its methods and fields.
 */
public interface IApexType extends IApexNode {
    /**
     * Several definitions in different files can share one type id, whose getType returns only the
     * most recently scanned one.
     */
    IApexTypeId getTypeId();
    void setTypeId(IApexTypeId typeId);
    boolean isSObject();
    void setIsSObject(boolean isSObject);
    /** Lower-case modifiers separated by single spaces. */
    String getModifiers();
    void setModifiers(String modifiers);
    /** The name of the type's UnitType constant. */
    String getUnitType();
    void setUnitType(String unitType);
    IApexResourceFile getFile();
    List<IApexField> getFields();
    List<IApexMethod> getMethods();
}
