/*
 * Runs the Language Server Protocol lifecycle for Apex: initialize turns the client's
 * initialization options into a map, copies two boolean flags into a ServerSetup, starts the
 * injected ServiceManager and advertises the supported features. The ServerSetup is built in the
 * constructor, filled by initialize and connect, and handed to other components through get(),
 * because the class is also a Provider of it. Shutdown stops the services with a bounded wait, and
 * exit ends the JVM. Debugger and test requests are routed through JSON-RPC delegates.
 */
package apex.jorje.lsp.impl.services;

import static java.util.concurrent.CompletableFuture.completedFuture;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.client.ExtendedLanguageClientAware;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ServiceManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice creates one instance per injector, so every caller of get() sees the same ServerSetup that
 * initialize and connect fill in.
 */
@Singleton
public class ApexLanguageServer implements LanguageServer, Provider<ServerSetup>, ExtendedLanguageClientAware {
    private final static Logger logger = LoggerFactory.getLogger(ApexLanguageServer.class);
    private final TextDocumentService textDocumentService;
    private final WorkspaceService workspaceService;
    private final DebuggerService debuggerService;
    private final TestService testService;
    public final Provider<ServiceManager> serviceManagerProvider;
    private final ServerSetup serverSetup;
    private Map initOptions;
    private final ApexIndexer apexIndexer;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public ApexLanguageServer(
            TextDocumentService textDocumentService,
            WorkspaceService workspaceService,
            DebuggerService debuggerService,
            TestService testService,
            Provider<ServiceManager> serviceManagerProvider,
            ApexIndexer apexIndexer) {
        this.textDocumentService = textDocumentService;
        this.workspaceService = workspaceService;
        this.debuggerService = debuggerService;
        this.testService = testService;
        this.serviceManagerProvider = serviceManagerProvider;
        // Built here rather than injected, so this server owns it and get() is the only way other
        // code reaches it.
        this.serverSetup = new ServerSetup();
        this.initOptions = null;
        this.apexIndexer = apexIndexer;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        TelemetryData telemetryData = new TelemetryData("ApexLanguageServer");
        InitializeResult result = new InitializeResult();
        try {
            this.initOptions = initOptionsToMap(params.getInitializationOptions());
            serverSetup.setRootPath(params.getRootPath());
            serverSetup.setEnableEmbeddedSoqlCompletion(shouldEnableEmbeddedSoqlCompletion());
            serverSetup.setEnableSynchronizedInitJobs(shouldEnableSynchronizedInitJobs());

            ServiceManager serviceManager = serviceManagerProvider.get();
            serviceManager.startAsync();
            // With synchronized init jobs, awaitHealthy blocks until every service is running and
            // throws if one fails, which the catch below handles. Otherwise services start in the
            // background and the result returns at once.
            if (serverSetup.isEnableSynchronizedInitJobs()) {
                serviceManager.awaitHealthy();
            }

            ServerCapabilities capabilities = new ServerCapabilities();
            // Full sync makes the client send the whole document text on every change, not
            // incremental edits.
            capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
            capabilities.setDocumentSymbolProvider(true);
            // Completion is triggered by typing "." and, with resolve set to false, no
            // completionItem/resolve round-trip is offered.
            capabilities.setCompletionProvider(new CompletionOptions(false, Collections.singletonList(".")));
            capabilities.setDefinitionProvider(true);
            capabilities.setReferencesProvider(true);
            capabilities.setCodeActionProvider(new CodeActionOptions(ImmutableList.of(CodeActionKind.QuickFix, CodeActionKind.RefactorExtract)));
            // Code lenses are advertised without a resolve step.
            capabilities.setCodeLensProvider(new CodeLensOptions(false));
            capabilities.setRenameProvider(true);
            capabilities.setHoverProvider(true);
            result.setCapabilities(capabilities);
        } catch (Exception e) {
            String errorTitle = "Error trying to initialize the language server";
            logger.error(errorTitle, e);
            telemetryData.addError(errorTitle, e);
            telemetryHandler.send(telemetryData);

            // Instead of throwing, the failure is returned as an exceptionally completed future
            // wrapping an Error, so the client gets a failed initialize response after logging and
            // telemetry have run.
            CompletableFuture<InitializeResult> future = new CompletableFuture<>();
            Error initError = new Error("Server shutdown due to initialization failure", e);
            future.completeExceptionally(initError);
            return future;
        }

        return completedFuture(result);
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        TelemetryData telemetryData = new TelemetryData("ApexLanguageServer");
        logger.info("Shutting down...");

        try {
            ServiceManager serviceManager = serviceManagerProvider.get();
            serviceManager.stopAsync();
            // Waits at most five seconds. On timeout the error is logged and sent to telemetry,
            // and shutdown still completes normally; other exceptions are not caught here.
            serviceManager.awaitStopped(5, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            String errorTitle = "Failed to stop some services within time limit, proceeding to shutdown anyway";
            logger.error(errorTitle, te);
            telemetryData.addError(errorTitle, te);
            telemetryHandler.send(telemetryData);
        }

        return completedFuture(new Object());
    }

    @Override
    public void exit() {
        logger.info("Exiting...");
        // Ends the process with status 0 whether or not shutdown ran first.
        System.exit(0);
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }

    @Override
    public void connect(ExtendedLanguageClient languageClient) {
        // Stores the client in the shared ServerSetup so components that obtain it through get()
        // can send messages back.
        serverSetup.setLanguageClient(languageClient);
    }

    /**
     * JsonDelegate makes lsp4j expose the returned service's JSON-RPC methods as part of this
     * server's endpoint; the same applies to the test service below.
     */
    @JsonDelegate
    public DebuggerService getDebuggerService() {
        return debuggerService;
    }

    @JsonDelegate
    public TestService getTestService() {
        return testService;
    }

    @Override
    public ServerSetup get() {
        return serverSetup;
    }

    private boolean shouldEnableEmbeddedSoqlCompletion() {
        return getBooleanInitOptions("enableEmbeddedSoqlCompletion");
    }

    private boolean shouldEnableSynchronizedInitJobs() {
        return getBooleanInitOptions("enableSynchronizedInitJobs");
    }

    private boolean getBooleanInitOptions(String key) {
        Object value = initOptions.get(key);
        // Only an actual Boolean true enables a flag. A missing key, a JSON null, or the string
        // "true" all yield false.
        boolean initSetting = value != null && value instanceof Boolean && (Boolean) value;
        return initSetting;
    }

    /**
     * Anything that is not a JsonElement, including null, yields an empty map. Gson's Map result
     * is also replaced by an empty map when it is null, so callers never get null.
     */
    protected Map<?, ?> initOptionsToMap(Object object) {
        Map initOptions = null;
        if (object instanceof JsonElement) {
            initOptions = new Gson().fromJson((JsonElement) object, Map.class);
        }
        initOptions = initOptions == null ? Collections.emptyMap() : initOptions;

        // Logs the options as key=value pairs joined by commas, with null values printed as
        // "null". For example, {a=true, b=null} logs as "a=true,b=null".
        logger.info("client initializationOptions: " + Joiner.on(",").withKeyValueSeparator("=").useForNull("null").join(initOptions));
        return initOptions;
    }

    @Override
    public void setTrace(SetTraceParams params) {
        // Only these three trace levels are accepted; anything else throws
        // UnsupportedOperationException. A valid value changes nothing here.
        Set<String> validTraceValues = Set.of("verbose", "messages", "off");
        if (!validTraceValues.contains(params.getValue())) {
            throw new UnsupportedOperationException();
        }
    }
}
