/*
 * Collects the line and exception breakpoint targets for every Apex file in the workspace's
 * project folders, for a debugger client. Both queries walk the same project map: each URI is
 * retrieved, compiled under its map key, and walked by a visitor that records the breakpoint data.
 * Exception breakpoints add the built-in exceptions found in the shared type index, read under its
 * read lock. Each query runs synchronously on the calling thread and returns an already completed
 * future. Any failure is logged and sent as telemetry, and the future then holds null.
 */
package apex.jorje.lsp.impl.debug;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.debug.ExceptionBreakpointInfo;
import apex.jorje.lsp.api.debug.LineBreakpointInfo;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.CompletionItemTransformer;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.visitors.ExceptionBreakpointVisitor;
import apex.jorje.lsp.impl.visitors.LineBreakpointVisitor;
import apex.jorje.semantic.compiler.CodeUnit;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.CompletionItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApexDebuggerService implements DebuggerService {

    private static final Logger logger = LoggerFactory.getLogger(ApexDebuggerService.class);
    /**
     * Serves both as the fuzzy search text for built-in types and as the prefix of their display
     * labels.
     */
    private static final String SYSTEM_DOT = "System.";
    /**
     * Prepended to a built-in exception's simple name to form its typeref.
     */
    private static final String EXCEPTION_TYPEREF_PREFIX = "com/salesforce/api/exception/";
    /**
     * Only index matches whose label ends with this are kept as exception breakpoints.
     */
    private static final String EXCEPTION_NAME_SUFFIX = "Exception";

    private final ApexDocumentService apexDocumentService;
    private final ApexCompilerService compilerService;
    private final SfdxProjects sfdxProjectUtil;
    private final Provider<IApexIndex> apexIndexProvider;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public ApexDebuggerService(ApexDocumentService apexDocumentService,
                               ApexCompilerService compilerService,
                               SfdxProjects sfdxProjectUtil,
                               Provider<IApexIndex> apexIndexProvider) {
        this.apexDocumentService = apexDocumentService;
        this.compilerService = compilerService;
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.apexIndexProvider = apexIndexProvider;
        // The telemetry handler comes from the factory rather than from the injector.
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public CompletableFuture<List<LineBreakpointInfo>> lineBreakpoints() {

        // Gathers every file's entries; it is discarded if any later file throws.
        List<LineBreakpointInfo> result = Lists.newArrayList();
        TelemetryData telemetryData = new TelemetryData(ApexDebuggerService.class.getSimpleName());
        try {
            // Each key is passed to the compiler together with every URI in its set.
            Map<String, Set<URI>> apexUris = sfdxProjectUtil.getSfdxFiles();

            for (Map.Entry<String, Set<URI>> entry : apexUris.entrySet()) {
                for (URI apexUri : entry.getValue()) {
                    // A URI with no retrievable document is skipped without error.
                    Optional<Document> optDoc = apexDocumentService.retrieve(apexUri);
                    optDoc.ifPresent(doc -> {
                        LineBreakpointVisitor visitor = new LineBreakpointVisitor();
                        CodeUnit codeUnit = compilerService.compile(doc, entry.getKey());
                        // The visitor only fills its mapping while the compiled unit walks it, so
                        // the mapping must be read after this call.
                        codeUnit.additionalValidate(visitor);

                        Map<String, TreeSet<Integer>> lineNumberMapping = visitor.getLineNumberMapping();

                        for (String typeref : lineNumberMapping.keySet()) {
                            // Each typeref becomes its own entry, so one file can yield several
                            // entries with the same URI.
                            result.add(new LineBreakpointInfo(apexUri, typeref, lineNumberMapping.get(typeref)));
                        }
                    });
                }

            }
        } catch (Exception e) {
            final String errorTitle = "Error trying to get line breakpoint info";
            logger.error(errorTitle, e);
            telemetryData.addError(errorTitle, e);
            telemetryHandler.send(telemetryData);
            // Callers get null rather than an empty or partial list when anything fails.
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletableFuture<List<ExceptionBreakpointInfo>> exceptionBreakpoints() {

        List<ExceptionBreakpointInfo> result = Lists.newArrayList();
        TelemetryData telemetryData = new TelemetryData(ApexDebuggerService.class.getSimpleName());
        try {
            Map<String, Set<URI>> apexUris = sfdxProjectUtil.getSfdxFiles();

            for (Map.Entry<String, Set<URI>> entry : apexUris.entrySet()) {
                for (URI apexUri : entry.getValue()) {
                    Optional<Document> optDoc = apexDocumentService.retrieve(apexUri);
                    optDoc.ifPresent(doc -> {
                        ExceptionBreakpointVisitor visitor = new ExceptionBreakpointVisitor();
                        CodeUnit codeUnit = compilerService.compile(doc, entry.getKey());
                        codeUnit.additionalValidate(visitor);

                        // Maps each user-defined exception's typeref to the label shown for it.
                        Map<String, String> userDefinedExceptions = visitor.getUserDefinedExceptions();
                        for (String typeref : userDefinedExceptions.keySet()) {
                            result.add(new ExceptionBreakpointInfo(apexUri, typeref, userDefinedExceptions.get(typeref)));
                        }
                    });
                }
            }

            IApexIndex apexIndex = apexIndexProvider.get();
            // The try-with-resources releases the index read lock even when the lookup throws.
            try (
                    IReader ignored = apexIndex.getDb().acquireReadLock()
            ) {
                //Get all System exceptions
                List<IApexTypeId> typeIds = apexIndex.fuzzyFindTypeIds(SYSTEM_DOT);
                // Type ids are turned into completion items here only so their labels can be read.
                List<CompletionItem> completionItems = CompletionItemTransformer.transform("", typeIds);

                for (CompletionItem completionItem : completionItems) {
                    // For a label "DmlException", the entry gets typeref EXCEPTION_TYPEREF_PREFIX
                    // + "DmlException", label "System.DmlException", and no URI.
                    if (completionItem.getLabel().endsWith(EXCEPTION_NAME_SUFFIX)) {
                        result.add(new ExceptionBreakpointInfo(null,
                                EXCEPTION_TYPEREF_PREFIX + completionItem.getLabel(),
                                SYSTEM_DOT + completionItem.getLabel())
                        );
                    }
                }
            }

        } catch (Exception e) {
            final String errorTitle = "Error trying to get exception breakpoint info";
            logger.error(errorTitle, e);
            telemetryData.addError(errorTitle, e);
            telemetryHandler.send(telemetryData);
            // Any failure in the file pass or the index lookup, including one while taking the
            // lock, drops every result and yields null.
            return CompletableFuture.completedFuture(null);
        }

        //sort them appropriately based on 'label'
        result.sort(Comparator.comparing(ExceptionBreakpointInfo::getLabel));
        return CompletableFuture.completedFuture(result);
    }
}
