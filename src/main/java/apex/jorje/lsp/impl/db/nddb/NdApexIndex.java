/*
 * Keeps a persistent, searchable index of Apex type definitions in an Eclipse Nd database, and
 * collects the symbol references found in compiled Apex code. The injected constructor resolves
 * the database file under the workspace root, copies the bundled system database there when no
 * file exists and the configuration asks for it, opens it, and pins the index root at the data
 * area offset. Lookups all go through static FieldSearchIndex instances laid out on this class's
 * StructDef, and each one is queried with the shared `nd` and `address` pair. insertCodeUnit first
 * stores the unit's top-level type, then walks its AST once, storing nested types and turning each
 * resolved usage site into a ReferenceInfo. The references are returned to the caller and are not
 * written to the index.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexReference;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.db.interfaces.IDb;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.completions.BuiltInTypes;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.ParentTableUtil;
import apex.jorje.lsp.impl.utils.ParentTableVisitor;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.utils.TypeUsageSiteProcessor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteUtil;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.NdNodeTypeRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.internal.core.nd.db.Database;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchIndex;
import org.eclipse.jdt.internal.core.nd.field.StructDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two construction paths exist: one wraps an existing Nd record, and one builds the whole database
 * from injected workspace services.
 */
public class NdApexIndex implements IApexIndex {

    /**
     * Name of the bundled system database resource.
     */
    public static final String SYSTEM_DB_FILENAME = "apex-system.db";
    /**
     * Both constructors take this from TelemetryFactory. getDBFile uses it to report failures to
     * create or extract the storage.
     */
    private final TelemetryHandler telemetryHandler;

    /**
     * Only the injected constructor sets this, through createOrOpenNdDb. getDb,
     * getOrCreateApexTypeId, clearCache and checkIfDbSetup all depend on it.
     */
    private NdDb ndDb;

    /**
     * insertTypeInfo uses this to build a converter that writes one type into a freshly created
     * resource file. The (Nd, long) constructor leaves it unset.
     */
    private ConverterFactory converterFactory;

    /**
     * Ranks the matches for a filename by their last scan time. Because findBest keeps the highest
     * rank, the most recently scanned entry for a location is the one returned.
     */
    private static final class BestResourceFile implements FieldSearchIndex.IResultRank {
        BestResourceFile() {}

        @Override
        public long getRank(Nd resourceFileNd, long resourceFileAddress) {
            // The value is the epoch milliseconds that insertTypeInfo recorded, so a later scan
            // always gives a larger rank.
            return NdApexResourceFile.TIME_LAST_SCANNED.get(resourceFileNd, resourceFileAddress);
        }
    }

    /** The name of the apex.db file used to store definitions of user and built-in Apex types. */
    public static final String INDEX_FILENAME = "apex.db";
    
    /**
     * Shared by all instances of this class.
     */
    private static final Object ndMutex = new Object();

    /**
     * Each index is keyed on one field of the stored records and is created in the static block
     * against this class's StructDef. Every query passes the root record through `nd` and
     * `address`.
     */
    public static final FieldSearchIndex<NdApexResourceFile> FILES;
    public static final FieldSearchIndex<NdApexMethod> METHODS;
    public static final FieldSearchIndex<NdApexTypeId> TYPES_BY_APEX_NAME;
    public static final FieldSearchIndex<NdApexTypeId> TYPES_BY_BYTECODE_NAME;
    public static final FieldSearchIndex<NdApexTypeId> NAMESPACES;
    public static final FieldSearchIndex<NdApexReference> REFERENCES_BY_TARGET_SYMBOL;
    /**
     * getTestMethods lists this index in full, without any search criteria.
     */
    public static final FieldSearchIndex<NdApexMethod> TEST_METHODS;

