/*
 * Holds one method parameter as a record in an Eclipse Nd database: its owning method, argument
 * type id, name and modifier. Each accessor reads or writes its field at this node's address in
 * the Nd that the node belongs to. The lock methods forward to that same Nd, so a read lock taken
 * on a parameter is the database-wide lock.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexMethodParameter;
import apex.jorje.lsp.api.db.interfaces.IApexNode;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.utils.OptionalIString;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * Stores information of a Parameter to a method.
 */
public class NdApexMethodParameter extends NdNode implements IApexMethodParameter {

    /**
     * Record layout for this node, extending NdNode's layout. Fields are appended below in
     * declaration order.
     */
    public static final StructDef<NdApexMethodParameter> type = StructDef.create(
            NdApexMethodParameter.class, NdNode.type);

    /**
     * Owner link into the method's PARAMETERS list. Each parameter has exactly one owning method.
     */
    static final FieldManyToOne<NdApexMethod> OWNER = FieldManyToOne.createOwner(
            NdApexMethodParameter.type,
            NdApexMethod.PARAMETERS);

    /**
     * Many-to-one link to the argument's type id. Its inverse, USED_AS_METHOD_PARAMETER, lets a
     * type id list the parameters that use it.
     */
    static final FieldManyToOne<NdApexTypeId> ARGUMENT_TYPE_ID = FieldManyToOne.create(
            NdApexMethodParameter.type,
            NdApexTypeId.USED_AS_METHOD_PARAMETER);

    private static final FieldString NAME = type.addString();

    private static final FieldString MODIFIER = type.addString();

    static {
        // Seals the layout after every field has been added, so this must stay after the last
        // field declaration.
        type.done();
    }

    /**
     * Wraps a record that already exists at the given address, as done when a node is loaded from
     * the database.
     */
    public NdApexMethodParameter(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Allocates a new record in the owner's Nd, then links it to the owning method. The Nd is
     * taken from the owner, so both always live in the same database.
     */
    public NdApexMethodParameter(NdApexMethod owner) {
        super(owner.getNd());
        OWNER.put(getNd(), this.address, owner);
    }

    public String getName() {
        // Reads the stored string at this address and converts it through OptionalIString.
        return OptionalIString.get(NAME.get(this.getNd(), this.address));
    }

    public void setName(String name) {
        NAME.put(this.getNd(), this.address, name);
    }

    public NdApexTypeId getArgumentTypeId() {
        return ARGUMENT_TYPE_ID.get(this.getNd(), this.address);
    }

    public void setArgumentTypeId(IApexTypeId typeId) {
        // Accepts only Nd-backed type ids; any other IApexTypeId implementation throws
        // ClassCastException.
        ARGUMENT_TYPE_ID.put(this.getNd(), this.address, (NdApexTypeId) typeId);
    }

    public String getModifier() {
        return OptionalIString.get(MODIFIER.get(this.getNd(), this.address));
    }

    public void setModifier(String modifier) {
        MODIFIER.put(this.getNd(), this.address, modifier);
    }

    /**
     * Returns the Nd's read-lock handle cast to whatever T the caller asks for. A mismatched T
     * fails at the caller's assignment, not here.
     */
    @SuppressWarnings({ "unchecked" })
    public <T extends AutoCloseable> T acquireReadLock() {
        return (T)getNd().acquireReadLock();
    }

    public void acquireWriteLock() {
        // Uses a NullProgressMonitor, so waiting for the write lock reports no progress.
        getNd().acquireWriteLock(new NullProgressMonitor());
    }

    public void releaseReadLock() {
        getNd().releaseReadLock();
    }

    public void releaseWriteLock() {
        getNd().releaseWriteLock();
    }

    public IApexNode getNode() {
        return this;
    }
}
