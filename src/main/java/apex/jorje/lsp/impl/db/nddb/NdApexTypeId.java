/*
 * Records one type name in the Nd index: its Apex name, bytecode name and namespace are search
 * keys that NdApexIndex finds it by, and its link lists gather each definition (NdApexType),
 * subtype, nested type, interface junction and the parameters, return types and field types that
 * use it. Parent and enclosing type are stored on the id but honoured only while a definition
 * exists, and NdApexType.setTypeId clears them through clearLinks when a new definition takes the
 * id over. Interface links go through junction records tagged with the declaring file, which
 * readers collapse to distinct ids.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.utils.OptionalIString;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.internal.core.nd.db.Database;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * A type's identity by name. It belongs to no file and is never deleted with one; the types,
 * members and links that use it point at it.
 */
public class NdApexTypeId extends NdApexTreeNode implements IApexTypeId {

    public static final StructDef<NdApexTypeId> type = StructDef.create(NdApexTypeId.class, NdApexTreeNode.type);

    /**
     * Each search key files this record in the NdApexIndex under the named index, so lookups by
     * Apex name, bytecode name or namespace reach it.
     */
    public static final FieldSearchKey<NdApexIndex> APEX_NAME = FieldSearchKey.create(type, NdApexIndex.TYPES_BY_APEX_NAME);
    public static final FieldSearchKey<NdApexIndex> BYTECODE_NAME = FieldSearchKey.create(type, NdApexIndex.TYPES_BY_BYTECODE_NAME);
    public static final FieldSearchKey<NdApexIndex> APEX_NAMESPACE = FieldSearchKey.create(type, NdApexIndex.NAMESPACES);
    public static final FieldOneToMany<NdApexType> TYPES = FieldOneToMany.create(type, NdApexType.TYPE_ID);
    /**
     * PARENT is declared before CHILDREN, and ENCLOSING_TYPE before NESTED_TYPES, because each
     * list takes its pointer as its other end while the static fields initialize; a pointer
     * declared after its list would still be null there.
     */
    public static final FieldManyToOne<NdApexTypeId> PARENT = FieldManyToOne.create(type, null);
    public static final FieldOneToMany<NdApexTypeId> CHILDREN = FieldOneToMany.create(type, NdApexTypeId.PARENT);
    public static final FieldManyToOne<NdApexTypeId> ENCLOSING_TYPE = FieldManyToOne.create(type, null);
    public static final FieldOneToMany<NdApexTypeId> NESTED_TYPES = FieldOneToMany.create(type, NdApexTypeId.ENCLOSING_TYPE);
    /**
     * Junctions in which this id is the implementing class; IMPLEMENTORS below holds those in
     * which it is the interface.
     */
    public static final FieldOneToMany<NdApexClassInterfaceJunction> IMPLEMENTED_INTERFACES =
            FieldOneToMany.create(type, NdApexClassInterfaceJunction.IMPLEMENTING_CLASS);
    public static final FieldOneToMany<NdApexClassInterfaceJunction> IMPLEMENTORS =
            FieldOneToMany.create(type, NdApexClassInterfaceJunction.IMPLEMENTED_INTERFACE);
    /**
     * Reverse lists of the method parameters, methods and fields that use this id as their type.
     */
    public static final FieldOneToMany<NdApexMethodParameter> USED_AS_METHOD_PARAMETER =
            FieldOneToMany.create(type, NdApexMethodParameter.ARGUMENT_TYPE_ID);
    public static final FieldOneToMany<NdApexMethod> USED_AS_RETURN_TYPE = FieldOneToMany.create(type, NdApexMethod.RETURN_TYPE);
    public static final FieldOneToMany<NdApexField> USED_AS_FIELD_TYPE = FieldOneToMany.create(type, NdApexField.TYPE);

    static {
        type.done();
    }

