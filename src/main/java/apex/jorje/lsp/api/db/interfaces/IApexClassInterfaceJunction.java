package apex.jorje.lsp.api.db.interfaces;

/**
 * The fact that a type implements an interface, as declared in one resource file.
 */
public interface IApexClassInterfaceJunction extends IApexNode {
    IApexResourceFile getFile();
    /**
     * Both ends are type ids rather than resolved IApexType nodes.
     */
    IApexTypeId getImplementingClass();
    IApexTypeId getImplementedInterface();
}
