/*
 * Offers one snippet-style completion when the cursor sits inside a SOQL query embedded in Apex,
 * but only if the server setup enables it. provideCompletions turns the LSP line and character
 * into an absolute offset, compiles the stored document, and walks the syntax tree with
 * SoqlExpressionVisitor. The visitor keeps the SOQL expression that contains the offset, unless
 * the cursor is inside an Apex bind expression. The kept node's raw query becomes the item's
 * detail and its location becomes the item's data. A bad location is logged and sent to telemetry,
 * and the returned list stays empty.
 */
package apex.jorje.lsp.impl.completions.soql;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.CompletionItemBuilder;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.expression.BindExpression;
import apex.jorje.semantic.ast.expression.SoqlExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completion strategy for SOQL expressions embedded in Apex code.
 */
public class EmbeddedSoqlCompletionStrategy implements CompletionStrategy {

    /**
     * Fixed label of the single completion item this strategy can return.
     */
    public static final String SOQL_SPECIAL_COMPLETION_ITEM = "_SOQL_";

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSoqlCompletionStrategy.class);

    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final Provider<ServerSetup> serverSetupProvider;

    private final TelemetryHandler telemetryHandler;

    @Inject
    public EmbeddedSoqlCompletionStrategy(ApexDocumentService documentService, ApexCompilerService compilerService, Provider<ServerSetup> serverSetupProvider) {
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.serverSetupProvider = serverSetupProvider;
        // The telemetry handler comes from the static factory rather than from injection.
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        List<CompletionItem> items = Lists.newArrayList();
        // Created up front but only filled and sent when a BadLocationException is caught.
        TelemetryData telemetryData = new TelemetryData(EmbeddedSoqlCompletionStrategy.class.getSimpleName());
        // The setting is read through the Provider on every call, before any document lookup or
        // compilation.
        if (!serverSetupProvider.get().isEnableEmbeddedSoqlCompletion()) {
            return items;
        }
        // If the service holds no document for the URI, the empty list is returned.
        Optional<Document> optDoc = documentService.retrieve(URI.create(params.getTextDocument().getUri()));
        optDoc.ifPresent(doc -> {
            try {
                int lineOffset = doc.getLineOffset(params.getPosition().getLine());
                int offset = lineOffset + params.getPosition().getCharacter();
                SoqlExpressionVisitor soqlVisitor = new SoqlExpressionVisitor(offset);
                // The whole document is compiled on each request so the visitor can see SOQL nodes
                // and their locations.
                CodeUnit codeUnit = compilerService.compile(doc);
                // The visitor overwrites its field at every matching visitEnd, so the last
                // matching expression to finish is the one kept.
                codeUnit.getNode().traverse(soqlVisitor, NoopScope.get());
                // Null when the cursor is outside every SOQL expression or lies only inside a bind
                // expression.
                if (soqlVisitor.soqlExpressionNode != null) {
                    items.add(buildCompletionItem(soqlVisitor.soqlExpressionNode));
                }
            } catch (BadLocationException ble) {
                String errorTitle = "Encountered a bad location while providing completion";
                logger.error(errorTitle, ble);
                telemetryData.addError(errorTitle, ble);
                telemetryHandler.send(telemetryData);
            }
        });
        return items;
    }

    /**
     * The label is always the fixed marker. The query text and the node location travel in detail
     * and data.
     */
    private CompletionItem buildCompletionItem(SoqlExpression soqlExpressionNode) {
        CompletionItemBuilder builder = new CompletionItemBuilder(SOQL_SPECIAL_COMPLETION_ITEM);
        builder.kind(CompletionItemKind.Snippet)
                .detail(soqlExpressionNode.getRawQuery())
                .data(soqlExpressionNode.getLoc());
        return builder.build();
    }

    static final class SoqlExpressionVisitor extends AstVisitor<NoopScope> {

        /**
         * Absolute character offset of the cursor in the compiled document.
         */
        final int activationOffset;

        /**
         * Last SOQL expression found to contain the cursor; null until one matches.
         */
        public SoqlExpression soqlExpressionNode;

        SoqlExpressionVisitor(int activationOffset) {
            this.activationOffset = activationOffset;
        }

        /**
         * Returning true lets traversal descend through every node type, so SOQL expressions
         * nested anywhere are reached.
         */
        @Override
        protected boolean defaultVisit() {
            return true;
        }

        /**
         * Children are still traversed; matching happens in visitEnd.
         */
        @Override
        public boolean visit(SoqlExpression node, NoopScope scope) {
            //do nothing
            return true;
        }

        @Override
        public void visitEnd(SoqlExpression node, NoopScope scope) {
            super.visitEnd(node, scope);
            int startIndex = node.getLoc().getStartIndex();
            int endIndex = node.getLoc().getEndIndex();
            // Half-open range: an offset equal to startIndex counts, and one equal to endIndex
            // does not. With a location of 10 to 30, offset 30 is outside.
            if (startIndex <= activationOffset && activationOffset < endIndex) {
                // the cursor inside an Apex bind expression is not a SOQL completion position
                boolean inApexBindingExpression = false;
                for (BindExpression bindExpr : node.getBindExpressions()) {
                    int bindingStartIndex = bindExpr.getExpression().getLoc().getStartIndex();
                    int bindingEndIndex = bindExpr.getExpression().getLoc().getEndIndex();
                    // The window reaches one character before the bind expression and includes its
                    // end index.
                    if (bindingStartIndex - 1 <= activationOffset && activationOffset <= bindingEndIndex) {
                        // Inside the expression itself always counts as binding. On the character
                        // just before, it counts only when the query text there is '('.
                        // Subtracting the SOQL node's start converts the absolute offset to a
                        // query index. For example, a query at 100 and a binding at 120 checks
                        // query index 19.
                        inApexBindingExpression = activationOffset >= bindingStartIndex ||
                                '(' == node.getQuery().charAt(bindingStartIndex - 1 - node.getLoc().getStartIndex());
                        // The first bind expression whose window holds the cursor decides, and
                        // later ones are not checked.
                        break;
                    }
                }
                // A cursor inside a binding leaves any earlier match in place instead of clearing
                // it.
                if (!inApexBindingExpression) {
                    this.soqlExpressionNode = node;
                }
            }
        }
    }
}
