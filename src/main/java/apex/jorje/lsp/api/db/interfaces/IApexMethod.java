package apex.jorje.lsp.api.db.interfaces;

import apex.jorje.data.Location;

import java.util.List;

/**
 * A method or constructor of an indexed type, with its parameters in declaration order.
 */
public interface IApexMethod extends IApexNode {
    String getMethodName();
    void setMethodName(String methodName);
    String getModifiers();
    void setModifiers(String modifiers);
    /**
     * Constructors share this type with methods and are told apart by this flag.
     */
    boolean isConstructor();
    /**
     * No argument: this interface can set the flag but never clear it.
     */
    void setIsConstructor();
    /** Marks the method as a test method, which lists it among the index's test methods. */
    void setIsTest();
    IApexTypeId getReturnType();
    void setReturnType(IApexTypeId returnType);
    List<? extends IApexMethodParameter> getParameters();
    IApexType getDefiningType();
    Location getLocation();
}