    /**
     * These two fields locate the root record that owns every search index. Both constructors set
     * them before any lookup can run.
     */
    private Nd nd;
    private long address;
    private static final int CURRENT_VERSION = Nd.version(42, 8);
    private static final int MAX_SUPPORTED_VERSION = Nd.version(42, 8);
    private static final int MIN_SUPPORTED_VERSION = Nd.version(42, 8);
    /**
     * The ranker holds no state, so a single instance serves every instance of this class.
     */
    private static final BestResourceFile bestResourceFile = new BestResourceFile();
    private static final Logger logger = LoggerFactory.getLogger(NdApexIndex.class);
    /**
     * Gives shorter Apex names a higher rank: 500 divided by the name length, truncated toward
     * zero. For example, "Account" (7 characters) scores 71 and "AccountHistory" (14) scores 35.
     * Long names can tie: lengths 101 and 125 both score 4, and any name longer than 500
     * characters scores 0.
     */
    private final FieldSearchIndex.IResultRank shortestNameMatch = (typeNd, typeAddress) ->
            (long) (500f / NdApexTypeId.APEX_NAME.get(typeNd, typeAddress).length());

    /**
     * isSObject uses this to decide how the converter should treat a unit, based on the unit's
     * known source name.
     */
    private SfdxProjects sfdxProjectUtil;
    
    /**
     * This provider is asked again on every getToolsStoragePath call, so the storage path follows
     * the current root path of the server setup.
     */
    private Provider<ServerSetup> rootPathProvider;

    private Nd globalNd;

    /**
     * checkIfSystemBuiltInTypesExist looks up this location as a marker that the system library
     * was loaded into the index.
     */
    public static final String APEX_SYSTEM_SAMPLE_JAR_PATH = "jar:///StandardApexLibrary/Database/SaveResult.cls";

    /**
     * Wraps a record that already exists at `address` in `nd`. The database handle, the converter
     * factory, the root path provider and the project utility stay unset, so only the lookups
     * built on `nd` and `address` can work on such an instance.
     */
    public NdApexIndex(Nd nd, long address) {
        this.nd = nd;
        this.address = address;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Guice injection point. The assignment order below matters, because createOrOpenNdDb reads
     * rootPathProvider and telemetryHandler through getDBFile.
     */
    @Inject
    public NdApexIndex(Provider<ServerSetup> rootPathProvider, ConverterFactory converterFactory,
                       SfdxProjects sfdxProjectUtil) {
        this.rootPathProvider = rootPathProvider;
        this.converterFactory = converterFactory;
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();

        // rootPathProvider and telemetryHandler must already be assigned, because getDBFile
        // resolves the database path through the one and reports its errors to the other. The
        // index root is then pinned at the database's data area offset.
        createOrOpenNdDb();
        this.nd = this.ndDb.getNd();
        this.address = Database.DATA_AREA_OFFSET;
    }

    private static NdNodeTypeRegistry<NdNode> createTypeRegistry() {
        NdNodeTypeRegistry<NdNode> registry = new NdNodeTypeRegistry<>();
        registry.register(1, NdApexField.type.getFactory());
        registry.register(2, NdApexMethod.type.getFactory());
        registry.register(3, NdApexMethodParameter.type.getFactory());
        registry.register(4, NdApexResourceFile.type.getFactory());
        registry.register(5, NdApexTreeNode.type.getFactory());
        registry.register(6, NdApexType.type.getFactory());
        registry.register(7, NdApexTypeId.type.getFactory());
        registry.register(8, NdSObjectField.type.getFactory());
        registry.register(9, NdApexReference.type.getFactory());
        registry.register(16, NdApexClassInterfaceJunction.type.getFactory());
        return registry;
    }
    
    /**
     * Resolves and, if needed, prepares the database file, then opens it. The Nd and root address
     * are taken from the opened database.
     */
    private void createOrOpenNdDb() {
        this.ndDb = new NdDb(getDBFile());
        this.nd = this.ndDb.getNd();
        this.address = this.ndDb.getAddress();
    }

    public Nd getNd() {
        return nd;
    }

    /**
     * Looks up a location with the default search criteria, unlike the case-insensitive prefix
     * lookups below. When several entries share the name, BestResourceFile picks the newest.
     */
    @Override
    public NdApexResourceFile getResourceFile(String location) {
        return FILES.findBest(nd, address, FieldSearchIndex.SearchCriteria.create(location), bestResourceFile);
    }

    /**
     * An empty database counts as not set up. A non-empty one must also pass the built-in type and
     * system file probes.
     */
    @Override
    public boolean checkIfDbSetup() {
        if (!getDb().isDbEmpty()) {
            return checkIfSystemBuiltInTypesExist();
        }
        return false;
    }

    @Override
    public boolean checkIfSystemBuiltInTypesExist(){
        // The read lock covers both probes, so they see one consistent state of the database.
        // try-with-resources releases the lock on every exit path.
        try (IReader ignored = getDb().acquireReadLock()) {
            // A case-insensitive prefix search on the first built-in type name. The shortest
            // matching name wins.
            IApexTypeId type = this.fuzzyFindTypeId(BuiltInTypes.BUILT_IN_TYPES.get(0));
            IApexResourceFile resourceFile = this.getResourceFile(APEX_SYSTEM_SAMPLE_JAR_PATH);
            return type != null && resourceFile != null;
        }
    }

    /**
     * Returns <root>/.sfdx/tools/<version>/apex.db, creating the parent folders first. When no
     * file exists and Configuration.INITIALIZE_WITH_SYSTEM_DB is set, it first extracts the
     * bundled system database there.
     */
    @Override
    public File getDBFile() {
        Path path = getApexDBPath();

        TelemetryData telemetryData = new TelemetryData("NdApexIndex");

        // A failure to create the folders is fatal: it is logged, sent to telemetry and rethrown
        // unchecked, which aborts the injected constructor.
        if (!Files.exists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException ioe) {
                String errorTitle = "Unable to create storage location";
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
                throw new RuntimeException(ioe);
            }
        }

        // Extraction runs only when the target is absent, so an existing index is never
        // overwritten.
        if (!Files.exists(path) && Configuration.INITIALIZE_WITH_SYSTEM_DB) {
            try {
                Files.copy(getClass().getResourceAsStream("/" + SYSTEM_DB_FILENAME), path);
            } catch (IOException ioe) {
                String errorTitle = "Failed to extract system apex db: " + ioe.getMessage();
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }
        }
        
		return path.toFile();
    }
    