    public NdApexTypeId(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Null names are stored as empty strings; the namespace key stays unset until setApexNamespace
     * is called.
     */
    public NdApexTypeId(Nd nd, String apexName, String bytecodeName) {
        super(nd);
        APEX_NAME.put(nd, this.address, nullToEmpty(apexName));
        BYTECODE_NAME.put(nd, this.address, nullToEmpty(bytecodeName));
    }

    @Override
    public String getApexName() {
        return OptionalIString.get(APEX_NAME.get(getNd(), this.address));
    }

    @Override
    public String getBytecodeName() {
        return OptionalIString.get(BYTECODE_NAME.get(getNd(), this.address));
    }

    @Override
    public String getApexNamespace() {
        return OptionalIString.get(APEX_NAMESPACE.get(getNd(), this.address));
    }

    public void setApexNamespace(String namespace) {
        APEX_NAMESPACE.put(getNd(), this.address, nullToEmpty(namespace));
    }

    /**
     * When one name is defined in several files, the definition scanned last wins.
     */
    @Override
    public NdApexType getType() {
        // Picks the definition whose file was scanned most recently, or null when there is none.
        // The >= lets a later entry beat an earlier one on equal times: two definitions both
        // scanned at time 100 yield the one listed last.
        List<NdApexType> types = TYPES.asList(getNd(), this.address);
        NdApexType newest = null;
        for (NdApexType candidate : types) {
            if (newest == null || scanTime(candidate) >= scanTime(newest)) {
                newest = candidate;
            }
        }
        return newest;
    }

    @Override
    public NdApexTypeId getEnclosingType() {
        // Without a definition the stored enclosing link is ignored and null is returned.
        return hasType() ? ENCLOSING_TYPE.get(getNd(), this.address) : null;
    }

    @Override
    public void setEnclosingType(IApexTypeId enclosingType) {
        ENCLOSING_TYPE.put(getNd(), this.address, (NdApexTypeId) enclosingType);
    }

    @Override
    public NdApexTypeId getParent() {
        // No definition means no parent, even if a parent link is still stored.
        if (!hasType()) {
            return null;
        }
        NdApexTypeId parent = PARENT.get(getNd(), this.address);
        // A type that extends nothing has Object for parent, as the rename walks expect.
        if (parent == null && !"Object".equalsIgnoreCase(getApexName())) {
            // Looks Object up through an NdApexIndex built on this Nd at
            // Database.DATA_AREA_OFFSET.
            IApexTypeId object = new NdApexIndex(getNd(), Database.DATA_AREA_OFFSET).findExactTypeId("Object");
            // Object counts only while it has a definition itself; otherwise, or if the lookup
            // yields another kind of id, the type has no parent. A type named Object returns its
            // stored parent unchanged.
            return object instanceof NdApexTypeId && ((NdApexTypeId) object).hasType() ? (NdApexTypeId) object : null;
        }
        return parent;
    }

    @Override
    public void setParent(IApexTypeId parent) {
        PARENT.put(getNd(), this.address, (NdApexTypeId) parent);
    }

    @Override
    public List<IApexTypeId> getInterfaces() {
        // Distinct interfaces in first-seen order: an interface declared by two files has two
        // junctions but appears once.
        return otherEnds(IMPLEMENTED_INTERFACES, NdApexClassInterfaceJunction::getImplementedInterface);
    }

    /**
     * A file that declares the same interface twice records it once.
     */
    @Override
    public void addInterface(IApexResourceFile file, IApexTypeId iface) {
        // The duplicate check compares both file and interface, so the same interface declared
        // from another file gets its own junction.
        for (NdApexClassInterfaceJunction junction : IMPLEMENTED_INTERFACES.asList(getNd(), this.address)) {
            if (junction.getFile().equals(file) && junction.getImplementedInterface().equals(iface)) {
                return;
            }
        }
        // The junction object is not kept here; building it is the whole step, as its constructor
        // records the links.
        new NdApexClassInterfaceJunction(getNd(), (NdApexResourceFile) file, this, (NdApexTypeId) iface);
    }

    /**
     * Only the children still defined somewhere; a deleted type keeps its id but is no child.
     */
    @Override
    public List<IApexTypeId> getChildren() {
        List<IApexTypeId> children = new ArrayList<>();
        // Builds a new list on each call from the CHILDREN pointers.
        for (NdApexTypeId child : CHILDREN.asList(getNd(), this.address)) {
            if (child.hasType()) {
                children.add(child);
            }
        }
        return children;
    }

    @Override
    public List<IApexTypeId> getImplementors() {
        return otherEnds(IMPLEMENTORS, NdApexClassInterfaceJunction::getImplementingClass);
    }

    /**
     * A new record of this id drops the parent and enclosing type an earlier definition left, so
     * that the converter sets them as the new definition declares.
     */
    void clearLinks() {
        // Called from NdApexType.setTypeId before the id passes to a different definition;
        // interface junctions and the children list are left as they are.
        PARENT.put(getNd(), this.address, (NdApexTypeId) null);
        ENCLOSING_TYPE.put(getNd(), this.address, (NdApexTypeId) null);
    }

    /**
     * The parent and enclosing type are links a definition records, so they hold only while one
     * exists.
     */
    private boolean hasType() {
        // True while at least one NdApexType points at this id; an id whose files were all deleted
        // keeps its record but reads as undefined.
        return !TYPES.isEmpty(getNd(), this.address);
    }

    private List<IApexTypeId> otherEnds(FieldOneToMany<NdApexClassInterfaceJunction> junctions,
                                        Function<NdApexClassInterfaceJunction, NdApexTypeId> end) {
        // The LinkedHashSet drops repeats while keeping the order the junctions were listed in;
        // null ends are skipped.
        Set<IApexTypeId> result = new LinkedHashSet<>();
        for (NdApexClassInterfaceJunction junction : junctions.asList(getNd(), this.address)) {
            NdApexTypeId typeId = end.apply(junction);
            if (typeId != null) {
                result.add(typeId);
            }
        }
        return new ArrayList<>(result);
    }

    private static long scanTime(NdApexType type) {
        NdApexResourceFile file = type.getFile();
        // A definition with no file ranks as scanned at time 0.
        return file == null ? 0 : file.getTimeLastScanned();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
