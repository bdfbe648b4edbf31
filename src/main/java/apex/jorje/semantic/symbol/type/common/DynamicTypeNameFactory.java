package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.compiler.Namespace;

import java.util.Locale;

/**
 * Bytecode names of the types made on demand from org metadata: Visualforce components
 * ("component/ns/name") and flow interviews ("flow/interview/ns/name"). Apex names ignore case, so
 * these names are lower case, and the namespace segment is left out when it is empty.
 */
public final class DynamicTypeNameFactory {
    private static final String VF_COMPONENT_PREFIX = "Component/";
    private static final String FLOW_INTERVIEW_PREFIX = "Flow/Interview/";

    private DynamicTypeNameFactory() {
    }

    public static String createVfComponentBytecodeName(Namespace namespace, String name) {
        return create(VF_COMPONENT_PREFIX, namespace, name);
    }

    public static String createFlowInterviewBytecodeName(Namespace namespace, String name) {
        return create(FLOW_INTERVIEW_PREFIX, namespace, name);
    }

    private static String create(String prefix, Namespace namespace, String name) {
        // A null namespace and an empty one both drop the segment.
        String qualified = Namespace.isEmptyOrNull(namespace) ? name : namespace + "/" + name;
        // Locale.ROOT keeps the result independent of the JVM's default locale. The prefix is
        // lower-cased too, so an empty namespace and the name MyComp give component/mycomp.
        return (prefix + qualified).toLowerCase(Locale.ROOT);
    }
}
