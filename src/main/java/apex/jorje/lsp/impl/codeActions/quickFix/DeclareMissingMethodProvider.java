/*
 * Offers a quick fix that declares each unresolved method call found in the selection. The call's
 * document is compiled and CallVisitor collects the overlapping calls whose method is absent,
 * noting whether their enclosing method is static. For each call, the target type's editable
 * document is found and compiled again, and ClassVisitor picks out the class. findClosingBrace
 * then locates the class's closing brace, and a stub built by getStubText is inserted there,
 * indented one level past the class line. A BadLocationException ends the loop; it is logged and
 * added to telemetry, and the actions built before it are still returned.
 */
package apex.jorje.lsp.impl.codeActions.quickFix;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.codeActions.QuickFixProvider;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quick fix for a call to a method that doesn't exist: declares the method, with parameters typed
 * from the call's arguments, at the end of the class the call is made on. A call that is a whole
 * statement gets a void method; any other call a method returning Object.
 */
public class DeclareMissingMethodProvider implements CodeActionsProvider, QuickFixProvider {
    private static final Logger logger = LoggerFactory.getLogger(DeclareMissingMethodProvider.class);
    /**
     * Label key, formatted with the missing method's name to give the action title.
     */
    private static final String TITLE_KEY = "declare.missing.method";
    /**
     * Added once to the class line's own indentation for the stub's signature, and twice for its
     * body line.
     */
    private static final String MEMBER_INDENT = "    ";

    private final ApexDocumentService docService;
    private final ApexCompilerService compilerService;

    @Inject
    public DeclareMissingMethodProvider(ApexDocumentService docService, ApexCompilerService compilerService) {
        this.docService = docService;
        this.compilerService = compilerService;
    }

    @Override
    public List<Either<Command, CodeAction>> provideCodeActions(CodeActionParams params, TelemetryData telemetryData) {
        // When the document service can't supply the document, no action is offered.
        Optional<Document> optDoc = docService.retrieve(URI.create(params.getTextDocument().getUri()));
        if (!optDoc.isPresent()) {
            return ImmutableList.of();
        }
        Document doc = optDoc.get();
        List<Either<Command, CodeAction>> actions = new ArrayList<>();
        try {
            int start = Locations.getOffset(doc, params.getRange().getStart());
            int end = Locations.getOffset(doc, params.getRange().getEnd());
            // The visitor runs as an additional validation pass over the freshly compiled unit.
            // Its missing list is read only after that pass returns.
            CallVisitor calls = new CallVisitor(start, end);
            compilerService.compile(doc).additionalValidate(calls);
            for (MissingCall call : calls.missing) {
                buildCodeAction(doc, call).ifPresent(action -> actions.add(Either.forRight(action)));
            }
        } catch (BadLocationException e) {
            final String errorTitle = "Encountered a bad location while declaring a missing method";
            logger.error(errorTitle, e);
            telemetryData.addError(errorTitle, e);
        }
        return actions;
    }

