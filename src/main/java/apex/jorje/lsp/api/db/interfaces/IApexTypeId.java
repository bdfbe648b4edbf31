package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * The identity of a type by name, shared by every file that defines or uses it.
 */
public interface IApexTypeId extends IApexNode {
    String getApexName();
    String getBytecodeName();
    /** Empty, never null, when the type has no namespace. */
    String getApexNamespace();
    /** The most recently scanned definition of this type, or null when none is indexed. */
    IApexType getType();
    IApexTypeId getEnclosingType();
    void setEnclosingType(IApexTypeId enclosingType);
    IApexTypeId getParent();
    void setParent(IApexTypeId parent);
    /**
     * Interface links are recorded per declaring file, so deleting a resource file drops the links
     * it declared.
     */
    List<IApexTypeId> getInterfaces();
    /** Records that this type implements the interface, as the given file declares. */
    void addInterface(IApexResourceFile file, IApexTypeId iface);
    /** A new mutable list of the types that extend this one. */
    List<IApexTypeId> getChildren();
    /**
     * The types recorded as implementing this one.
     */
    List<IApexTypeId> getImplementors();
}
