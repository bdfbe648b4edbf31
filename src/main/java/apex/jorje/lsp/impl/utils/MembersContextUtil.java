/*
 * Completes member names after a dot by compiling an altered copy of the document and reading the
 * receiver's type from the resulting tree. nameStartAfterDot finds where the typed name begins and
 * checks that a dot in code comes before it. getMemberCompletionItems inserts a placeholder at the
 * cursor so the access parses, and ReceiverVisitor looks for the variable or method call whose
 * name starts at that offset. If none is found, a second try ends the statement and appends
 * closing braces. The resolved type, the node's defining type and the reference context then go to
 * CompletionItemTransformer with the documentation service.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.impl.completions.CompletionItemTransformer;
import apex.jorje.lsp.impl.completions.StringCompletionActivationStrategy;
import apex.jorje.lsp.impl.completions.StringCompletionActivationStrategy.LexicalState;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.semantic.ast.expression.EmptyReferenceExpression;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.ReferenceContext;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.Position;

/**
 * Completion after a dot: the members of the receiver, its statics after a type name
 * ({@code Database.}), its instance members after a value ({@code acct.}).
 */
@Singleton
public class MembersContextUtil {
    /**
     * Inserted where the member name goes, so that an unfinished access parses as one.
     */
    static final String PLACEHOLDER = "zzMemberPlaceholder";

    /**
     * compilerService compiles the altered documents; documentation is only passed on to
     * CompletionItemTransformer.
     */
    private final ApexCompilerService compilerService;
    private final DocumentationService documentation;

    @Inject
    public MembersContextUtil(ApexCompilerService compilerService, DocumentationService documentation) {
        this.compilerService = compilerService;
        this.documentation = documentation;
    }

    /**
     * True when the name being typed follows a dot, in code.
     */
    public boolean isMemberContext(Document doc, Position position) throws BadLocationException {
        return nameStartAfterDot(doc, position) >= 0;
    }

    public List<CompletionItem> getMemberCompletionItems(Document doc, Position position) throws BadLocationException {
        // The placeholder goes in at the cursor, which is at or after nameStart, so text before
        // the name does not move. For example, "acct.Na|" becomes "acct.NazzMemberPlaceholder",
        // and the name node still starts at nameStart.
        int nameStart = nameStartAfterDot(doc, position);
        if (nameStart < 0) {
            return Lists.newArrayList();
        }
        int offset = StringCompletionActivationStrategy.offset(doc, position);
        ReceiverVisitor visitor = findReceiver(doc.insert(offset, PLACEHOLDER), nameStart);
        if (visitor.receiver == null) {
            // Text typed at the end of an unfinished block: end the statement and close the blocks.
            Document completed = doc.insert(offset, PLACEHOLDER + ";");
            // The closing braces are counted in the document that already has the placeholder and
            // ';', and they are appended after its last character.
            visitor = findReceiver(completed.insert(completed.getSource().length(), closingBraces(completed)), nameStart);
        }
        if (visitor.receiver == null) {
            return Lists.newArrayList();
        }
        // The receiver's type is resolved relative to the node that holds it.
        TypeInfo type = visitor.receiver.getType(visitor.owner);
        // An unresolved type gives no items instead of guessing members.
        if (type == null || !type.isResolved()) {
            return Lists.newArrayList();
        }
        return CompletionItemTransformer.transform(type, visitor.owner.getDefiningType(),
            visitor.receiver.getContext(), documentation);
    }

    private ReceiverVisitor findReceiver(Document doc, int nameStart) {
        ReceiverVisitor visitor = new ReceiverVisitor(nameStart);
        CodeUnit codeUnit = compilerService.compile(doc);
        if (codeUnit.getNode() != null) {
            codeUnit.getNode().traverse(visitor, NoopScope.get());
        }
        return visitor;
    }

    /**
     * Counts '{' minus '}' in the codeOnly text and clamps a negative count to zero. For example,
     * two unclosed blocks give "\n}}".
     */
    private static String closingBraces(Document doc) {
        String code = StringCompletionActivationStrategy.codeOnly(doc.getSource());
        int open = 0;
        for (int i = 0; i < code.length(); i++) {
            open += code.charAt(i) == '{' ? 1 : code.charAt(i) == '}' ? -1 : 0;
        }
        return "\n" + "}".repeat(Math.max(open, 0));
    }

    /**
     * The start of the name being typed when a dot precedes it, else -1.
     */
    private static int nameStartAfterDot(Document doc, Position position) throws BadLocationException {
        String source = doc.getSource();
        int offset = StringCompletionActivationStrategy.offset(doc, position);
        int nameStart = offset;
        // Steps back over letters, digits and '_' to the start of the name. With the cursor right
        // after a dot, as in "acct.|", the name is empty and nameStart equals the cursor offset.
        while (nameStart > 0 && (Character.isLetterOrDigit(source.charAt(nameStart - 1)) || source.charAt(nameStart - 1) == '_')) {
            nameStart--;
        }
        int dot = nameStart;
        // White space between the dot and the name is skipped, so "acct . Na" still counts as a
        // member access.
        while (dot > 0 && Character.isWhitespace(source.charAt(dot - 1))) {
            dot--;
        }
        // The dot must be in the CODE lexical state, so a dot inside a string or comment does not
        // start member completion.
        boolean afterDot = dot > 0 && source.charAt(dot - 1) == '.'
            && StringCompletionActivationStrategy.lexicalState(source, dot - 1) == LexicalState.CODE;
        return afterDot ? nameStart : -1;
    }

    /**
     * Finds the access whose name starts at the offset and keeps its receiver.
     */
    private static final class ReceiverVisitor extends AstVisitor<NoopScope> {
        private final int nameStart;
        /**
         * receiver and owner are set together; if several nodes match, the last one visited wins.
         */
        private ReferenceContext receiver;
        private Expression owner;

        ReceiverVisitor(int nameStart) {
            this.nameStart = nameStart;
        }

        /**
         * Returning true lets the traversal enter every node, so accesses nested at any depth are
         * reached.
         */
        @Override
        protected boolean defaultVisit() {
            return true;
        }

        @Override
        public void visitEnd(VariableExpression node, NoopScope scope) {
            // Nodes are compared by the start index of their name, not of the whole expression,
            // because only the name's start is known from the text.
            accept(node, node.getName().getLoc().getStartIndex(), node.getReferenceContext());
        }

        @Override
        public void visitEnd(MethodCallExpression node, NoopScope scope) {
            accept(node, node.getNameUsed().getLoc().getStartIndex(), node.getReferenceContext());
        }

        private void accept(Expression node, int start, ReferenceContext reference) {
            // An empty reference, a bare name with nothing before a dot, has no members to list,
            // so it is not kept.
            if (start == nameStart && reference != null && !EmptyReferenceExpression.isEmptyReference(reference)) {
                receiver = reference;
                owner = node;
            }
        }
    }
}
