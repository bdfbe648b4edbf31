/*
 * Stores one source file entry in Nd, keyed by filename in the index's FILES list. It holds a
 * last-scan time and a flag byte for error and file-based status. It also has one-to-many lists of
 * the types, references and interface junctions whose owner links point here. Setters write
 * straight to the database, and the two flags are set and cleared independently through setFlag.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.impl.utils.OptionalIString;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.FieldLong;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * One indexed source file. It owns the types, references and interface links read from it, so
 * deleting it deletes them.
 */
public class NdApexResourceFile extends NdApexTreeNode implements IApexResourceFile {

    public static final StructDef<NdApexResourceFile> type = StructDef.create(NdApexResourceFile.class, NdApexTreeNode.type);

    /**
     * A search key used to find the file by name; a null filename is stored as "".
     */
    public static final FieldSearchKey<NdApexIndex> FILENAME = FieldSearchKey.create(type, NdApexIndex.FILES);
    /**
     * A raw long, stored and returned exactly as passed to setTimeLastScanned.
     */
    public static final FieldLong TIME_LAST_SCANNED = type.addLong();
    private static final FieldByte FLAGS = type.addByte();
    /**
     * These back-lists are filled by the owner links on the other records; only the types list has
     * a getter here.
     */
    public static final FieldOneToMany<NdApexType> TYPES = FieldOneToMany.create(type, NdApexType.FILE);
    public static final FieldOneToMany<NdApexReference> REFERENCES = FieldOneToMany.create(type, NdApexReference.FILE);
    public static final FieldOneToMany<NdApexClassInterfaceJunction> INTERFACE_JUNCTIONS =
            FieldOneToMany.create(type, NdApexClassInterfaceJunction.FILE);

    /**
     * Bits within FLAGS; e.g., a file-based entry with an error stores 0x03.
     */
    private static final int FLG_ERROR = 0x01;
    private static final int FLG_FILE_BASED = 0x02;

    static {
        type.done();
    }

    public NdApexResourceFile(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Creates an empty record; the filename, time and flags are written afterwards.
     */
    public NdApexResourceFile(Nd nd) {
        super(nd);
    }

    @Override
    public String getFilename() {
        return OptionalIString.get(FILENAME.get(getNd(), this.address));
    }

    @Override
    public void setFilename(String filename) {
        FILENAME.put(getNd(), this.address, filename == null ? "" : filename);
    }

    @Override
    public long getTimeLastScanned() {
        return TIME_LAST_SCANNED.get(getNd(), this.address);
    }

    @Override
    public void setTimeLastScanned(long timeLastScanned) {
        TIME_LAST_SCANNED.put(getNd(), this.address, timeLastScanned);
    }

    @Override
    public boolean hasError() {
        return (FLAGS.get(getNd(), this.address) & FLG_ERROR) != 0;
    }

    @Override
    public void setError(boolean error) {
        setFlag(FLG_ERROR, error);
    }

    @Override
    public boolean isFileBased() {
        return (FLAGS.get(getNd(), this.address) & FLG_FILE_BASED) != 0;
    }

    @Override
    public void setFileBased(boolean fileBased) {
        setFlag(FLG_FILE_BASED, fileBased);
    }

    @Override
    public List<NdApexType> getTypes() {
        return TYPES.asList(getNd(), this.address);
    }

    private void setFlag(int flag, boolean value) {
        int flags = FLAGS.get(getNd(), this.address);
        // Sets the bit when value is true, or clears only that bit otherwise; e.g., flags 0x03
        // with setError(false) become 0x02.
        FLAGS.put(getNd(), this.address, (byte) (value ? flags | flag : flags & ~flag));
    }
}
