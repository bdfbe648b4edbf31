package apex.jorje.lsp.impl.typings;

/**
 * One generated type definition file: its kind decides the typings folder it is written to.
 */
final class TypeDefinitionModule {
    /**
     * APEX modules declare the exposed methods of a class; SOBJECT modules the fields of an object.
     */
    enum Kind {
        APEX,
        SOBJECT
    }

    final Kind kind;
    final String fileName;
    final String moduleContents;

    /**
     * Private so modules are made only through apex and sObject.
     */
    private TypeDefinitionModule(Kind kind, String typeName, String moduleContents) {
        this.kind = kind;
        // For example, "AccountController" gives "AccountController.d.ts". Equal names of the two
        // kinds are kept apart only by their folders.
        this.fileName = typeName + ".d.ts";
        this.moduleContents = moduleContents;
    }

    static TypeDefinitionModule apex(String className, String moduleContents) {
        return new TypeDefinitionModule(Kind.APEX, className, moduleContents);
    }

    static TypeDefinitionModule sObject(String objectName, String moduleContents) {
        return new TypeDefinitionModule(Kind.SOBJECT, objectName, moduleContents);
    }
}
