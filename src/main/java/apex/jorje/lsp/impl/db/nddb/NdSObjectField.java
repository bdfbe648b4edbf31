/*
 * Extends the Nd record of an Apex field with two SObject values, a primary-key flag stored as a
 * byte and a category string, laid out after the inherited fields by the StructDef built on
 * NdApexField.type. New records are created under an owning type through the NdApexField
 * constructor, while the (nd, address) form wraps an existing record.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.ISObjectField;
import apex.jorje.lsp.impl.utils.OptionalIString;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * A field of an SObject: an Apex field with its category and whether it is the record's id.
 */
public class NdSObjectField extends NdApexField implements ISObjectField {

    public static final StructDef<NdSObjectField> type = StructDef.create(NdSObjectField.class, NdApexField.type);

    private static final FieldByte IS_PRIMARY_KEY = type.addByte();
    private static final FieldString CATEGORY = type.addString();

    static {
        type.done();
    }

    public NdSObjectField(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * The owner must be an NdApexType; any other IApexType fails the cast with a
     * ClassCastException.
     */
    public NdSObjectField(IApexType owner) {
        super((NdApexType) owner);
    }

    @Override
    public boolean isPrimaryKey() {
        // Any nonzero byte reads as true.
        return IS_PRIMARY_KEY.get(getNd(), this.address) != 0;
    }

    public void setIsPrimaryKey(boolean isPrimaryKey) {
        IS_PRIMARY_KEY.put(getNd(), this.address, (byte) (isPrimaryKey ? 1 : 0));
    }

    @Override
    public String getCategory() {
        return OptionalIString.get(CATEGORY.get(getNd(), this.address));
    }

    /**
     * Takes the stored form of an SObjectFieldInfo.Category, its constant name.
     */
    public void setCatgory(String category) {
        // A null category is stored as an empty string.
        CATEGORY.put(getNd(), this.address, category == null ? "" : category);
    }
}