    private Optional<CodeAction> buildCodeAction(Document callDoc, MissingCall call) throws BadLocationException {
        MethodCallExpression node = call.node;
        // An unqualified call, whose context is NONE, targets the class it is written in; a
        // qualified call targets node.getReferenceType().
        boolean sameClass = node.getReferenceContext().getContext() == IdentifierContext.NONE;
        TypeInfo target = sameClass ? node.getDefiningType() : node.getReferenceType();
        // When the target type has no editable document, this call gets no action.
        Optional<Document> targetDoc = findDocument(callDoc, target);
        if (!targetDoc.isPresent()) {
            return Optional.empty();
        }
        Document doc = targetDoc.get();
        // The target document is compiled anew even when it is the call's own document. The class
        // is then matched by Apex name, nested classes included.
        ClassVisitor classes = new ClassVisitor(target.getApexName());
        compilerService.compile(doc).additionalValidate(classes);
        if (classes.found == null) {
            return Optional.empty();
        }
        // The search starts at the class declaration's start index, so the first brace counted
        // opens the class body.
        int brace = findClosingBrace(doc.getSource(), classes.found.getLoc().getStartIndex());
        if (brace < 0) {
            return Optional.empty();
        }
        // An unqualified call takes static from the method it sits in. A qualified call gets a
        // static stub only when its reference context is STATIC.
        boolean isStatic = sameClass ? call.inStaticMethod
            : node.getReferenceContext().getContext() == IdentifierContext.STATIC;
        int line = doc.getLineNumberOfOffset(brace);
        int lineStart = doc.getLineOffset(line);
        // AST locations give 1-based lines while Document lines are 0-based, hence the minus one.
        // The stub indent is that line's leading blanks plus one member level.
        String indent = leadingWhiteSpace(doc.getSource(), doc.getLineOffset(classes.found.getLoc().getLine() - 1))
            + MEMBER_INDENT;
        // Stubs in the calling class are private; stubs added to another class are public.
        String stub = getStubText(node, indent, sameClass ? "private" : "public", isStatic);
        // If only whitespace precedes the brace on its line, the stub goes in at column 0, above
        // that line. Otherwise it goes just before the brace: for "class A { }" the brace sits at
        // column 10.
        boolean braceAlone = doc.getSource().substring(lineStart, brace).trim().isEmpty();
        Position position = braceAlone ? new Position(line, 0) : new Position(line, brace - lineStart);

        CodeAction action = new CodeAction(I18nSupport.getLabel(TITLE_KEY, node.getMethodName()));
        action.setKind(CodeActionKind.QuickFix);
        // The edit is a single zero-width insertion keyed by the target document's URI: a newline,
        // then the stub, which itself ends in a newline.
        action.setEdit(new WorkspaceEdit(ImmutableMap.of(doc.getUri().toString(),
            ImmutableList.of(new TextEdit(new Range(position, position), "\n" + stub)))));
        return Optional.of(action);
    }

    /**
     * The document that holds the type: the call's own document, or the file its compiled source
     * was read from.
     */
    private Optional<Document> findDocument(Document callDoc, TypeInfo target) {
        // A null or unresolved target has no source to look up.
        if (target == null || !target.isResolved()) {
            return Optional.empty();
        }
        try {
            // A known name equal to the call document's URI returns that same document. Other
            // names are fetched only when they are file: URIs.
            String knownName = target.getCodeUnitDetails().getSource().getKnownName();
            if (knownName.equals(callDoc.getUri().toString())) {
                return Optional.of(callDoc);
            }
            return knownName.startsWith("file:") ? docService.retrieve(URI.create(knownName)) : Optional.empty();
        } catch (RuntimeException e) {
            // Types of the standard library and of the index have no source to edit.
            return Optional.empty();
        }
    }

    private static String getStubText(MethodCallExpression node, String indent, String visibility, boolean isStatic) {
        // As an example, for obj.total(x, 'a') used inside an expression, with x an Integer, the
        // stub reads "public Object total(Integer arg1, String arg2) {", then "return null;", then
        // "}".
        boolean isVoid = node.isTopLevel();
        StringBuilder text = new StringBuilder(indent).append(visibility).append(' ');
        if (isStatic) {
            text.append("static ");
        }
        text.append(isVoid ? "void" : "Object").append(' ').append(node.getMethodName()).append('(');
        List<Expression> arguments = node.getInputParameters();
        // Parameters are named arg1, arg2 and so on by position. An argument whose type is null or
        // unresolved is typed Object.
        for (int i = 0; i < arguments.size(); i++) {
            TypeInfo type = arguments.get(i).getType();
            text.append(i == 0 ? "" : ", ")
                .append(type != null && type.isResolved() ? type.getApexName() : "Object")
                .append(" arg").append(i + 1);
        }
        text.append(") {\n");
        if (!isVoid) {
            text.append(indent).append(MEMBER_INDENT).append("return null;\n");
        }
        return text.append(indent).append("}\n").toString();
    }

