/*
 * Compiles editor documents and raw source files into Apex code units for the language server.
 * Every public compile overload ends in one synchronized method that builds a new compiler for
 * each call and stops at the REFERENCES stage. During indexer startup, the top-level and nested
 * types of compiled units are gathered into a shared map. Each compile copies that map and puts it
 * in front of the injected symbol provider. The map stays in use until either clear method empties
 * it; after that, lookups go straight to the provider.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.utils.SourceFiles;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.semantic.compiler.sfdc.SymbolProvider;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Compiles to {@link CompilerStage#REFERENCES}, the stage before emit, which would release the
 * trees the server's visitors read. Other types come from the symbol provider; during the indexer's
 * startup the types of the units compiled so far are served first. Compiles run one at a time,
 * because the symbol provider's caches are not thread-safe.
 */
@Singleton
public class StandardCompilerService implements ApexCompilerService {
    static final CompilerStage STAGE = CompilerStage.REFERENCES;

    /**
     * Resolved through the Provider on every compile and resolver request rather than once at
     * construction.
     */
    private final Provider<CachingSymbolProvider> symbolProvider;
    private final ApexDocumentService documentService;
    /**
     * Keyed by key(apexName). It is a concurrent map because the caching and clearing methods are
     * not synchronized and can run while a compile copies the map.
     */
    private final Map<String, TypeInfo> startupTypes;

    @Inject
    public StandardCompilerService(Provider<CachingSymbolProvider> symbolProvider, ApexDocumentService documentService) {
        this.symbolProvider = symbolProvider;
        this.documentService = documentService;
        this.startupTypes = new ConcurrentHashMap<>();
    }

    @Override
    public CodeUnit compile(Document document) {
        // The cast selects the visitor overload. A bare null would also match compile(Document,
        // String), and the call would not compile.
        return compile(document, (AstVisitor<AdditionalPassScope>) null);
    }

    @Override
    public CodeUnit compile(Document document, AstVisitor<AdditionalPassScope> visitor) {
        // The namespace comes from the document service's record for the document's URI.
        return compileOne(document, documentService.retrieveNamespace(document.getUri()), visitor);
    }

    @Override
    public CodeUnit compile(Document document, String namespace) {
        // The caller picks the namespace, and toSourceFile turns null into an empty name. No
        // visitor runs.
        return compileOne(document, namespace, null);
    }

    @Override
    public List<CodeUnit> compile(List<SourceFile> sourceFiles) {
        // Raw source files always parse as named units, with no visitor, and hidden tokens are
        // ignored.
        return compile(sourceFiles, ParserEngine.Type.NAMED, null, ParserEngine.HiddenTokenBehavior.IGNORE);
    }

    @Override
    public List<CodeUnit> compile(List<Document> documents, ParserEngine.HiddenTokenBehavior hiddenTokenBehavior) {
        // Each document gets the namespace the document service holds for its URI, the same as the
        // single-document overload.
        List<SourceFile> sourceFiles = documents.stream()
            .map(doc -> toSourceFile(doc, documentService.retrieveNamespace(doc.getUri())))
            .collect(Collectors.toList());
        return compile(sourceFiles, ParserEngine.Type.NAMED, null, hiddenTokenBehavior);
    }

    /**
     * Builds a new compiler on each call and, unlike compile, is not synchronized. While startup
     * types are cached, the resolver sees them through the wrapping provider.
     */
    @Override
    public SymbolResolver getSymbolResolver() {
        // A compiler over no sources: its resolver finds the built-in types and asks the provider.
        return ApexCompiler.builder()
            .setInput(input(List.of(), null))
            .build()
            .getCompilerContext()
            .getSymbolResolver();
    }

    @Override
    public void cacheCodeUnitForIndexerStartup(CodeUnit codeUnit) {
        // A unit without a type adds nothing, and its tree is not walked either.
        TypeInfo type = codeUnit.getType();
        if (type == null) {
            return;
        }
        // Uses put, so compiling the same class again replaces its top-level entry.
        startupTypes.put(key(type.getApexName()), type);
        // Without a tree, only the top-level type is kept.
        if (codeUnit.getNode() == null) {
            return;
        }
        // The units are compiled short of EMIT, so the inner types are read from the tree.
        codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                // Returning true lets the walk descend into every node, so types nested at any
                // depth reach visitEnd.
                return true;
            }

            @Override
            public void visitEnd(UserClass node, NoopScope scope) {
                add(node.getDefiningType());
            }

            @Override
            public void visitEnd(UserInterface node, NoopScope scope) {
                add(node.getDefiningType());
            }

            @Override
            public void visitEnd(UserEnum node, NoopScope scope) {
                add(node.getDefiningType());
            }

