/*
 * Answers the compiler's type lookups from four static tables built at class load: standard and
 * sObject types keyed by Apex name ignoring case, and flow interview and Visualforce component
 * types keyed by bytecode name. Each lookup first turns the request into the table's key form,
 * then returns the matching entry or null. Aggregate results always resolve to
 * TestSObjectTypeInfos.AGGREGATE_RESULT.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.sfdc.SymbolProvider;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoTables;
import apex.jorje.semantic.symbol.type.common.DynamicTypeNameFactory;

import com.google.common.collect.MoreMaps;

import java.util.Map;

/**
 * Serves the test fixtures as the host's types: the standard types of {@link TestStandardTypeInfos}
 * by full name and the sObjects of {@link TestSObjectTypeInfos} by name, ignoring case. It knows
 * no pages, labels, quick actions or dynamic namespaces.
 */
public class TestSymbolProvider implements SymbolProvider {
    /**
     * Keyed by Apex name with case ignored, so a key differing only in letter case finds the same
     * entry.
     */
    private static final Map<String, TypeInfo> STANDARD_TYPES = byName(TestStandardTypeInfos.class, TypeInfo.class);
    private static final Map<String, SObjectTypeInfo> SOBJECT_TYPES =
            byName(TestSObjectTypeInfos.class, SObjectTypeInfo.class);
    /**
     * Keyed by bytecode name, the same form getFlowInterviewType builds from the namespace and
     * name.
     */
    private static final Map<String, TypeInfo> FLOW_INTERVIEW_TYPES =
            TypeInfoTables.bytecodeNameMap(TestFlowInterviewTypeInfos.class, TypeInfo.class);
    private static final Map<String, TypeInfo> VF_COMPONENT_TYPES =
            TypeInfoTables.bytecodeNameMap(TestVfTypeInfos.class, TypeInfo.class);

    public TestSymbolProvider() {
    }

    /**
     * Rekeys a bytecode-name table by Apex name in a case-insensitive map; when two types share an
     * Apex name ignoring case, putIfAbsent keeps the first in the source map's iteration order.
     */
    private static <T extends TypeInfo> Map<String, T> byName(Class<?> holder, Class<T> valueType) {
        Map<String, T> map = MoreMaps.newCaseInsensitiveMap();
        for (T type : TypeInfoTables.bytecodeNameMap(holder, valueType).values()) {
            map.putIfAbsent(type.getApexName(), type);
        }
        return map;
    }

    @Override
    public TypeInfo find(SymbolResolver symbols, TypeInfo referencingType, String fullName) {
        // Normalizes the full name to dotted form before lookup: both '/' and '$' become '.', so
        // a/b$C becomes a.b.C. An unknown name yields null, and a null fullName throws.
        return STANDARD_TYPES.get(fullName.replace('/', '.').replace('$', '.'));
    }

    @Override
    public TypeInfo getVfComponentType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace,
                                       String name) {
        // Builds the key with the same factory that names the stored types, so a component is
        // found only when namespace and name produce exactly a stored key; otherwise null.
        return VF_COMPONENT_TYPES.get(DynamicTypeNameFactory.createVfComponentBytecodeName(namespace, name));
    }

    @Override
    public TypeInfo getFlowInterviewType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace,
                                         String name) {
        return FLOW_INTERVIEW_TYPES.get(DynamicTypeNameFactory.createFlowInterviewBytecodeName(namespace, name));
    }

    @Override
    public TypeInfo getSObjectType(TypeInfo referencingType, String name) {
        // Case-insensitive lookup by Apex name; an unknown sObject name yields null.
        return SOBJECT_TYPES.get(name);
    }

    @Override
    public TypeInfo getAggregateResultType(TypeInfo referencingType) {
        // Ignores the referencing type and always returns the one shared instance.
        return TestSObjectTypeInfos.AGGREGATE_RESULT;
    }

    @Override
    public String getPageReference(TypeInfo referencingType, String name) {
        // No page reference is known for any name, so null is returned.
        return null;
    }

    @Override
    public boolean hasLabelField(TypeInfo referencingType, Namespace namespace, String name) {
        return false;
    }

    @Override
    public String getQuickAction(TypeInfo referencingType, String entity, String name) {
        return null;
    }

    @Override
    public boolean isDynamicTypeNamespace(String namespace) {
        return false;
    }

    @Override
    public boolean isDynamicTypeNamespace(String namespace, String module) {
        return false;
    }
}
