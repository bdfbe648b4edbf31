package apex.jorje.lsp.impl.tests;

import org.eclipse.lsp4j.Location;

/**
 * One test method of the workspace as the client receives it: its name, the Apex name of the
 * class that declares it and where it is.
 */
public class TestMethod {
    private final String methodName;
    /**
     * The declaring class's Apex name as text, not its type.
     */
    private final String definingType;
    private final Location location;

    public TestMethod(String methodName, String definingType, Location location) {
        this.methodName = methodName;
        this.definingType = definingType;
        this.location = location;
    }
}
