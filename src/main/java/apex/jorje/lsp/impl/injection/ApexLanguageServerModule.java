/*
 * Guice module that maps each language-server interface to its implementation. Most features
 * follow one pattern: the interface is bound to a single class named as an aggregator or
 * dispatcher. A Multibinder set of the same interface collects the contributing implementations,
 * which Guice supplies as a Set wherever one is injected. Shared state such as the index, compiler
 * service, executor, symbol provider, dependency tracker and telemetry handler is scoped as
 * singletons. The other bindings are unscoped and yield a new instance per injection unless the
 * class declares its own scope.
 */
package apex.jorje.lsp.impl.injection;

import apex.jorje.lsp.ApexLanguageServerLauncher;
import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.codeActions.QuickFixProvider;
import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.connection.ConnectionStreamProvider;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.definition.DefinitionStrategy;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.error.ErrorHandler;
import apex.jorje.lsp.api.hover.HoverProvider;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.search.MemberDefinitionLocator;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.api.utils.SymbolPrinter;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.codeActions.ApexCodeActionsProvider;
import apex.jorje.lsp.impl.codeActions.CodeActionsProviderAggregator;
import apex.jorje.lsp.impl.codeActions.quickFix.DeclareMissingMethodProvider;
import apex.jorje.lsp.impl.codeLens.AnonymousApexCodeLensesProvider;
import apex.jorje.lsp.impl.codeLens.ApexTestRunCodeLensesProvider;
import apex.jorje.lsp.impl.codeLens.CodeLensesProviderAggregator;
import apex.jorje.lsp.impl.completions.ApexCompletionStrategyAggregator;
import apex.jorje.lsp.impl.completions.CompletionActivationFactory;
import apex.jorje.lsp.impl.completions.FieldNamesCompletionStrategy;
import apex.jorje.lsp.impl.completions.LocalVariableNamesCompletionStrategy;
import apex.jorje.lsp.impl.completions.MembersCompletionStrategy;
import apex.jorje.lsp.impl.completions.MethodNamesCompletionStrategy;
import apex.jorje.lsp.impl.completions.SObjectFieldNamesCompletionStrategy;
import apex.jorje.lsp.impl.completions.SystemNamespaceCompletionStrategy;
import apex.jorje.lsp.impl.completions.TypesCompletionStrategy;
import apex.jorje.lsp.impl.completions.soql.EmbeddedSoqlCompletionStrategy;
import apex.jorje.lsp.impl.completions.triggers.TriggerContextVariablesCompletionStrategy;
import apex.jorje.lsp.impl.completions.triggers.TriggerKeywordCompletionStrategy;
import apex.jorje.lsp.impl.concurrency.ExecutorServiceProvider;
import apex.jorje.lsp.impl.connection.StandardIoProvider;
import apex.jorje.lsp.impl.debug.ApexDebuggerService;
import apex.jorje.lsp.impl.definition.ApexDefinitionStrategyAggregator;
import apex.jorje.lsp.impl.definition.StandardSymbolsDefinitionStrategy;
import apex.jorje.lsp.impl.diagnostics.DiagnosticsReporter;
import apex.jorje.lsp.impl.document.DocumentLifecycleDispatcher;
import apex.jorje.lsp.impl.error.StandardErrorHandler;
import apex.jorje.lsp.impl.hover.StandardHoverProvider;
import apex.jorje.lsp.impl.index.ApexIndexProvider;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.references.ApexReferenceStrategyAggregator;
import apex.jorje.lsp.impl.references.DBBackedReferenceProvider;
import apex.jorje.lsp.impl.references.TrackedUsageReferenceStrategy;
import apex.jorje.lsp.impl.rename.StandardRenameProvider;
import apex.jorje.lsp.impl.search.StandardMemberDefinitionLocator;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.services.ApexPreludeManagedService;
import apex.jorje.lsp.impl.services.DeadlockDetectionService;
import apex.jorje.lsp.impl.services.ServiceManagerProvider;
import apex.jorje.lsp.impl.services.StandardCompilerService;
import apex.jorje.lsp.impl.services.StandardDocumentationService;
import apex.jorje.lsp.impl.services.StandardTextDocumentService;
import apex.jorje.lsp.impl.services.StandardWorkspaceService;
import apex.jorje.lsp.impl.symbols.ApexSymbolProvider;
import apex.jorje.lsp.impl.telemetry.StandardTelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.tests.StandardTestService;
import apex.jorje.lsp.impl.typings.TypeDefinitionLifecycleHandler;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.utils.StandardSymbolPrinter;
import apex.jorje.lsp.impl.utils.Symbols;
import apex.jorje.lsp.impl.visitors.StandardDocumentSymbolVisitor;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.lsp.impl.workspace.StandardDependentCompilationTracker;
import apex.jorje.lsp.impl.workspace.WorkspaceChangeListenerDispatcher;
import apex.jorje.semantic.ast.visitor.AstVisitor;

