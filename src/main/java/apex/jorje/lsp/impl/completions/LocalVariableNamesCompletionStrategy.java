/*
 * Offers the local variables in scope at the cursor. provideCompletions looks up the open document
 * and asks a prefix-based activation strategy whether top-level suggestions apply. If they do, it
 * converts the line and character into an absolute offset, compiles the document, and runs
 * MethodVisitor as an extra validation pass over the AST. The visitor opens a scope list when it
 * enters a method whose body contains the offset, and it appends the locals of every enclosing
 * block when that block ends. A BadLocationException is logged and reported through telemetry, and
 * the items gathered so far are returned, which may be none.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.data.Locations;
import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The telemetry handler comes from TelemetryFactory at construction rather than through injection.
 */
@Singleton
public class LocalVariableNamesCompletionStrategy implements CompletionStrategy {
    private static final Logger logger = LoggerFactory.getLogger(
        LocalVariableNamesCompletionStrategy.class
    );
    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final CompletionActivationFactory factory;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public LocalVariableNamesCompletionStrategy(
        ApexCompilerService compilerService,
        ApexDocumentService documentService,
        CompletionActivationFactory factory
    ) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.factory = factory;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        final Optional<Document> optDoc = documentService.retrieve(
            URI.create(params.getTextDocument().getUri())
        );
        final List<CompletionItem> items = Lists.newArrayList();
        TelemetryData telemetryData = new TelemetryData("LocalVariableNamesCompletionStrategy");
        optDoc.ifPresent(
            doc -> {
                final PrefixCompletionActivationStrategy strategy = factory.createPrefixBasedStrategy(
                    doc,
                    params.getPosition()
                );
                try {
                    if (strategy.shouldSuggestTopLevel()) {
                        final int lineOffset = doc.getLineOffset(params.getPosition().getLine());
                        final int offset = lineOffset + params.getPosition().getCharacter();
                        final MethodVisitor methodVisitor = new MethodVisitor(offset);
                        final CodeUnit codeUnit = compilerService.compile(doc);
                        // The visitor must finish this pass before applicableLocals is read.
                        // Otherwise activeScope is still null and no locals are returned.
                        codeUnit.additionalValidate(methodVisitor);
                        items.addAll(methodVisitor.applicableLocals());
                    }
                } catch (BadLocationException ble) {
                    String errorTitle = "Encountered a bad location while providing completion";
                    logger.error(errorTitle, ble);
                    telemetryData.addError(errorTitle, ble);
                    telemetryHandler.send(telemetryData);
                }
            }
        );
        return items;
    }

    /**
     * activeScope stays null until a method body containing the offset is entered. That null check
     * keeps blocks outside any such method from adding anything.
     */
    static final class MethodVisitor extends AstVisitor<AdditionalPassScope> {
        final int activationOffset;
        Collection<LocalInfo> activeScope;

        MethodVisitor(int activationOffset) {
            this.activationOffset = activationOffset;
        }

        @Override
        protected boolean defaultVisit() {
            return true;
        }

        /**
         * Block locals are added when the block ends, and only if the block's real location spans
         * the offset, with both ends inclusive. Each nested block around the cursor adds its
         * locals, including those declared after the cursor within that block.
         */
        @Override
        public void visitEnd(BlockStatement node, AdditionalPassScope scope) {
            super.visitEnd(node, scope);
            final int startIndex = node.getLoc().getStartIndex();
            final int endIndex = node.getLoc().getEndIndex();
            if (
                activationOffset >= startIndex &&
                endIndex >= activationOffset &&
                Locations.isReal(node.getLoc()) &&
                activeScope != null
            ) {
                activeScope.addAll(node.getLocals().all());
            }
        }

        /**
         * A matching method replaces activeScope with a fresh list seeded with the method's own
         * locals, so if more than one method matches, the last one visited wins. Returning true
         * keeps the walk going into the method's blocks.
         */
        @Override
        public boolean visit(Method node, AdditionalPassScope scope) {
            final int startIndex = node.getBodyLocation().getStartIndex();
            final int endIndex = node.getBodyLocation().getEndIndex();
            if (
                activationOffset >= startIndex &&
                activationOffset <= endIndex &&
                Locations.isReal(node.getLoc())
            ) {
                activeScope = Lists.newArrayList();
                activeScope.addAll(node.getLocals().all());
            }
            return true;
        }

        /**
         * Returns an empty list when no method body contained the offset.
         */
        List<CompletionItem> applicableLocals() {
            final List<CompletionItem> completionItems = Lists.newArrayList();
            if (activeScope != null) {
                completionItems.addAll(
                    activeScope
                        .stream()
                        .map(CompletionItemTransformer::transform)
                        .collect(Collectors.toList())
                );
            }
            return completionItems;
        }
    }
}
