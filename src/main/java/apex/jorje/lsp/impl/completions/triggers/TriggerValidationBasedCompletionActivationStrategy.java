/*
 * Finds the trigger variable expression under the cursor by compiling the document and walking the
 * whole tree. analyze() must run before getExpression(). An expression is kept when its location
 * is real, its type is resolved, the offset lies between its start and end indexes inclusive, and
 * the next non-whitespace character after it is a dot.
 */
package apex.jorje.lsp.impl.completions.triggers;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.completions.StringCompletionActivationStrategy;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Optional;

import org.eclipse.lsp4j.Position;

/**
 * Compiles the trigger and finds the trigger variable ({@code Trigger.new}, ...) at the position
 * that a dot follows, so that the members of its type can be offered.
 */
public class TriggerValidationBasedCompletionActivationStrategy {

    private final ApexCompilerService compilerService;
    private final Document document;
    private final Position position;
    /**
     * Set by analyze(); null when nothing matched. If several expressions match, the last one
     * reached in visitEnd wins.
     */
    private TriggerVariableExpression expression;

    @Inject
    public TriggerValidationBasedCompletionActivationStrategy(ApexCompilerService compilerService,
                                                              @Assisted Document document,
                                                              @Assisted Position position) {
        this.compilerService = compilerService;
        this.document = document;
        this.position = position;
    }

    public void analyze() throws BadLocationException {
        // Computed first, so a bad position throws before any compilation.
        final int offset = StringCompletionActivationStrategy.offset(document, position);
        final String source = document.getSource();
        // Cleared before compiling, so a run with no tree or no match leaves no stale result.
        expression = null;
        CodeUnit codeUnit = compilerService.compile(document);
        if (codeUnit.getNode() == null) {
            return;
        }
        codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                // Descend into every node so trigger variables nested anywhere are visited.
                return true;
            }

            @Override
            public void visitEnd(TriggerVariableExpression node, NoopScope scope) {
                Location loc = node.getLoc();
                // Both ends are inclusive, so a cursor right after "Trigger.new", at its end
                // index, still matches.
                if (Locations.isReal(loc) && node.getType() != null
                    && loc.getStartIndex() <= offset && offset <= loc.getEndIndex()
                    && isFollowedByDot(source, loc.getEndIndex())) {
                    expression = node;
                }
            }
        }, NoopScope.get());
    }

    public Optional<TriggerVariableExpression> getExpression() {
        return Optional.ofNullable(expression);
    }

    /**
     * Whitespace is skipped, so "Trigger.new ." still counts; an index at or past the end of the
     * text gives false.
     */
    private static boolean isFollowedByDot(String source, int index) {
        int i = index;
        while (i < source.length() && Character.isWhitespace(source.charAt(i))) {
            i++;
        }
        return i < source.length() && source.charAt(i) == '.';
    }
}