import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import java.util.concurrent.ExecutorService;

import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

public class ApexLanguageServerModule extends AbstractModule {

    @Override
    protected void configure() {

        // Guice generates the CompletionActivationFactory implementation, whose methods create
        // objects that mix injected dependencies with caller-supplied assisted arguments.
        install(new FactoryModuleBuilder().build(CompletionActivationFactory.class));

        // The single binding and the set below are separate keys: injecting CompletionStrategy
        // gives the aggregator, while injecting Set<CompletionStrategy> gives the ten strategies
        // listed, and the aggregator is not in its own set.
        bind(CompletionStrategy.class).to(ApexCompletionStrategyAggregator.class);
        Multibinder<CompletionStrategy> completionStrategyBinder = Multibinder.newSetBinder(binder(), CompletionStrategy.class);
        completionStrategyBinder.addBinding().to(LocalVariableNamesCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(FieldNamesCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(MethodNamesCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(MembersCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(TypesCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(SystemNamespaceCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(TriggerKeywordCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(TriggerContextVariablesCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(EmbeddedSoqlCompletionStrategy.class);
        completionStrategyBinder.addBinding().to(SObjectFieldNamesCompletionStrategy.class);

        // Same pattern as completion, with only the standard-symbols strategy in the definition
        // set.
        bind(DefinitionStrategy.class).to(ApexDefinitionStrategyAggregator.class);
        bind(MemberDefinitionLocator.class).to(StandardMemberDefinitionLocator.class);
        Multibinder<DefinitionStrategy> definitionStrategyBinder = Multibinder.newSetBinder(binder(), DefinitionStrategy.class);
        definitionStrategyBinder.addBinding().to(StandardSymbolsDefinitionStrategy.class);

        bind(DocumentationService.class).to(StandardDocumentationService.class);

        // Injecting Set<ReferenceStrategy> yields only the tracked-usage strategy.
        bind(ReferenceStrategy.class).to(ApexReferenceStrategyAggregator.class);
        Multibinder<ReferenceStrategy> referenceStrategyBinder = Multibinder.newSetBinder(binder(), ReferenceStrategy.class);
        referenceStrategyBinder.addBinding().to(TrackedUsageReferenceStrategy.class);

        bind(ReferenceLocationProvider.class).to(DBBackedReferenceProvider.class);
        bind(RenameProvider.class).to(StandardRenameProvider.class);

        bind(HoverProvider.class).to(StandardHoverProvider.class);

        // The provider runs once per injector, so all code that injects ExecutorService shares the
        // same executor.
        bind(ExecutorService.class).toProvider(ExecutorServiceProvider.class).in(Singleton.class);
        bind(ConnectionStreamProvider.class).to(StandardIoProvider.class);

        // Document lifecycle events have three handlers: indexing, diagnostics and type
        // definitions. ApexIndexer is unscoped here and also appears in the workspace-change set,
        // so the two sets hold separate instances unless its class declares a scope.
        bind(DocumentLifecycleHandler.class).to(DocumentLifecycleDispatcher.class);
        Multibinder<DocumentLifecycleHandler> lifecycleHandler = Multibinder.newSetBinder(binder(), DocumentLifecycleHandler.class);
        lifecycleHandler.addBinding().to(ApexIndexer.class);
        lifecycleHandler.addBinding().to(DiagnosticsReporter.class);
        lifecycleHandler.addBinding().to(TypeDefinitionLifecycleHandler.class);

        // implement maps factory methods returning TypeInfoConverter to that same concrete class,
        // which Guice constructs with the caller's assisted arguments.
        install(new FactoryModuleBuilder()
            .implement(TypeInfoConverter.class, TypeInfoConverter.class)
            .build(ConverterFactory.class)
        );

        // One index per injector; VirtualStandardTypeInfo.Builder reaches it through an injected
        // Provider, which returns this same instance.
        bind(IApexIndex.class).toProvider(ApexIndexProvider.class).in(Singleton.class);
        bind(ApexCompilerService.class).to(StandardCompilerService.class).in(Singleton.class);
        // LanguageServer is unscoped, while ServerSetup comes from ApexLanguageServer used as a
        // Provider class, so that class must implement a Provider of ServerSetup.
        bind(LanguageServer.class).to(ApexLanguageServer.class);
        // Untargeted bindings declare concrete classes to the injector, so their dependencies are
        // checked when the injector is created.
        bind(ApexPreludeManagedService.class);
        bind(DeadlockDetectionService.class);
        bind(ServerSetup.class).toProvider(ApexLanguageServer.class).in(Singleton.class);
        // The launcher class supplies the LanguageClient, and Singleton keeps one client for every
        // injection.
        bind(LanguageClient.class).toProvider(ApexLanguageServerLauncher.class).in(Singleton.class);
        bind(ServiceManager.class).toProvider(ServiceManagerProvider.class).in(Singleton.class);
        bind(CachingSymbolProvider.class).to(ApexSymbolProvider.class).in(Singleton.class);
        bind(DebuggerService.class).to(ApexDebuggerService.class);
        bind(TestService.class).to(StandardTestService.class);
        bind(SymbolPrinter.class).to(StandardSymbolPrinter.class);
        bind(Symbols.class);
        bind(SfdxProjects.class);

        // Factory methods returning AstVisitor produce StandardDocumentSymbolVisitor instances
        // built with assisted arguments.
        install(new FactoryModuleBuilder()
            .implement(AstVisitor.class, StandardDocumentSymbolVisitor.class)
            .build(VisitorFactory.class)
        );

        bind(ApexDocumentService.class).to(StandardApexDocumentService.class);
        bind(TextDocumentService.class).to(StandardTextDocumentService.class);

        // Singleton so every component that tracks dependent compilations sees the same state.
        bind(DependentCompilationTracker.class).to(StandardDependentCompilationTracker.class).in(Singleton.class);

        bind(WorkspaceService.class).to(StandardWorkspaceService.class);
        // Workspace change events fan out to the indexer and the type-definition handler, both of
        // which are also document lifecycle handlers.
        bind(WorkspaceChangeListener.class).to(WorkspaceChangeListenerDispatcher.class);
        Multibinder<WorkspaceChangeListener> workspaceChangeListenerDispatcherBinder = Multibinder.newSetBinder(binder(), WorkspaceChangeListener.class);
        workspaceChangeListenerDispatcherBinder.addBinding().to(ApexIndexer.class);
        workspaceChangeListenerDispatcherBinder.addBinding().to(TypeDefinitionLifecycleHandler.class);

        bind(CodeActionsProvider.class).to(CodeActionsProviderAggregator.class);
        Multibinder<CodeActionsProvider> codeActionsProviderBinder = Multibinder.newSetBinder(binder(), CodeActionsProvider.class);
        codeActionsProviderBinder.addBinding().to(DeclareMissingMethodProvider.class);
        codeActionsProviderBinder.addBinding().to(ApexCodeActionsProvider.class);

        // DeclareMissingMethodProvider is in both the code action set and this quick-fix set;
        // being unscoped, each set gets its own instance unless the class declares a scope.
        Multibinder<QuickFixProvider> quickFixCodeActionsProviderBinder = Multibinder.newSetBinder(binder(), QuickFixProvider.class);
        quickFixCodeActionsProviderBinder.addBinding().to(DeclareMissingMethodProvider.class);

        // Code lenses come from the test-run and anonymous Apex providers.
        bind(CodeLensProvider.class).to(CodeLensesProviderAggregator.class);
        Multibinder<CodeLensProvider> codeLensProviderBinder = Multibinder.newSetBinder(binder(), CodeLensProvider.class);
        codeLensProviderBinder.addBinding().to(ApexTestRunCodeLensesProvider.class);
        codeLensProviderBinder.addBinding().to(AnonymousApexCodeLensesProvider.class);

        bind(ErrorHandler.class).to(StandardErrorHandler.class);

        bind(TelemetryHandler.class).to(StandardTelemetryHandler.class).in(Singleton.class);
        // asEagerSingleton builds TelemetryFactory while the injector is created, in every stage,
        // rather than on first use.
        bind(TelemetryFactory.class).asEagerSingleton();
    }
}
