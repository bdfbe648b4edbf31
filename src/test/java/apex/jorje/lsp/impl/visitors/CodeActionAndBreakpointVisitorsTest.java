/*
 * Compiles one Apex class to the REFERENCES stage and runs the visitors over it: CodeActionVisitor
 * walks the tree with a CodeActionScope holding a document and selection offsets, and the
 * breakpoint visitors run through additionalValidate and are read back afterwards.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.lsp.impl.document.StandardDocument;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.common.TestSymbolProvider;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;

/**
 * A selection maps to the widest expression it spans exactly (closing brackets allowed), with the
 * line of the statement holding it; the breakpoint visitors list each type's statement lines and
 * the exception classes.
 */
public class CodeActionAndBreakpointVisitorsTest {
    private static final String SOURCE = "public class Caller {\n"
        + "    public class MyException extends Exception {}\n"
        + "    Integer count;\n"
        + "    class Inner { void x() { Integer q = 1; } }\n"
        + "    void run(Integer step) {\n"
        + "        Integer a = step + 1;\n"
        + "        if (a > 2) {\n"
        + "            count = Math.max(a, step * 3);\n"
        + "        }\n"
        + "    }\n"
        + "}";

    @Test
    public void aSelectionMapsToTheExpressionItSpans() {
        CodeUnit unit = compile();

        // The leading space is tolerated: the BinaryExpression step + 1 is still matched.
        assertThat(selected(unit, " step + 1"), is("BinaryExpression line 6 column 21"));
        assertThat(selected(unit, "Math.max(a, step * 3)"), is("MethodCallExpression line 8 column 21"));
        assertThat(selected(unit, "a > 2"), is("BooleanExpression line 7 column 13"));
        // "step +" covers only part of the binary expression, and "max(...)" leaves out "Math.",
        // so neither spans a whole expression.
        assertThat(selected(unit, "step +"), is("none"));
        assertThat(selected(unit, "max(a, step * 3)"), is("none"));
    }

    @Test
    public void breakpointsListStatementLinesAndExceptions() {
        CodeUnit unit = compile();
        LineBreakpointVisitor lines = new LineBreakpointVisitor();
        unit.additionalValidate(lines);
        ExceptionBreakpointVisitor exceptions = new ExceptionBreakpointVisitor();
        unit.additionalValidate(exceptions);

        assertThat(lines.getLineNumberMapping(),
            is(Map.of("Caller", new TreeSet<>(List.of(6, 7, 8)), "Caller$Inner", new TreeSet<>(List.of(4)))));
        assertThat(exceptions.getUserDefinedExceptions().entrySet(), contains(Map.entry("Caller$MyException", "Caller.MyException")));
    }

    /**
     * Selects text from its first occurrence in SOURCE to its end, and describes the node found
     * with its class, line and column, or "none".
     */
    private static String selected(CodeUnit unit, String text) {
        int start = SOURCE.indexOf(text);
        CodeActionScope scope = new CodeActionScope(StandardDocument.create(URI.create("file:///Caller.cls"), SOURCE),
            start, start + text.length());
        unit.getNode().traverse(new CodeActionVisitor(), scope);
        return scope.getNode()
            .map(node -> node.getClass().getSimpleName() + " line " + scope.getNodeDeclarationLine()
                + " column " + scope.getNodeColumn())
            .orElse("none");
    }

    /**
     * Compiles SOURCE alone, with the test symbol provider, access evaluator and query validators,
     * to the REFERENCES stage, and returns its single unit.
     */
    private static CodeUnit compile() {
        CompilationInput input = new CompilationInput(List.of(SourceFile.builder().setBody(SOURCE).build()),
            new TestSymbolProvider(), new TestAccessEvaluator(), new TestQueryValidators.Noop(), null,
            NoopCompilerProgressCallback.get());
        ApexCompiler compiler = ApexCompiler.builder()
            .setInput(input)
            .setParserType(ParserEngine.Type.NAMED)
            .setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.IGNORE)
            .setValidationSettings(ValidationSettings.getServerCompileSettings())
            .build();
        compiler.compile(CompilerStage.REFERENCES);
        return compiler.getCodeUnits().get(0);
    }
}
