/*
 * Stores one reference as an Nd record owned by the resource file it appears in. It is keyed by
 * the target symbol's name in the index's REFERENCES_BY_TARGET_SYMBOL list, so all uses of a name
 * can be found from the index. The position is stored as four ints written once in the
 * constructor. There are no setters, so a moved reference needs a new record.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexReference;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldInt;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * One use of a symbol in a resource file, keyed by the symbol's name and owned by the file.
 */
public class NdApexReference extends NdApexTreeNode implements IApexReference {

    public static final StructDef<NdApexReference> type = StructDef.create(NdApexReference.class, NdApexTreeNode.type);

    /**
     * Owner link: deleting the file deletes its references.
     */
    public static final FieldManyToOne<NdApexResourceFile> FILE = FieldManyToOne.createOwner(type, NdApexResourceFile.REFERENCES);
    /**
     * A null symbol name is keyed as "" by the constructor below.
     */
    public static final FieldSearchKey<NdApexIndex> SYMBOL_NAME = FieldSearchKey.create(type, NdApexIndex.REFERENCES_BY_TARGET_SYMBOL);
    private static final FieldInt LINE = type.addInt();
    private static final FieldInt COLUMN = type.addInt();
    private static final FieldInt START_INDEX = type.addInt();
    private static final FieldInt END_INDEX = type.addInt();

    static {
        type.done();
    }

    public NdApexReference(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Every value is fixed here; the getters only read it back.
     */
    public NdApexReference(Nd nd, NdApexResourceFile file, String symbolName, int line, int column, int startIndex,
                           int endIndex) {
        super(nd);
        FILE.put(nd, this.address, file);
        SYMBOL_NAME.put(nd, this.address, symbolName == null ? "" : symbolName);
        LINE.put(nd, this.address, line);
        COLUMN.put(nd, this.address, column);
        START_INDEX.put(nd, this.address, startIndex);
        END_INDEX.put(nd, this.address, endIndex);
    }

    @Override
    public String getDocUri() {
        // Reads through the owning file, so the URI is whatever filename that file record holds.
        return FILE.get(getNd(), this.address).getFilename();
    }

    @Override
    public int getLine() {
        return LINE.get(getNd(), this.address);
    }

    @Override
    public int getColumn() {
        return COLUMN.get(getNd(), this.address);
    }

    @Override
    public int getStartIndex() {
        return START_INDEX.get(getNd(), this.address);
    }

    @Override
    public int getEndIndex() {
        return END_INDEX.get(getNd(), this.address);
    }
}
