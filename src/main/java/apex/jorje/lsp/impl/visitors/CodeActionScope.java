package apex.jorje.lsp.impl.visitors;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.Scope;
import java.util.Optional;

/**
 * The selection of a code-action request and the expression that spans it. Surrounding white space
 * of the selection is ignored; {@link CodeActionVisitor} offers each expression it leaves, and the
 * widest one that starts where the selection starts and covers all of it but closing brackets is
 * kept.
 */
public class CodeActionScope extends Scope {
    private final Document document;
    private final String source;
    private final int selectionStart;
    private final int selectionEnd;
    private AstNode node;
    private int nodeEnd = -1;
    private int nodeDeclarationLine;

    /**
     * @param startOffset the selection's first offset in the document
     * @param endOffset the offset just past the selection
     */
    public CodeActionScope(Document document, int startOffset, int endOffset) {
        this.document = document;
        this.source = document.getSource();
        // Both offsets are clamped into the source, and the end is never allowed before the start,
        // so a reversed range becomes empty.
        int start = Math.max(0, Math.min(startOffset, source.length()));
        int end = Math.max(start, Math.min(endOffset, source.length()));
        // An all-white-space selection trims to empty, and offer then accepts nothing.
        while (start < end && Character.isWhitespace(source.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }
        this.selectionStart = start;
        this.selectionEnd = end;
    }

    public Document getDocument() {
        return document;
    }

    public String getSource() {
        return source;
    }

    public Optional<AstNode> getNode() {
        return Optional.ofNullable(node);
    }

    /**
     * The offset of the selected expression's first character.
     */
    public int getNodeStartOffset() {
        // This is the trimmed selection start. offer only accepts a node starting exactly there,
        // so the two agree.
        return selectionStart;
    }

    /**
     * The offset just past the selected expression's text.
     */
    public int getNodeEndOffset() {
        // This may extend past the node's own end over trailing closing brackets.
        return selectionEnd;
    }

    /**
     * The 1-based column of the selected expression's first character.
     */
    public int getNodeColumn() {
        try {
            // Column is offset minus line start plus 1. Offset 14 on a line starting at 10 gives
            // column 5. If the offset cannot be located, column 1 is used.
            return selectionStart - document.getLineOffset(document.getLineNumberOfOffset(selectionStart)) + 1;
        } catch (BadLocationException e) {
            return 1;
        }
    }

    /**
     * The 1-based line of the statement holding the selected expression; a new declaration goes
     * before it.
     */
    public int getNodeDeclarationLine() {
        // This stays 0 until a node is accepted.
        return nodeDeclarationLine;
    }

    /**
     * @param start the first offset of the expression's text as far as the tree locates it
     * @param end the offset past it; closing brackets of calls and nested expressions may follow
     * @param statementLine the 1-based line of the enclosing statement, or 0 outside a statement
     */
    void offer(AstNode candidate, int start, int end, int statementLine, int nodeLine) {
        // The candidate is rejected if the selection is empty, if it starts elsewhere, or if it
        // runs past the selection. It is also rejected if it ends before the current pick, since
        // nodeEnd starts at -1. Equal ends pass, so the later (outer) of two equal spans wins.
        if (selectionStart == selectionEnd || start != selectionStart || end > selectionEnd || end < nodeEnd
                || !onlyClosing(end) || !balanced()) {
            return;
        }
        node = candidate;
        nodeEnd = end;
        // Outside a statement the new declaration goes on the expression's own line.
        nodeDeclarationLine = statementLine > 0 ? statementLine : nodeLine;
    }

    private boolean onlyClosing(int end) {
        // The text between the expression's end and the selection's end may be only white space
        // and brackets.
        for (int i = end; i < selectionEnd; i++) {
            char c = source.charAt(i);
            if (!Character.isWhitespace(c) && "()[]".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    private boolean balanced() {
        int depth = 0;
        for (int i = selectionStart; i < selectionEnd; i++) {
            char c = source.charAt(i);
            // Brackets must pair up inside the selection. "a)" fails at once when the depth goes
            // below zero, and "(a" fails because the depth ends at 1.
            if (c == '(' || c == '[') {
                depth++;
            } else if ((c == ')' || c == ']') && --depth < 0) {
                return false;
            }
        }
        return depth == 0;
    }
}