    /**
     * Looks for an existing type by its Apex name alone, ignoring case. If one is found it is
     * returned as is, and the bytecodeName and namespace passed in are ignored. Only a new record
     * gets the namespace, stored as its global form; a null namespace leaves that field unset.
     */
    @Override
    public IApexTypeId getOrCreateApexTypeId(Namespace namespace, String apexName, String bytecodeName) {
        IApexTypeId existingTypeId = findExactTypeId(apexName);
        if (existingTypeId != null) {
            return existingTypeId;
        }

        NdApexTypeId result = this.ndDb.createApexTypeId(apexName, bytecodeName);
        if (namespace != null) {
            result.setApexNamespace(namespace.getGlobal());
        }

        return result;
    }

    /**
     * Searches case-insensitively by name prefix. The ranker scores a record 1 when its full Apex
     * name equals apexName ignoring case and -1 otherwise, so an exact match outranks longer names
     * that merely share the prefix. For example, "Acc" scores 1 against "acc" but -1 against
     * "Account".
     */
    @Override
    public IApexTypeId findExactTypeId(String apexName) {
        FieldSearchIndex.SearchCriteria searchCriteria = FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false).prefix(true);
        IApexTypeId existingTypeId = TYPES_BY_APEX_NAME.findBest(nd, address, searchCriteria,
                (nd1, address1) -> new NdApexTypeId(nd1, address1).getApexName().equalsIgnoreCase(apexName) ? 1L : -1L);

