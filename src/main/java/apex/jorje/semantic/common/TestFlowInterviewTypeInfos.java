package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.DynamicTypeNameFactory;

/**
 * Flow interview types, such as Flow.Interview.SampleFlow, served by bytecode name when no
 * workspace describes them. Each is named through {@link DynamicTypeNameFactory}, as lookups are.
 */
public final class TestFlowInterviewTypeInfos {
    /**
     * Only a lookup for SampleFlow in the empty namespace finds this type, because its bytecode
     * name is built with Namespaces.EMPTY.
     */
    public static final TypeInfo SAMPLE_FLOW = create("SampleFlow");

    private TestFlowInterviewTypeInfos() {
    }

    private static TypeInfo create(String name) {
        return FlowInterviewTypeInfo.builder()
            .setApexName("Flow.Interview." + name)
            .setBytecodeName(DynamicTypeNameFactory.createFlowInterviewBytecodeName(Namespaces.EMPTY, name))
            .buildResolved();
    }
}
