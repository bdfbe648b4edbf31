/*
 * Opens one Nd database file and acts as the factory for every Apex node kind stored in it. The
 * constructor runs open(), which creates missing parent directories, records whether the file
 * existed, and builds the Nd with a fixed type registry and version window. The lock methods and
 * every factory method use that Nd. Factories for fields, methods, parameters and types take the
 * Nd from their owner instead.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexNode;
import apex.jorje.lsp.api.db.interfaces.IApexReference;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.db.interfaces.IDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.NdNodeTypeRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.internal.core.nd.db.ChunkCache;
import org.eclipse.jdt.internal.core.nd.db.Database;

public class NdDb implements IDb {

    /**
     * Class-wide lock, shared by every NdDb instance, that guards Nd creation and close.
     */
    private static final Object ndMutex = new Object();
    /**
     * The current, minimum and maximum versions are equal, so only files written at exactly this
     * version are accepted.
     */
    private static final int CURRENT_VERSION = Nd.version(42, 8);
    private static final int MAX_SUPPORTED_VERSION = Nd.version(42, 8);
    private static final int MIN_SUPPORTED_VERSION = Nd.version(42, 8);
    /**
     * Set to Database.DATA_AREA_OFFSET, the start of the database's data area.
     */
    private final int address;
    private final File databaseFile;
    /**
     * Cached per instance: open() fills it only while it is null, and close() does not reset it.
     */
    private Nd nd = null;
    private Nd globalNd = null;
    /**
     * True only if the database file did not exist when open() ran.
     */
    private boolean dbIsNew = false;

    public NdDb(File databaseFile) {
        this.databaseFile = databaseFile;
        this.address = Database.DATA_AREA_OFFSET;
        this.open();
    }

    private static NdNodeTypeRegistry<NdNode> createTypeRegistry() {
        NdNodeTypeRegistry<NdNode> registry = new NdNodeTypeRegistry<>();

        // The short ids are stored in the database file to map records back to node classes.
        // Changing an existing id would make stored records load as the wrong class.
        registry.register((short)1, NdApexField.type.getFactory());
        registry.register((short)2, NdApexMethod.type.getFactory());
        registry.register((short)3, NdApexMethodParameter.type.getFactory());
        registry.register((short)4, NdApexResourceFile.type.getFactory());
        registry.register((short)5, NdApexTreeNode.type.getFactory());
        registry.register((short)6, NdApexType.type.getFactory());
        registry.register((short)7, NdApexTypeId.type.getFactory());
        registry.register((short)8, NdSObjectField.type.getFactory());
        registry.register((short)9, NdApexReference.type.getFactory());

        registry.register((short)16, NdApexClassInterfaceJunction.type.getFactory());

        return registry;
    }

    /**
     * Builds a new Nd over this file, using the shared chunk cache and a fresh type registry.
     */
    private Nd createNd() {
        return new Nd(this.databaseFile, ChunkCache.getSharedInstance(),
                createTypeRegistry(),
                MIN_SUPPORTED_VERSION, MAX_SUPPORTED_VERSION, CURRENT_VERSION);
    }

    public int getAddress() {
        return this.address;
    }

    @Override
    public IDb getDb() {
        return this;
    }

    /**
     * Open the database and ensure all other resources are opened that should be opened.
     */
    @Override
    public void open() {
        // If creating the parent directories fails, the error is printed and opening continues.
        Path path = Paths.get(this.databaseFile.getAbsolutePath()).getParent();
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Checked before the Nd is built, so the result reflects the file's state before this
        // instance opened it.
        if (!Files.exists(this.databaseFile.toPath())) {
            this.dbIsNew = true;
        }

        if (nd == null) {
            this.nd = getGlobalNd();
        }

    }

    /**
     * Close the database and ensure all other resources that need to be closed are closed.
     */
    @Override
    public void close() {
        // Closes the Nd under the class-wide lock but leaves the field set, so a later open()
        // reuses the closed instance.
        synchronized (ndMutex) {
            if (this.nd != null) {
                this.nd.close();
            }
        }
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public boolean isDbEmpty() {
        // Reports only whether the file was missing at open time, not whether it holds any
        // records.
        return this.dbIsNew;
    }

    /**
     * The caller picks T; the Nd's lock object is returned through an unchecked cast.
     */
    @SuppressWarnings({ "unchecked" })
    public <T extends AutoCloseable> T acquireReadLock() {
        return (T)this.nd.acquireReadLock();
    }

    @Override
    public void acquireWriteLock() {
        this.nd.acquireWriteLock(new NullProgressMonitor());
    }

    @Override
    public void releaseReadLock() {
        this.nd.releaseReadLock();
    }

    @Override
    public void releaseWriteLock() {
        this.nd.releaseWriteLock();
    }

    /**
     * Each factory casts its arguments to the Nd implementations, so passing objects from another
     * IDb implementation throws ClassCastException.
     */
    @Override
    public NdApexClassInterfaceJunction createApexClassInterfaceJunction(IApexResourceFile resourceFile, IApexTypeId implementingClass, IApexTypeId implementedInterface) {
        return new NdApexClassInterfaceJunction(
                this.nd,
                (NdApexResourceFile) resourceFile,
                (NdApexTypeId) implementingClass,
                (NdApexTypeId) implementedInterface
        );
    }

    @Override
    public NdApexField createApexField(IApexType owner) {
        return new NdApexField((NdApexType) owner);
    }

    @Override
    public NdApexMethod createApexMethod(IApexType definingType, Location loc) {
        return new NdApexMethod((NdApexType) definingType, loc);
    }

    @Override
    public NdApexMethodParameter createApexMethodParameter(IApexMethod owner) {
        return new NdApexMethodParameter((NdApexMethod) owner);
    }

    @Override
    public NdApexReference createApexReference(IApexResourceFile resourceFile, String symbolName, int line, int column, int startIndex, int endIndex) {
        return new NdApexReference(this.nd, (NdApexResourceFile) resourceFile, symbolName, line, column, startIndex, endIndex);
    }

    /**
     * Unpacks the Location into line, column, start index and end index, then uses the overload
     * above.
     */
    @Override
    public IApexReference createApexReference(IApexResourceFile resourceFile, String symbolName, Location loc) {
        return createApexReference(resourceFile, symbolName, loc.getLine(), loc.getColumn(), loc.getStartIndex(), loc.getEndIndex());
    }

    @Override
    public NdApexResourceFile createApexResourceFile() {
        return new NdApexResourceFile(this.nd);
    }

    @Override
    public NdApexType createApexType(IApexResourceFile resourceFile) {
        return new NdApexType((NdApexResourceFile) resourceFile);
    }

    @Override
    public NdApexTypeId createApexTypeId(String apexName, String bytecodeName) {
        return new NdApexTypeId(this.nd, apexName, bytecodeName);
    }

    @Override
    public NdSObjectField createSObjectField(IApexType owner) {
        // Passes the owner without a cast, unlike the other factories.
        return new NdSObjectField(owner);
    }

    /**
     * Get the Nd (database) that this provider works with to create NdNodes.
     *
     * @return the Nd associated with this provider.
     */
    public Nd getNd() {
        return this.nd;
    }

    public IApexNode getNode() {
        return this;
    }

    /**
     * Uses a check-then-create-then-store sequence. The Nd is built outside the lock, and only the
     * first one stored is kept and returned.
     */
    private Nd getGlobalNd() {
        synchronized (ndMutex) {
            if (globalNd != null) {
                return this.globalNd;
            }
        }

        // Built outside the lock so that opening the file does not block other instances waiting
        // on ndMutex.
        Nd nd = createNd();

        synchronized (ndMutex) {
            // Stores the new Nd only if no other thread stored one first; the returned value is
            // whichever was stored.
            if (globalNd == null) {
                globalNd = nd;
            }

            return globalNd;
        }
    }
}
