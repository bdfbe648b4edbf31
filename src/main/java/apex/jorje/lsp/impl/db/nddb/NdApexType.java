/*
 * Stores one type definition as an Nd record: an owning link to its resource file, a many-to-one
 * link to the shared NdApexTypeId, method and field lists whose other ends are
 * NdApexMethod.DEFINING_TYPE and NdApexField.OWNER, and modifiers, unit type and an SObject flag
 * as plain values. Every accessor reads or writes at this record's address in its Nd, so callers
 * hold the Nd lock around these calls. The file constructor allocates a new record, while the (nd,
 * address) constructor wraps one that already exists.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexField;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.utils.OptionalIString;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * One definition of a type in one resource file. It owns its methods and fields and dies with its
 * file.
 */
public class NdApexType extends NdApexTreeNode implements IApexType {

    public static final StructDef<NdApexType> type = StructDef.create(NdApexType.class, NdApexTreeNode.type);

    public static final FieldManyToOne<NdApexResourceFile> FILE = FieldManyToOne.createOwner(type, NdApexResourceFile.TYPES);
    /**
     * Unlike FILE, this link is made without ownership, so deleting this definition leaves the
     * shared NdApexTypeId in place and only drops this entry from its TYPES list.
     */
    public static final FieldManyToOne<NdApexTypeId> TYPE_ID = FieldManyToOne.create(type, NdApexTypeId.TYPES);
    public static final FieldOneToMany<NdApexMethod> METHODS = FieldOneToMany.create(type, NdApexMethod.DEFINING_TYPE);
    public static final FieldOneToMany<NdApexField> FIELDS = FieldOneToMany.create(type, NdApexField.OWNER);
    private static final FieldString MODIFIERS = type.addString();
    private static final FieldString UNIT_TYPE = type.addString();
    private static final FieldByte IS_SOBJECT = type.addByte();

    static {
        // Runs after every field declaration above, since static initializers run in textual order
        // and the layout has to include all of them.
        type.done();
    }

    public NdApexType(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Allocates the record in the file's Nd and links it to the file straight after, before any
     * other value is set.
     */
    public NdApexType(NdApexResourceFile file) {
        super(file.getNd());
        FILE.put(getNd(), this.address, file);
    }

    @Override
    public NdApexTypeId getTypeId() {
        return TYPE_ID.get(getNd(), this.address);
    }

    /**
     * Setting the id of a new definition clears the links an earlier definition of the id left.
     */
    @Override
    public void setTypeId(IApexTypeId typeId) {
        NdApexTypeId ndTypeId = (NdApexTypeId) typeId;
        // Links are cleared only when the id really changes: setting the current id again keeps
        // its parent and enclosing type, and a null id clears nothing and just unlinks this
        // definition.
        if (ndTypeId != null && !ndTypeId.equals(getTypeId())) {
            ndTypeId.clearLinks();
        }
        TYPE_ID.put(getNd(), this.address, ndTypeId);
    }

    @Override
    public boolean isSObject() {
        // Stored as a byte; any nonzero value reads as true.
        return IS_SOBJECT.get(getNd(), this.address) != 0;
    }

    @Override
    public void setIsSObject(boolean isSObject) {
        IS_SOBJECT.put(getNd(), this.address, (byte) (isSObject ? 1 : 0));
    }

    @Override
    public String getModifiers() {
        return OptionalIString.get(MODIFIERS.get(getNd(), this.address));
    }

    @Override
    public void setModifiers(String modifiers) {
        // A null argument is stored as an empty string.
        MODIFIERS.put(getNd(), this.address, modifiers == null ? "" : modifiers);
    }

    @Override
    public String getUnitType() {
        return OptionalIString.get(UNIT_TYPE.get(getNd(), this.address));
    }

    @Override
    public void setUnitType(String unitType) {
        UNIT_TYPE.put(getNd(), this.address, unitType == null ? "" : unitType);
    }

    @Override
    public NdApexResourceFile getFile() {
        return FILE.get(getNd(), this.address);
    }

    @Override
    public List<IApexField> getFields() {
        // Copies the index's list into a new ArrayList, which also widens the element type to
        // IApexField; changing the returned list does not change the stored fields.
        return new ArrayList<>(FIELDS.asList(getNd(), this.address));
    }

    @Override
    public List<IApexMethod> getMethods() {
        return new ArrayList<>(METHODS.asList(getNd(), this.address));
    }
}