            private void add(TypeInfo inner) {
                // putIfAbsent means an entry already stored under the same key, such as the
                // top-level type stored above, wins over a nested type.
                startupTypes.putIfAbsent(key(inner.getApexName()), inner);
            }
        }, NoopScope.get());
    }

    @Override
    public void clearIndexerStartupCache() {
        // Has the same effect as clearCache: both empty the one map, and input then passes the
        // provider through unwrapped.
        startupTypes.clear();
    }

    /**
     * Drops every type kept from earlier compiles; the next compiles read the index only.
     */
    @Override
    public void clearCache() {
        startupTypes.clear();
    }

    private CodeUnit compileOne(Document document, String namespace, AstVisitor<AdditionalPassScope> visitor) {
        // Anonymous Apex is recognised from the URI text alone.
        ParserEngine.Type parserType =
            SourceFiles.isAnonApex(document.getUri().toString()) ? ParserEngine.Type.ANONYMOUS : ParserEngine.Type.NAMED;
        // Exactly one source goes in, so the first unit is the one built from this document.
        return compile(List.of(toSourceFile(document, namespace)), parserType, visitor,
            ParserEngine.HiddenTokenBehavior.IGNORE).get(0);
    }

    /**
     * Synchronized on this singleton, so compiles from different threads run one after another.
     */
    private synchronized List<CodeUnit> compile(List<SourceFile> sourceFiles, ParserEngine.Type parserType,
                                                AstVisitor<AdditionalPassScope> visitor,
                                                ParserEngine.HiddenTokenBehavior hiddenTokenBehavior) {
        ApexCompiler compiler = ApexCompiler.builder()
            .setInput(input(sourceFiles, visitor))
            .setParserType(parserType)
            .setHiddenTokenBehavior(hiddenTokenBehavior)
            .setValidationSettings(ValidationSettings.getServerCompileSettings())
            .build();
        // The compiler appends units it attaches on demand; callers get the units of their sources.
        return List.copyOf(compiler.compile(STAGE).subList(0, sourceFiles.size()));
    }

    private CompilationInput input(List<SourceFile> sourceFiles, AstVisitor<AdditionalPassScope> visitor) {
        // With no startup types, the provider is used as is. Otherwise Map.copyOf takes an
        // immutable snapshot, so types cached or cleared during this compile don't change what it
        // resolves.
        SymbolProvider provider = startupTypes.isEmpty()
            ? symbolProvider.get()
            : new StartupSymbolProvider(symbolProvider.get(), Map.copyOf(startupTypes));
        return new CompilationInput(sourceFiles, provider, new TestAccessEvaluator(), new TestQueryValidators.Noop(),
            visitor, NoopCompilerProgressCallback.get());
    }

    private SourceFile toSourceFile(Document document, String namespace) {
        // Faux-class documents are marked both trusted and file-based; other documents are marked
        // neither.
        boolean faux = documentService.isFauxClass(document.getUri());
        return SourceFile.builder()
            .setBody(document.getSource())
            .setKnownName(document.getUri().toString())
            .setNamespace(Namespaces.create(Strings.nullToEmpty(namespace)))
            .setTrusted(faux)
            .setFileBased(faux)
            .build();
    }

    private static String key(String name) {
        // Makes lookups ignore case and treat '$' and '/' like '.'. For example, "Outer$Inner" and
        // "OUTER.Inner" both become "outer.inner".
        return name.toLowerCase(Locale.ROOT).replace('/', '.').replace('$', '.');
    }

    /**
     * Answers a name from the startup units' types first, then asks the server's provider.
     */
    private static final class StartupSymbolProvider implements SymbolProvider {
        private final SymbolProvider delegate;
        private final Map<String, TypeInfo> types;

        StartupSymbolProvider(SymbolProvider delegate, Map<String, TypeInfo> types) {
            this.delegate = delegate;
            this.types = types;
        }

        @Override
        public TypeInfo find(SymbolResolver symbols, TypeInfo referencingType, String fullName) {
            // Only find consults the startup snapshot, using the same key normalization; a miss
            // falls through to the delegate.
            TypeInfo type = types.get(key(fullName));
            return type != null ? type : delegate.find(symbols, referencingType, fullName);
        }

        @Override
        public TypeInfo getVfComponentType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name) {
            // This method and each one below pass the request to the delegate unchanged.
            return delegate.getVfComponentType(symbols, referencingType, namespace, name);
        }

        @Override
        public TypeInfo getFlowInterviewType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name) {
            return delegate.getFlowInterviewType(symbols, referencingType, namespace, name);
        }

        @Override
        public TypeInfo getSObjectType(TypeInfo referencingType, String name) {
            return delegate.getSObjectType(referencingType, name);
        }

        @Override
        public TypeInfo getAggregateResultType(TypeInfo referencingType) {
            return delegate.getAggregateResultType(referencingType);
        }

        @Override
        public String getPageReference(TypeInfo referencingType, String name) {
            return delegate.getPageReference(referencingType, name);
        }

        @Override
        public boolean hasLabelField(TypeInfo referencingType, Namespace namespace, String name) {
            return delegate.hasLabelField(referencingType, namespace, name);
        }

        @Override
        public String getQuickAction(TypeInfo referencingType, String entity, String name) {
            return delegate.getQuickAction(referencingType, entity, name);
        }

        @Override
        public boolean isDynamicTypeNamespace(String namespace) {
            return delegate.isDynamicTypeNamespace(namespace);
        }

        @Override
        public boolean isDynamicTypeNamespace(String namespace, String module) {
            return delegate.isDynamicTypeNamespace(namespace, module);
        }
    }
}
