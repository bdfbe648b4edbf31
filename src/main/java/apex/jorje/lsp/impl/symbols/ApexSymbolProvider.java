/*
 * Resolves Apex type names for the compiler, trying the shared TypeInfoCache first and then the
 * Apex index, which is read under its read lock and wrapped in virtual type infos. SObject types
 * built from the index are stored in a per-instance case-insensitive map that both find and
 * getSObjectType fill, and that invalidate and invalidateAll clear together with the shared cache.
 * Fixed tables of test flow-interview, SObject and Visualforce component types are built once in
 * the static block and back the remaining lookups. The label and page-reference maps start empty
 * and are only read here.
 */
package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.impl.index.symbol.VirtualSObjectTypeInfo;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.common.TestFlowInterviewTypeInfos;
import apex.jorje.semantic.common.TestSObjectTypeInfos;
import apex.jorje.semantic.common.TestVfTypeInfos;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoTables;
import apex.jorje.semantic.symbol.type.common.DynamicTypeNameFactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MoreMaps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.internal.core.nd.IReader;

@Singleton
public class ApexSymbolProvider implements CachingSymbolProvider {
    private static final Map<String, TypeInfo> FLOW_INTERVIEW_TYPES;
    /**
     * Case-insensitive table of the fixed test SObject types keyed by Apex name; getSObjectType
     * consults it only after the per-instance map misses.
     */
    private static final Map<String, SObjectTypeInfo> SOBJECT_TYPES;
    private static final Map<String, TypeInfo> VF_COMPONENT_TYPES;
    private final ApexCompilerService compilerService;
    /**
     * Case-insensitive cache of SObject infos built from the index, keyed by the name used in the
     * lookup: find stores the dotted lowercase name, getSObjectType the name as given.
     */
    private final Map<String, SObjectTypeInfo> availableSObjectTypes;
    /**
     * Each namespace maps to a hash set of names, so hasLabelField matches names exactly,
     * including their case.
     */
    private final SetMultimap<Namespace, String> labels;
    private final Map<String, String> pageReferences;
    /**
     * A provider rather than an index, so each lookup fetches the current index at call time.
     */
    private final Provider<IApexIndex> apexIndexProvider;

    @Inject
    public ApexSymbolProvider(Provider<IApexIndex> apexIndexProvider, ApexCompilerService compilerService) {
        this.apexIndexProvider = apexIndexProvider;
        this.compilerService = compilerService;
        this.availableSObjectTypes = MoreMaps.newCaseInsensitiveMap();
        this.labels = Multimaps.newSetMultimap(new HashMap<>(), HashSet::new);
        this.pageReferences = MoreMaps.newCaseInsensitiveMap();
    }

    @Override
    public TypeInfo find(SymbolResolver symbols, TypeInfo referencingType, String fullName) {
        String fullNameLower = fullName.toLowerCase();
        // Example: "Com/Foo/Bar$Inner" becomes "com/foo/bar$inner" and then "com.foo.bar.inner";
        // the dollar is escaped because replaceAll takes a regex.
        String apexName = fullNameLower.replaceAll("/", ".").replaceAll("\\$", ".");
        // The prefixes are checked on the lowercased name, so "Java/..." is also rejected, and
        // every name under these three roots yields null.
        if (!fullNameLower.startsWith("java/") && !fullNameLower.startsWith("com/salesforce/") && !fullNameLower.startsWith("com/force/")) {
            // A cache hit returns without fetching the index or taking its lock.
            TypeInfo typeInfo = TypeInfoCache.getTypeInfo(apexName);
            if (typeInfo != null) {
                return typeInfo;
            } else {
                IApexIndex apexIndex = this.apexIndexProvider.get();

                // The read lock covers both the lookup and the building of the info, and
                // try-with-resources releases it on every return or exception.
                try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
                    IApexTypeId typeId = this.getTypeIdDependentOnNamespace(apexName, referencingType, apexIndex);
                    if (typeId != null && typeId.getType() != null) {
                        // Standard types are built fresh on each call, while SObject types are
                        // also stored so later getSObjectType calls with the same name hit the
                        // map.
                        if (!typeId.getType().isSObject()) {
                            return (new VirtualStandardTypeInfo.Builder(symbols, this.apexIndexProvider)).setApexTypeId(typeId).buildResolved();
                        } else {
                            VirtualSObjectTypeInfo info = (new VirtualSObjectTypeInfo.Builder(symbols, this.apexIndexProvider)).setApexTypeId(typeId).buildResolved();
                            this.availableSObjectTypes.put(apexName, info);
                            return info;
                        }
                    } else {
                        // Reached when neither the plain name nor the namespace-prefixed name is
                        // indexed, or the id carries no type.
                        return null;
                    }
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public TypeInfo getVfComponentType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name) {
        // Only names present in the fixed test Visualforce table resolve; all others return null.
        String fullName = DynamicTypeNameFactory.createVfComponentBytecodeName(namespace, name);
        return VF_COMPONENT_TYPES.get(fullName);
    }

    @Override
    public TypeInfo getFlowInterviewType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name) {
        String fullName = DynamicTypeNameFactory.createFlowInterviewBytecodeName(namespace, name);
        return FLOW_INTERVIEW_TYPES.get(fullName);
    }

    @Override
    public TypeInfo getSObjectType(TypeInfo referencingType, String name) {
        // Index-built entries take precedence over the fixed test types of the same name, because
        // the instance map is checked first.
        SObjectTypeInfo info = Optional.ofNullable(this.availableSObjectTypes.get(name)).orElse(SOBJECT_TYPES.get(name));
        if (info == null) {
            IApexIndex apexIndex = this.apexIndexProvider.get();

            try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
                IApexTypeId typeId = this.getTypeIdDependentOnNamespace(name, referencingType, apexIndex);
                // Indexed types that are not SObjects are ignored here, so info stays null and
                // null is returned.
                if (typeId != null && typeId.getType() != null && typeId.getType().isSObject()) {
                    // The resolver comes from the compiler service because this method receives
                    // none from its caller.
                    info = (new VirtualSObjectTypeInfo.Builder(this.compilerService.getSymbolResolver(), this.apexIndexProvider)).setApexTypeId(typeId).buildResolved();
                    this.availableSObjectTypes.put(name, info);
                }
            }
        }

        return info;
    }