    /**
     * @return the offset of the brace that closes the body opened by the first brace after
     *     {@code from}, skipping comments and string literals; -1 when the braces don't match
     */
    static int findClosingBrace(String source, int from) {
        // Counts unclosed braces. A 'from' below zero is treated as the start of the text.
        int depth = 0;
        for (int i = Math.max(from, 0); i < source.length(); i++) {
            char c = source.charAt(i);
            // A line comment jumps to its newline, and the loop's i++ then steps past it. With no
            // newline, scanning ends.
            if (c == '/' && i + 1 < source.length() && source.charAt(i + 1) == '/') {
                int eol = source.indexOf('\n', i);
                i = eol < 0 ? source.length() : eol;
            } else if (c == '/' && i + 1 < source.length() && source.charAt(i + 1) == '*') {
                // The scan lands on the closing '/' of the block comment, which i++ passes. An
                // unclosed comment ends the scan.
                int close = source.indexOf("*/", i + 2);
                i = close < 0 ? source.length() : close + 1;
            } else if (c == '\'') {
                i++;
                while (i < source.length() && source.charAt(i) != '\'') {
                    i += source.charAt(i) == '\\' ? 2 : 1;
                }
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only spaces and tabs count. The scan stops at the first other character or at the end of the
     * text.
     */
    private static String leadingWhiteSpace(String source, int lineStart) {
        int end = lineStart;
        while (end < source.length() && (source.charAt(end) == ' ' || source.charAt(end) == '\t')) {
            end++;
        }
        return source.substring(lineStart, end);
    }

    private static final class MissingCall {
        private final MethodCallExpression node;
        private final boolean inStaticMethod;

        private MissingCall(MethodCallExpression node, boolean inStaticMethod) {
            this.node = node;
            this.inStaticMethod = inStaticMethod;
        }
    }

    /**
     * Collects the calls in the selection whose method didn't resolve.
     */
    private static final class CallVisitor extends AstVisitor<AdditionalPassScope> {
        private final int start;
        private final int end;
        /**
         * One static flag per enclosing method, pushed on entry and popped on exit, so peek gives
         * the innermost method. Outside any method, peek returns null, which counts as non-static.
         */
        private final Deque<Boolean> staticMethods = new ArrayDeque<>();
        private final List<MissingCall> missing = new ArrayList<>();

        private CallVisitor(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        protected boolean defaultVisit() {
            // Returning true descends into every node kind, so calls nested anywhere are reached.
            return true;
        }

        @Override
        public boolean visit(Method node, AdditionalPassScope scope) {
            staticMethods.push(node.getMethodInfo().getModifiers().has(ModifierTypeInfos.STATIC));
            return true;
        }

        @Override
        public void visitEnd(Method node, AdditionalPassScope scope) {
            staticMethods.pop();
        }

        @Override
        public void visitEnd(MethodCallExpression node, AdditionalPassScope scope) {
            apex.jorje.data.Location loc = node.getLoc();
            // A call counts when its method is absent and its location overlaps the selection, end
            // inclusive: a selection of 10..10 catches a call spanning 5..12. Recording at
            // visitEnd lists argument calls before the call holding them, so foo(bar()) yields bar
            // first.
            if (!node.getMethod().isPresent() && loc != null && loc.getStartIndex() <= end && start <= loc.getEndIndex()) {
                missing.add(new MissingCall(node, Boolean.TRUE.equals(staticMethods.peek())));
            }
        }
    }

    /**
     * Finds the class (top-level or inner) with the given Apex name.
     */
    private static final class ClassVisitor extends AstVisitor<AdditionalPassScope> {
        private final String apexName;
        private UserClass found;

        private ClassVisitor(String apexName) {
            this.apexName = apexName;
        }

        @Override
        protected boolean defaultVisit() {
            // Once a class is found, every further visit returns false, which stops descent into
            // the rest of the tree.
            return found == null;
        }

        @Override
        public boolean visit(UserClass node, AdditionalPassScope scope) {
            // Names are compared ignoring case, and the first match in traversal order is kept.
            if (node.getDefiningType().getApexName().equalsIgnoreCase(apexName)) {
                found = node;
            }
            return found == null;
        }
    }
}