        return existingTypeId;
    }

    /**
     * Picks the shortest Apex name that starts with apexName, ignoring case. For "Acc", "Account"
     * (score 71) beats "AccountHistory" (score 35).
     */
    @Override
    public IApexTypeId fuzzyFindTypeId(String apexName) {
        FieldSearchIndex.SearchCriteria searchCriteria = FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false).prefix(true);
        return TYPES_BY_APEX_NAME.findBest(nd, address, searchCriteria, shortestNameMatch);
    }

	/**
	 * Returns every type whose Apex name starts with apexName, ignoring case, in the index's own
	 * order and with no ranking.
	 */
	@Override
	public List<IApexTypeId> fuzzyFindTypeIds(String apexName) {
		FieldSearchIndex.SearchCriteria searchCriteria = FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false).prefix(true);
		
		return TYPES_BY_APEX_NAME.findAll(nd, address, searchCriteria).stream()
				.map(NdApexTypeId.class::cast)
				.collect(Collectors.toList());
	}

    /**
     * Uses the same case-insensitive prefix matching, but on the namespace field. A short
     * namespace therefore also matches longer namespaces that begin with it.
     */
    @Override
    public List<IApexTypeId> findTypeIdsByNamespace(String namespace) {
        FieldSearchIndex.SearchCriteria searchCriteria = FieldSearchIndex.SearchCriteria.create(namespace).matchCase(false).prefix(true);

        return NAMESPACES.findAll(nd, address, searchCriteria).stream()
                .map(NdApexTypeId.class::cast)
                .collect(Collectors.toList());
    }

	@Override
	public List<IApexResourceFile> fuzzyFindResourceFiles(String file) {
	    FieldSearchIndex.SearchCriteria searchCriteria = FieldSearchIndex.SearchCriteria.create(file).matchCase(false).prefix(true);
	    
	    return FILES.findAll(nd, address, searchCriteria).stream()
	            .map(NdApexResourceFile.class::cast)
	            .collect(Collectors.toList());
	}

    @Override
    public List<String> getFilesWithErrors() {
        return FILES.asList(nd, address)
                .stream()
				.filter(f -> f.hasError() && f.getFilename().startsWith("file:///"))
                .map(f -> f.getFilename())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Matches the full filename ignoring case. Every candidate gets the same rank of 1, so when
     * records share a filename, the index's tie handling decides which one is returned.
     */
    @Override
    public IApexResourceFile findResourceFile(String file) {
        FieldSearchIndex.SearchCriteria searchCriteria = FieldSearchIndex.SearchCriteria.create(file).matchCase(false);
        return FILES.findBest(nd, address, searchCriteria, (nd1, address1) -> 1L);
    }

    /**
     * Unlike the type searches, prefix matching is off here, so only references whose target
     * symbol name equals symbolName, ignoring case, are returned.
     */
    @Override
    public List<IApexReference> findReferencesBySymbolName(String symbolName) {
        FieldSearchIndex.SearchCriteria searchCriteria = FieldSearchIndex.SearchCriteria.create(symbolName).matchCase(false).prefix(false);
        return REFERENCES_BY_TARGET_SYMBOL.findAll(nd, address, searchCriteria).stream()
                .map(NdApexReference.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    public List<NdApexMethod> getTestMethods() {
    	return TEST_METHODS.asList(nd, address);
    }

    @Override
    public IDb getDb() {
        return ndDb;
    }

    /**
     * Deletes all workspace file entries from the index
     */
    @Override
    public void clearCache() {
        // The write lock is held across the whole lookup-and-delete loop, and the finally block
        // releases it even if a delete throws.
        ndDb.acquireWriteLock();
        try {
            this.fuzzyFindResourceFiles("file:///").forEach(IApexResourceFile::delete);
        } finally {
            ndDb.releaseWriteLock();
        }
    }

    /**
     * Inserts the definitions from the given code unit into the index, replacing any existing or
     * conflicting definitions in the index.
     *
     * @return the references found in the code unit
     */
    @Override
    public synchronized List<ReferenceInfo> insertCodeUnit(CodeUnit codeUnit) {
        TypeInfo type = codeUnit.getType();

        List<ReferenceInfo> referenceInfos = new ArrayList<>();

        // For nested types, the CodeUnit's type and definingType may not be the same
        insertTypeInfo(codeUnit, type);

        // Walk the AST of the code unit once to collect all references in the file.

        codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
            // Returning true makes the walk go into every node kind that is not overridden, so
            // expressions nested at any depth reach their visitEnd handlers.
            @Override
            protected boolean defaultVisit() {
                return true;
            }

            @Override
            public boolean visit(UserClass node, NoopScope noop) {
                return true;
            }
            // visitEnd runs after the children, so nested types are stored bottom-up. The
            // top-level type is skipped because it was inserted before the traversal; each nested
            // type gets its own resource record.
            @Override
            public void visitEnd(UserClass node, NoopScope noop) {
                super.visitEnd(node, noop);

                if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                    insertTypeInfo(codeUnit, node.getDefiningType());
                }

                // Records the class's own definition, plus every type named in its extends and
                // implements clauses, as references.
                ParentTableUtil.walkUserClassParentTable(node, new AddReferenceParentTableVisitor(referenceInfos));
            }

            @Override
            public boolean visit(UserEnum node, NoopScope noop) {
                return true;
            }

            @Override
            public void visitEnd(UserEnum node, NoopScope noop) {
                super.visitEnd(node, noop);

                if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                    insertTypeInfo(codeUnit, node.getDefiningType());
                }

                // The defining type may be null here
                if ((node.getDefiningType() != null)) {
                    referenceInfos.add(new ReferenceInfo(node.getDefiningType(),
                            node.getLoc()));
                }

                // Each enum constant is recorded as a reference at its own declaration location.
                for (FieldInfo enumField : node.getDefiningType().fields().all()) {
                    referenceInfos.add(new ReferenceInfo(enumField, enumField.getLoc()));
                }
            }

            @Override
            public boolean visit(UserInterface node, NoopScope noop) {
                return true;
            }

            @Override
            public void visitEnd(UserInterface node, NoopScope noop) {
                super.visitEnd(node, noop);

                // For nested types, the CodeUnit's type and definingType may not be the same
                if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                    insertTypeInfo(codeUnit, node.getDefiningType());
                }

                ParentTableUtil.walkInterfaceParentTable(node, new AddReferenceParentTableVisitor(referenceInfos));
            }

            // There is no visit override for triggers, so defaultVisit governs whether their
            // bodies are walked.
            @Override
            public void visitEnd(UserTrigger node, NoopScope noop) {
                super.visitEnd(node, noop);

                // For nested types, the CodeUnit's type and definingType may not be the same
                if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                    insertTypeInfo(codeUnit, node.getDefiningType());
                }

                // Add references for the trigger definition and its target type
                if (node.getDefiningType() != null) {
                    referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));
                }

                if (node.getTargetType() != null) {
                    List<Identifier> names = node.getTargetName();

                    // The target type reference is placed at the last identifier of the trigger's
                    // target name, so a dotted name points at its final segment.
                    referenceInfos.add(new ReferenceInfo(node.getTargetType(), Iterables.getLast(names).getLoc()));
                }
            }

            @Override
            public void visitEnd(CastExpression castExpression, NoopScope noop) {
                super.visitEnd(castExpression, noop);

                // An unresolved cast type produces no reference at all.
                if (castExpression.getCastType() != null) {
                    TypeUsageSiteUtil.processTypeUsageSite(castExpression.getTypeRef(),
                            castExpression.getCastType(), new AddReferenceTypeUsage(referenceInfos));
                }
            }

            @Override
            public void visitEnd(InstanceOfExpression instanceExpression, NoopScope noop) {
                super.visitEnd(instanceExpression, noop);

                TypeUsageSiteUtil.processTypeUsageSite(instanceExpression.getTypeRef(),
                        instanceExpression.getInstanceOfType(), new AddReferenceTypeUsage(referenceInfos));
            }

            // The trailing names in the expression line up one-to-one with the resolved variables,
            // and the leading names are treated as a type usage. For example, names [Outer, Inner,
            // x] with one variable give [Outer, Inner] as the type prefix and [x] as the variable
            // part.
            @Override
            public void visitEnd(ReferenceExpression node, NoopScope noop) {
                super.visitEnd(node, noop);

                List<Identifier> names = node.getNames();

                List<Variable> variables = node.getVariables();
                // This requires no more variables than names, since a longer variable list would
                // make subList's end index negative.
                List<Identifier> nonVariableNames = names.subList(0, names.size() - variables.size());

                List<Identifier> variableNames = names.subList(nonVariableNames.size(), names.size());

                if (!nonVariableNames.isEmpty()) {
                    TypeUsageSiteUtil.processTypeUsageSite(nonVariableNames,
                            node.getType(), new AddReferenceTypeUsage(referenceInfos));
                }

                // The final names are either the method name (which should have been processed in
                // visitEnd(MethodCallExpression))or reference to an enum value, global or local
                // variable, or property.
                for (Identifier name : variableNames) {
                    // Each name is matched to the first variable with the same name, ignoring
                    // case. break stops duplicate references when two variables share a name, and
                    // a name with no matching variable is silently skipped.
                    for (Variable variable : variables) {
                        if (name.getValue().equalsIgnoreCase(variable.getName())) {
                            referenceInfos.add(new ReferenceInfo(variable, name.getLoc()));
                            break;
                        }
                    }
                }
            }

            // Calls whose target method is not resolved add nothing.
            @Override
            public void visitEnd(MethodCallExpression method, NoopScope noop) {
                super.visitEnd(method, noop);
                if (method.getMethod().isPresent()) {
                    Optional<MethodInfo> methodInfo = method.getMethod();
                    referenceInfos.add(new ReferenceInfo(methodInfo.get(), method.getLoc()));
                }
            }
            
            @Override
            public void visitEnd(NewListInitExpression listInit, NoopScope noop) {
                super.visitEnd(listInit, noop);

                TypeUsageSiteUtil.processTypeUsageSite(listInit.getTypeRef(), listInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
            }

            @Override
            public void visitEnd(NewMapInitExpression mapInit, NoopScope noop) {
                super.visitEnd(mapInit, noop);

                TypeUsageSiteUtil.processTypeUsageSite(mapInit.getTypeRef(), mapInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
            }

            @Override
            public void visitEnd(NewSetInitExpression setInit, NoopScope noop) {
                super.visitEnd(setInit, noop);

                TypeUsageSiteUtil.processTypeUsageSite(setInit.getTypeRef(), setInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
            }

            @Override
            public void visitEnd(NewListLiteralExpression listInit, NoopScope noop) {
                super.visitEnd(listInit, noop);

                TypeUsageSiteUtil.processTypeUsageSite(listInit.getTypeRef(), listInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
            }

            @Override
            public void visitEnd(NewSetLiteralExpression setInit, NoopScope noop) {
                super.visitEnd(setInit, noop);

                TypeUsageSiteUtil.processTypeUsageSite(setInit.getTypeRef(), setInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
            }

            @Override
            public void visitEnd(NewMapLiteralExpression mapInit, NoopScope noop) {
                super.visitEnd(mapInit, noop);

                TypeUsageSiteUtil.processTypeUsageSite(mapInit.getTypeRef(), mapInit.getTypeInfo(), new AddReferenceTypeUsage(referenceInfos));
            }

            // Only resolved constructors are recorded. For `new Outer.Inner()`, the constructor
            // reference is placed at "Inner", and the leading [Outer] is processed as a usage of
            // the enclosing type of the constructor's defining type.
            @Override
            public void visitEnd(NewObjectExpression method, NoopScope noop) {
                super.visitEnd(method, noop);
                if (method.getConstructor().isPresent()) {
                    List<Identifier> newObjectNames = method.getTypeRef().getNames();
                    Optional<MethodInfo> constructorInfo = method.getConstructor();
                    referenceInfos.add(new ReferenceInfo(constructorInfo.get(),
                    		Iterables.getLast(newObjectNames).getLoc()));
                    TypeUsageSiteUtil.processTypeUsageSite(newObjectNames.subList(0, newObjectNames.size() - 1),
                            constructorInfo.get().getDefiningType().getEnclosingType(), new AddReferenceTypeUsage(referenceInfos));
                }
            }

            // Only fields and properties are recorded. Local variables and parameters read through
            // a VariableExpression add no reference.
            @Override
            public void visitEnd(VariableExpression node, NoopScope noop) {
                super.visitEnd(node, noop);
                Variable variable = node.getVariable();
                if (variable != null && (variable.getMemberType() == Member.Type.FIELD || variable.getMemberType() == Member.Type.PROPERTY)) {
                    referenceInfos.add(new ReferenceInfo(node.getVariable(), node.getLoc()));
                }
            }

            // Records the declared type of a field, using the type reference as written and the
            // type it resolved to.
            @Override
            public void visitEnd(FieldDeclaration field, NoopScope noop) {
                super.visitEnd(field, noop);

                TypeUsageSiteUtil.processTypeUsageSite(field.getTypeNameUsed(), field.getTypeInfoUsed(), new AddReferenceTypeUsage(referenceInfos));
            }

            // Records the declared type of a local variable declaration.
            @Override
            public void visitEnd(VariableDeclaration variable, NoopScope noop) {
                super.visitEnd(variable, noop);

                TypeUsageSiteUtil.processTypeUsageSite(variable.getTypeNameUsed(), variable.getTypeInfoUsed(), new AddReferenceTypeUsage(referenceInfos));
            }

            // The resolved type is taken from the catch variable itself, because the statement
            // exposes only the written type reference.
            @Override
            public void visitEnd(CatchBlockStatement catchStatement, NoopScope noop) {
                super.visitEnd(catchStatement, noop);

                TypeUsageSiteUtil.processTypeUsageSite(catchStatement.getTypeRef(), catchStatement.getVariable().getType(), new AddReferenceTypeUsage(
                        referenceInfos));
            }

            // Properties without field info are skipped.
            @Override
            public void visitEnd(Property property, NoopScope noop) {
                super.visitEnd(property, noop);

                if (property.getFieldInfo() != null) {
                    referenceInfos.add(new ReferenceInfo(property.getFieldInfo(), property.getLoc()));
                }
            }

            // Compiler-generated methods return early, before anything is recorded. A user-defined
            // method yields a reference to itself, a type usage for each parameter, and one for
            // its return type.
            @Override
            public void visitEnd(Method method, NoopScope noop) {
                super.visitEnd(method, noop);
                if (!method.getMethodInfo().getGenerated().isUserDefined()) {
                    return;
                }

                if (method.getMethodInfo() != null) {
                    referenceInfos.add(new ReferenceInfo(method.getMethodInfo(), method.getLoc()));
                }

                MethodInfo methodInfo = method.getMethodInfo();

                // get all type usages for method parameters and return value
                for (Parameter param : methodInfo.getParameters()) {
                    TypeUsageSiteUtil.processTypeUsageSite(param.getTypeRef(), param.getType(), new AddReferenceTypeUsage(referenceInfos));
                }

                TypeRef returnTypeRef = method.getReturnTypeRef();

                // A return type reference with no names produces no type usage.
                if (!returnTypeRef.getNames().isEmpty()) {
                    TypeUsageSiteUtil.processTypeUsageSite(returnTypeRef, methodInfo.getReturnType(), new AddReferenceTypeUsage(referenceInfos));
                }
            }
            
            // A super call is recorded like an ordinary call, and only when its target method is
            // resolved.
            @Override
            public void visitEnd(SuperMethodCallExpression method, NoopScope noop) {
                super.visitEnd(method, noop);
                if (method.getMethod().isPresent()) {
                    Optional<MethodInfo> methodInfo = method.getMethod();
                    referenceInfos.add(new ReferenceInfo(methodInfo.get(), method.getLoc()));
                }
            }
            
            // A this(...) call is recorded only when its target is resolved.
            @Override
            public void visitEnd(ThisMethodCallExpression method, NoopScope noop) {
                super.visitEnd(method, noop);
                if (method.getMethod().isPresent()) {
                    Optional<MethodInfo> methodInfo = method.getMethod();
                    referenceInfos.add(new ReferenceInfo(methodInfo.get(), method.getLoc()));
                }
            }

           /**
             * Records the field referenced by a when-case identifier
             */ 
            @Override
            public void visitEnd(WhenCases.IdentifierCase node, NoopScope noop) {
            	// Cases whose identifier did not resolve to a field are skipped.
            	super.visitEnd(node, noop);
            	if (node.getFieldInfo() != null) {
                    referenceInfos.add(new ReferenceInfo(node.getFieldInfo(), node.getLoc()));
                }
            }
            
            /**
             * Visits TypeWhenBlocks for Apex classes references
             */
            @Override
            public void visitEnd(TypeWhenBlock node, NoopScope noop) {
            	super.visitEnd(node, noop);
            	TypeUsageSiteUtil.processTypeUsageSite(node.getTypeRef(), node.getType(), new AddReferenceTypeUsage(referenceInfos));
            }
            
            
        }, NoopScope.get());

        // The collected references go back to the caller and are not written to
        // REFERENCES_BY_TARGET_SYMBOL here.
        return referenceInfos;
    }

    /**
     * Every call creates a new resource record, even when the same source file was inserted
     * before. The filename and error flag come from the whole code unit, so nested types in a file
     * with errors are all flagged. The Nd write lock covers both record creation and the
     * conversion, and is released in the finally block.
     */
    @Override
    public IApexResourceFile insertTypeInfo(CodeUnit codeUnit, TypeInfo type) {
        this.nd.acquireWriteLock(new NullProgressMonitor());
        try {
            IApexResourceFile resourceFile = this.getDb().createApexResourceFile();
            resourceFile.setFilename(codeUnit.getSourceFile().getKnownName());
            resourceFile.setTimeLastScanned(System.currentTimeMillis());
            resourceFile.setError(!codeUnit.getErrors().isEmpty());
            resourceFile.setFileBased(codeUnit.getSourceFile().isFileBased());

            TypeInfoConverter converter = this.converterFactory.createTypeInfoConverter(resourceFile);
            converter.addType(type, isSObject(codeUnit));
            return resourceFile;
        } finally {
            this.nd.releaseWriteLock();
        }
    }

	@Override
	public Path getToolsStoragePath() {
		// The storage path is <root>/.sfdx/tools.
		String rootPath = rootPathProvider.get().getRootPath();
        return Paths.get(rootPath, ".sfdx", "tools");
	}
    
	@Override
    public Path getApexDBPath() {
        // Putting the configured version in the path keeps one database per server version. For
        // example, root /ws and version X resolve to /ws/.sfdx/tools/X/apex.db.
        return Paths.get(getToolsStoragePath().toString(), Configuration.VERSION.toString(), INDEX_FILENAME);
    }

    /**
     * The decision depends only on the source file's known name.
     */
    private boolean isSObject(CodeUnit codeUnit) {
        String unitPathString = codeUnit.getSourceFile().getKnownName();
        return this.sfdxProjectUtil.isSObject(unitPathString);
    }

    /**
     * Describes the record layout of the root index object. The static block below fills it in.
     */
    private static final StructDef<NdApexIndex> type;

    static {
        type = StructDef.create(NdApexIndex.class);
        // Every index must be created before type.done() finalizes the layout, so new indexes
        // belong above that call.
        FILES = FieldSearchIndex.create(type, NdApexResourceFile.FILENAME);
        METHODS = FieldSearchIndex.create(type, NdApexMethod.METHOD_NAME);
        TYPES_BY_APEX_NAME = FieldSearchIndex.create(type, NdApexTypeId.APEX_NAME);
        TYPES_BY_BYTECODE_NAME = FieldSearchIndex.create(type, NdApexTypeId.BYTECODE_NAME);
        NAMESPACES = FieldSearchIndex.create(type, NdApexTypeId.APEX_NAMESPACE);
        REFERENCES_BY_TARGET_SYMBOL = FieldSearchIndex.create(type, NdApexReference.SYMBOL_NAME);
        TEST_METHODS = FieldSearchIndex.create(type, NdApexMethod.TEST_METHOD);
        type.done();
        // This check runs only when JVM assertions are enabled.
        assert type.getFactory().getRecordSize() <= 4096;
    }

    /**
     * Feeds parent table callbacks into the shared reference list. The Compilation node records
     * the type being defined at its location, and each type reference is expanded into usage
     * sites.
     */
    private class AddReferenceParentTableVisitor implements ParentTableVisitor {
        private final List<ReferenceInfo> referenceInfos;

        AddReferenceParentTableVisitor(List<ReferenceInfo> referenceInfos) {
            this.referenceInfos = referenceInfos;
        }

        @Override
        public boolean visit(Compilation node) {
            // A compilation with no defining type adds nothing, but the walk still goes on.
            if (node.getDefiningType() != null) {
                referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));
            }
            return true;
        }

        @Override
        public boolean visit(TypeRef typeRef, TypeInfo typeInfo) {
            TypeUsageSiteUtil.processTypeUsageSite(typeRef, typeInfo, new AddReferenceTypeUsage(
                    referenceInfos));
            return true;
        }
    }

    /**
     * Turns each type usage site into a reference to the resolved type at that site's location.
     * The site's name text is not used.
     */
    private class AddReferenceTypeUsage implements TypeUsageSiteProcessor {
        private final List<ReferenceInfo> referenceInfos;

        AddReferenceTypeUsage(List<ReferenceInfo> referenceInfos) {
            this.referenceInfos = referenceInfos;
        }

        @Override
        public void processSite(String refName, TypeInfo apexType, Location location) {
            referenceInfos.add(new ReferenceInfo(apexType, location));
        }
    }
}
