/*
 * Builds refactoring actions for a selection. The range's two ends become document offsets held in
 * a CodeActionScope, and the inherited compileAndTraverse runs a CodeActionVisitor with that
 * scope. The node the scope then holds is checked. Only when it is an Expression is each extract
 * handler asked for an action. Handlers that decline add nothing, so the result can be empty.
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.CodeActionScope;
import apex.jorje.lsp.impl.visitors.CodeActionVisitor;
import apex.jorje.semantic.ast.expression.Expression;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Offers the extract refactorings (to a local variable, to a constant) of the expression the
 * selection spans.
 */
public class ApexCodeActionsProvider extends BaseCodeActionsProvider {

    @Inject
    public ApexCodeActionsProvider(
        ApexCompilerService compilerService,
        ApexDocumentService docService,
        VisitorFactory visitorFactory
    ) {
        super(compilerService, docService, visitorFactory);
    }

    @Override
    protected List<Either<Command, CodeAction>> getCodeActions(
        Document doc, Range range, TelemetryData telemetryData) throws BadLocationException {
        // The scope carries the selection as two character offsets, converted from the range's
        // line and character positions. A position outside the document raises
        // BadLocationException to the caller.
        CodeActionScope scope = new CodeActionScope(
            doc, Locations.getOffset(doc, range.getStart()), Locations.getOffset(doc, range.getEnd()));
        compileAndTraverse(doc, new CodeActionVisitor(), scope);
        // No node, or a node that isn't an expression, yields an empty immutable list, never null.
        if (!scope.getNode().isPresent() || !(scope.getNode().get() instanceof Expression)) {
            return ImmutableList.of();
        }
        Expression expression = (Expression) scope.getNode().get();
        List<Either<Command, CodeAction>> actions = new ArrayList<>();
        // Both handlers share the same expression and scope. Their order here fixes the order of
        // the offered actions: extract to a local variable first, then extract to a constant.
        List<ExtractHandler> handlers = ImmutableList.of(
            new ExtractLocalVariableHandler(expression, scope),
            new ExtractConstantHandler(expression, scope));
        for (ExtractHandler handler : handlers) {
            handler.getCodeAction().ifPresent(action -> actions.add(Either.forRight(action)));
        }
        return actions;
    }
}
