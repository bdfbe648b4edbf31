/*
 * Stores one field record in Nd, owned by its declaring type and linked to the type id of its
 * declared type. The name, modifiers and member type are kept as strings; setters turn null into
 * an empty string, and getters read through OptionalIString.get. The type link's back-list on
 * NdApexTypeId gathers every field declared with that type.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexField;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.utils.OptionalIString;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * A field or property of an indexed type, owned by that type.
 */
public class NdApexField extends NdApexTreeNode implements IApexField {

    public static final StructDef<NdApexField> type = StructDef.create(NdApexField.class, NdApexTreeNode.type);

    /**
     * Owner link: deleting the type deletes its fields.
     */
    public static final FieldManyToOne<NdApexType> OWNER = FieldManyToOne.createOwner(type, NdApexType.FIELDS);
    private static final FieldString FIELD_NAME = type.addString();
    private static final FieldString MODIFIERS = type.addString();
    private static final FieldString MEMBER_TYPE = type.addString();
    public static final FieldManyToOne<NdApexTypeId> TYPE = FieldManyToOne.create(type, NdApexTypeId.USED_AS_FIELD_TYPE);

    static {
        type.done();
    }

    public NdApexField(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Creates the record in the owner's database; the name, modifiers, member type and type are
     * filled in afterwards through the setters.
     */
    public NdApexField(NdApexType owner) {
        super(owner.getNd());
        OWNER.put(getNd(), this.address, owner);
    }

    @Override
    public String getFieldName() {
        return OptionalIString.get(FIELD_NAME.get(getNd(), this.address));
    }

    @Override
    public void setFieldName(String fieldName) {
        // Null is written as "", so the stored string is always set once this runs.
        FIELD_NAME.put(getNd(), this.address, fieldName == null ? "" : fieldName);
    }

    @Override
    public String getModifiers() {
        return OptionalIString.get(MODIFIERS.get(getNd(), this.address));
    }

    @Override
    public void setModifiers(String modifiers) {
        MODIFIERS.put(getNd(), this.address, modifiers == null ? "" : modifiers);
    }

    @Override
    public void setMemberType(String memberType) {
        // The member type can be written but has no getter here.
        MEMBER_TYPE.put(getNd(), this.address, memberType == null ? "" : memberType);
    }

    @Override
    public NdApexTypeId getType() {
        return TYPE.get(getNd(), this.address);
    }

    @Override
    public void setType(IApexTypeId type) {
        // The cast requires an NdApexTypeId; any other IApexTypeId implementation throws
        // ClassCastException.
        TYPE.put(getNd(), this.address, (NdApexTypeId) type);
    }
}