    @Override
    public TypeInfo getAggregateResultType(TypeInfo referencingType) {
        // The same fixed test type is returned whatever the referencing type is.
        return TestSObjectTypeInfos.AGGREGATE_RESULT;
    }

    @Override
    public String getPageReference(TypeInfo referencingType, String name) {
        return this.pageReferences.get(name);
    }

    @Override
    public boolean hasLabelField(TypeInfo referencingType, Namespace namespace, String name) {
        // A Guava multimap returns an empty set for an unknown namespace, so that case gives false
        // rather than throwing.
        return this.labels.get(namespace).contains(name);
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

    // Looks the name up as given first, then prefixed with the referencing type's namespace.
    private IApexTypeId getTypeIdDependentOnNamespace(String apexName, TypeInfo referencingType, IApexIndex apexIndex) {
        IApexTypeId typeId = apexIndex.findExactTypeId(apexName);
        // Without a referencing type there is no namespace to try, so only the exact name is
        // searched.
        if (typeId == null && referencingType != null) {
            // Example: namespace "ns" and name "foo" give "ns__foo".
            String possibleFullName = String.join("__", referencingType.getNamespace().toString(), apexName);
            typeId = apexIndex.findExactTypeId(possibleFullName);
        }

        return typeId;
    }

    @Override
    public void invalidate(String lowerCaseApexName) {
        // Both caches must be cleared, or a type that the index has changed would keep being
        // served from one of them.
        TypeInfoCache.invalidate(lowerCaseApexName);
        this.availableSObjectTypes.remove(lowerCaseApexName);
    }

    @Override
    public void invalidateAll() {
        // The static test tables are left unchanged; only the caches filled at run time are
        // emptied.
        TypeInfoCache.invalidateAll();
        this.availableSObjectTypes.clear();
    }

    @VisibleForTesting
    public Map<String, TypeInfo> getUserDefinedTypes() {
        return TypeInfoCache.getUserDefinedTypes();
    }

    @VisibleForTesting
    Map<String, TypeInfo> getBuiltInTypes() {
        return TypeInfoCache.getBuiltInTypes();
    }

    static {
        // Runs once at class load; the lookups above query these tables with names from
        // DynamicTypeNameFactory's bytecode-name builders.
        FLOW_INTERVIEW_TYPES = TypeInfoTables.bytecodeNameMap(TestFlowInterviewTypeInfos.class, TypeInfo.class);
        // ImmutableMap.Builder throws on duplicate keys when build is called, so every Apex name
        // listed here must be distinct or class initialization fails.
        SOBJECT_TYPES = MoreMaps.toImmutableCaseInsensitiveMap(ImmutableMap.builder().put(TestSObjectTypeInfos.ACCOUNT.getApexName(), TestSObjectTypeInfos.ACCOUNT).put(TestSObjectTypeInfos.AGGREGATE_RESULT.getApexName(), TestSObjectTypeInfos.AGGREGATE_RESULT).put(TestSObjectTypeInfos.USER.getApexName(), TestSObjectTypeInfos.USER).put(TestSObjectTypeInfos.BUSINESS_HOURS.getApexName(), TestSObjectTypeInfos.BUSINESS_HOURS).put(TestSObjectTypeInfos.USER_PREFERENCE.getApexName(), TestSObjectTypeInfos.USER_PREFERENCE).put(TestSObjectTypeInfos.USER_PROFILE_FEED.getApexName(), TestSObjectTypeInfos.USER_PROFILE_FEED).put(TestSObjectTypeInfos.OPPORTUNITY.getApexName(), TestSObjectTypeInfos.OPPORTUNITY).put(TestSObjectTypeInfos.CASE.getApexName(), TestSObjectTypeInfos.CASE).put(TestSObjectTypeInfos.NAME.getApexName(), TestSObjectTypeInfos.NAME).put(TestSObjectTypeInfos.CONTACT.getApexName(), TestSObjectTypeInfos.CONTACT).put(TestSObjectTypeInfos.KNOWLEDGE_ARTICLE_VERSION.getApexName(), TestSObjectTypeInfos.KNOWLEDGE_ARTICLE_VERSION).put(TestSObjectTypeInfos.LEAD.getApexName(), TestSObjectTypeInfos.LEAD).build());
        VF_COMPONENT_TYPES = TypeInfoTables.bytecodeNameMap(TestVfTypeInfos.class, TypeInfo.class);
    }
}
