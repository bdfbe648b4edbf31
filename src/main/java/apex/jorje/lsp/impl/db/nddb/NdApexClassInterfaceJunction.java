/*
 * Stores one implements link as an Nd record with three links: the owning resource file, the type
 * id of the implementing class and the type id of the implemented interface. Each link is declared
 * against a list field on the other record. When a link is written, Nd keeps the file's junction
 * list and the two type ids' implementor and implemented lists in step.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexClassInterfaceJunction;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * "A type implements an interface", as one resource file declares it; deleted with that file.
 */
public class NdApexClassInterfaceJunction extends NdApexTreeNode implements IApexClassInterfaceJunction {

    /**
     * The layout extends the tree node layout; every field must be added before done() runs in the
     * static block.
     */
    public static final StructDef<NdApexClassInterfaceJunction> type =
            StructDef.create(NdApexClassInterfaceJunction.class, NdApexTreeNode.type);

    /**
     * createOwner makes the file the owner, which is what ties the junction's lifetime to that
     * file.
     */
    public static final FieldManyToOne<NdApexResourceFile> FILE =
            FieldManyToOne.createOwner(type, NdApexResourceFile.INTERFACE_JUNCTIONS);
    public static final FieldManyToOne<NdApexTypeId> IMPLEMENTING_CLASS =
            FieldManyToOne.create(type, NdApexTypeId.IMPLEMENTED_INTERFACES);
    public static final FieldManyToOne<NdApexTypeId> IMPLEMENTED_INTERFACE =
            FieldManyToOne.create(type, NdApexTypeId.IMPLEMENTORS);

    static {
        type.done();
    }

    /**
     * Wraps a record that already exists at the given address; used when reading the database.
     */
    public NdApexClassInterfaceJunction(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Allocates a new record and sets all three links; each put also adds this record to the
     * matching list on the other record.
     */
    public NdApexClassInterfaceJunction(Nd nd, NdApexResourceFile file, NdApexTypeId implementingClass,
                                        NdApexTypeId implementedInterface) {
        super(nd);
        FILE.put(nd, this.address, file);
        IMPLEMENTING_CLASS.put(nd, this.address, implementingClass);
        IMPLEMENTED_INTERFACE.put(nd, this.address, implementedInterface);
    }

    @Override
    public NdApexResourceFile getFile() {
        return FILE.get(getNd(), this.address);
    }

    @Override
    public NdApexTypeId getImplementingClass() {
        return IMPLEMENTING_CLASS.get(getNd(), this.address);
    }

    @Override
    public NdApexTypeId getImplementedInterface() {
        return IMPLEMENTED_INTERFACE.get(getNd(), this.address);
    }
}
