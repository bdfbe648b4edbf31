package apex.jorje.lsp.api.db.interfaces;

/**
 * A record of the index. Getters and setters run under a lock the caller already holds; the lock
 * methods here reach the store the node lives in.
 */
public interface IApexNode {
    <T extends AutoCloseable> T acquireReadLock();
    /**
     * The write lock is given back with releaseWriteLock and the read lock with releaseReadLock;
     * each acquire needs its matching release.
     */
    void acquireWriteLock();
    void releaseReadLock();
    void releaseWriteLock();
    IApexNode getNode();
}
