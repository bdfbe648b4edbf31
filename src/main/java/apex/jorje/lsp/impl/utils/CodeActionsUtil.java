package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.impl.visitors.CodeActionScope;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Builds the code actions and edits of the extract refactorings.
 */
public final class CodeActionsUtil {

    private CodeActionsUtil() {
    }

    /**
     * @return an action titled by the label of {@code titleKey} whose edits apply to the file that
     *     holds the node
     */
    public static Optional<CodeAction> buildCodeAction(String titleKey, String kind, Expression node,
        List<TextEdit> edits) {
        // The edit map is keyed by the defining type's source name, so every edit must target that
        // one file.
        String uri = node.getDefiningType().getCodeUnitDetails().getSource().getKnownName();
        CodeAction codeAction = new CodeAction(I18nSupport.getLabel(titleKey));
        codeAction.setKind(kind);
        // ImmutableMap rejects a null key or value, so a source without a known name fails here.
        codeAction.setEdit(new WorkspaceEdit(ImmutableMap.of(uri, edits)));
        return Optional.of(codeAction);
    }

    /**
     * @return an edit of one line (0-based) from {@code startChar} to {@code endChar}
     */
    public static TextEdit buildTextEdit(int line, int startChar, int endChar, String text) {
        // Both ends are on the same line, so the edit never spans lines.
        return new TextEdit(new Range(new Position(line, startChar), new Position(line, endChar)), text);
    }

    /**
     * @return the declaration of a local holding the selected text, indented like the statement it
     *     goes before: {@code Integer v1 = a + b;}
     */
    public static String getNewStatementText(Expression node, CodeActionScope scope, String varName) {
        // The indent comes from the 1-based declaration line, and the text is the selection cut by
        // its offsets, with the end exclusive. A declaration line of four spaces then "return a +
        // b;" with a selection of "a + b" gives four spaces, then "Integer v1 = a + b;" and a
        // newline.
        return getIndent(scope.getSource(), scope.getNodeDeclarationLine())
            + node.getType().getApexName() + " " + varName + " = "
            + scope.getSource().substring(scope.getNodeStartOffset(), scope.getNodeEndOffset()) + ";\n";
    }

    /**
     * @return the white space that starts the 1-based line
     */
    private static String getIndent(String source, int line) {
        // Trying "\r\n" before "\r" counts a Windows line ending once. The limit of -1 keeps
        // trailing empty lines, so the last, empty line is still in range.
        String[] lines = source.split("\\r\\n|\\r|\\n", -1);
        // A line out of range gets no indent instead of an exception.
        if (line < 1 || line > lines.length) {
            return "";
        }
        String text = lines[line - 1];
        int end = 0;
        while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return text.substring(0, end);
    }
}
