package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexNode;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * Base of the index's node classes: it adds no field and gives each node the lock methods of the
 * Nd it lives in. Node methods never lock themselves; callers hold the lock around them.
 */
public class NdApexTreeNode extends NdNode implements IApexNode {

    /**
     * Declares no fields of its own; subclasses build their StructDef with this one as parent, so
     * their fields follow those of NdNode.
     */
    public static final StructDef<NdApexTreeNode> type = StructDef.create(NdApexTreeNode.class, NdNode.type);

    static {
        type.done();
    }

    public NdApexTreeNode(Nd nd, long address) {
        super(nd, address);
    }

    protected NdApexTreeNode(Nd nd) {
        super(nd);
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public <T extends AutoCloseable> T acquireReadLock() {
        // The cast lets callers assign the lock to whatever AutoCloseable type they name, for use
        // in try-with-resources; naming a type the lock is not fails with ClassCastException.
        return (T) getNd().acquireReadLock();
    }

    @Override
    public void acquireWriteLock() {
        // Waits for the write lock with no progress reporting and no way to cancel.
        getNd().acquireWriteLock(new NullProgressMonitor());
    }

    @Override
    public void releaseReadLock() {
        getNd().releaseReadLock();
    }

    @Override
    public void releaseWriteLock() {
        getNd().releaseWriteLock();
    }

    @Override
    public IApexNode getNode() {
        return this;
    }
}
