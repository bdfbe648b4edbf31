/*
 * Produces run and debug code lenses for Apex test classes and test methods. provideCodeLenses
 * looks up the document by URI and compiles it with a Visitor that appends lenses to a list both
 * of them share, then returns that list. If the document is not found, nothing is compiled and the
 * list stays empty. Each test class gets two lenses labelled with its Apex name, and each test
 * method gets two lenses labelled "Type.method". In both cases the run lens is added before the
 * debug lens.
 */
package apex.jorje.lsp.impl.codeLens;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class ApexTestRunCodeLensesProvider implements CodeLensProvider {
    /**
     * Each command ID is the identifier the client executes when a lens is clicked, and each title
     * is the text shown above the line. The client has to recognise these IDs.
     */
    private static final String APEX_TEST_CLASS_COMMAND_REFERENCE_ID = "sf.apex.test.class.run.delegate";
    private static final String APEX_TEST_CLASS_TITLE = "Run All Tests";
    private static final String APEX_TEST_METHOD_COMMAND_REFERENCE_ID = "sf.apex.test.method.run.delegate";
    private static final String APEX_TEST_METHOD_TITLE = "Run Test";
    private static final String APEX_DEBUG_CLASS_COMMAND_REFERENCE_ID = "sf.apex.debug.class.run.delegate";
    private static final String APEX_DEBUG_CLASS_TITLE = "Debug All Tests";
    private static final String APEX_DEBUG_METHOD_COMMAND_REFERENCE_ID = "sf.apex.debug.method.run.delegate";
    private static final String APEX_DEBUG_METHOD_TITLE = "Debug Test";

    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;

    /**
     * The compiler service parses the document, and the document service maps a request URI to an
     * open document.
     */
    @Inject
    public ApexTestRunCodeLensesProvider(ApexCompilerService compilerService, ApexDocumentService documentService) {
        this.compilerService = compilerService;
        this.documentService = documentService;
    }

    /**
     * The label becomes the command's only argument. For example, "MyTest" yields Command("Run All
     * Tests", "sf.apex.test.class.run.delegate", ["MyTest"]). The other three factories follow the
     * same pattern.
     */
    public static Command generateTestClassCommand(String label) {
        return new Command(APEX_TEST_CLASS_TITLE, APEX_TEST_CLASS_COMMAND_REFERENCE_ID, ImmutableList.of(label));
    }

    public static Command generateTestMethodCommand(String label) {
        return new Command(APEX_TEST_METHOD_TITLE, APEX_TEST_METHOD_COMMAND_REFERENCE_ID, ImmutableList.of(label));
    }

    public static Command generateDebugClassCommand(String label) {
        return new Command(APEX_DEBUG_CLASS_TITLE, APEX_DEBUG_CLASS_COMMAND_REFERENCE_ID, ImmutableList.of(label));
    }

    public static Command generateDebugMethodCommand(String label) {
        return new Command(APEX_DEBUG_METHOD_TITLE, APEX_DEBUG_METHOD_COMMAND_REFERENCE_ID, ImmutableList.of(label));
    }

    public static CodeLens createCodeLens(Command cmd, int line) {
        CodeLens codeLens = new CodeLens();
        codeLens.setCommand(cmd);

        final int lineNumberOffset = line - 1;
        Position position = new Position();
        position.setLine(lineNumberOffset);
        codeLens.setRange(new Range(position, position));
        return codeLens;
    }

    @Override
    public List<? extends CodeLens> provideCodeLenses(CodeLensParams codeLensParams) {
        // A mutable list that the Visitor fills during compilation.
        List<CodeLens> codeLenses = Lists.newLinkedList();
        Optional<Document> optDoc = documentService.retrieve(URI.create(codeLensParams.getTextDocument().getUri()));
        // The Visitor receives this same list, so anything it adds shows up in the value returned
        // below.
        optDoc.ifPresent(doc -> compilerService.compile(doc, new Visitor(codeLenses)));
        return codeLenses;
    }

    /**
     * Collects lenses as class and method nodes finish being visited.
     */
    static final class Visitor extends AstVisitor<AdditionalPassScope> {
        private final List<CodeLens> codeLenses;

        Visitor(List<CodeLens> codeLenses) {
            this.codeLenses = codeLenses;
        }

        @Override
        public boolean defaultVisit() {
            return true;
        }

        @Override
        public void visitEnd(UserClass node, AdditionalPassScope scope) {
            ModifierNode modifier = node.getModifiers();
            ModifierGroup modifierGroup = modifier.getModifiers();
            if (modifierGroup.isTest()) {
                // test class code lens
                Command cmd = generateTestClassCommand(node.getDefiningType().getApexName());
                CodeLens codeLens = createCodeLens(cmd, node.getLoc().getLine());
                codeLenses.add(codeLens);

                //debug class code lens
                Command debugCmd = generateDebugClassCommand(node.getDefiningType().getApexName());
                CodeLens debugCodeLens = createCodeLens(debugCmd, node.getLoc().getLine());
                codeLenses.add(debugCodeLens);
            }
        }

        @Override
        public void visitEnd(Method node, AdditionalPassScope scope) {
            MethodInfo methodInfo = node.getMethodInfo();
            if (methodInfo.getModifiers().isTest()) {
                // test method code lens
                String label = methodInfo.getDefiningType().getApexName() + "." + methodInfo.getCanonicalName();
                Command cmd = generateTestMethodCommand(label);
                CodeLens codeLens = createCodeLens(cmd, node.getLoc().getLine());
                codeLenses.add(codeLens);

                // debug method code lens
                Command debugCmd = generateDebugMethodCommand(label);
                CodeLens debugCodeLens = createCodeLens(debugCmd, node.getLoc().getLine());
                codeLenses.add(debugCodeLens);
            }
        }
    }
}
