/*
 * Implements IApexMethodParameter with no stored state. The setters discard their argument, the
 * getters and acquireReadLock return null, the other lock methods do nothing, and getNode returns
 * the object itself.
 */
package apex.jorje.lsp.impl.db.mapdb;

import apex.jorje.lsp.api.db.interfaces.IApexMethodParameter;
import apex.jorje.lsp.api.db.interfaces.IApexNode;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;

public class MapDbApexMethodParameter implements IApexMethodParameter {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public IApexTypeId getArgumentTypeId() {
        return null;
    }

    @Override
    public void setArgumentTypeId(IApexTypeId typeId) {

    }

    @Override
    public String getModifier() {
        return null;
    }

    @Override
    public void setModifier(String modifier) {

    }

    /**
     * Returns null, which Java's try-with-resources accepts and simply does not close.
     */
    @Override
    public <T extends AutoCloseable> T acquireReadLock() {
        return null;
    }

    @Override
    public void acquireWriteLock() {

    }

    @Override
    public void releaseReadLock() {

    }

    @Override
    public void releaseWriteLock() {

    }

    @Override
    public IApexNode getNode() {
        return this;
    }
}
