package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;
import apex.jorje.semantic.symbol.type.common.DynamicTypeNameFactory;

/**
 * Visualforce component types, such as Component.apex.outputText, served by bytecode name when no
 * workspace describes them. Each is named through {@link DynamicTypeNameFactory}, as lookups are.
 */
public final class TestVfTypeInfos {
    /**
     * Declared before the constants because static fields initialize in textual order. Placed
     * below them, create would receive a null namespace.
     */
    private static final Namespace APEX = Namespaces.create("apex");

    public static final TypeInfo OUTPUT_TEXT = create(APEX, "outputText");
    public static final TypeInfo OUTPUT_PANEL = create(APEX, "outputPanel");
    public static final TypeInfo INPUT_FIELD = create(APEX, "inputField");

    private TestVfTypeInfos() {
    }

    private static TypeInfo create(Namespace namespace, String name) {
        // With no module the namespace prints as its global name, so the Apex name comes out as,
        // e.g., Component.apex.outputText.
        return VfComponentTypeInfo.builder()
            .setApexName("Component." + namespace + "." + name)
            .setBytecodeName(DynamicTypeNameFactory.createVfComponentBytecodeName(namespace, name))
            .buildResolved();
    }
}
