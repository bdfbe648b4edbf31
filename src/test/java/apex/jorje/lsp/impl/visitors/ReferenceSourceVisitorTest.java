/*
 * Compiles Service and Caller together, so Caller's uses of Service resolve, and asks
 * ReferenceSourceVisitor for the symbol at offsets into Caller. An offset is where a snippet first
 * appears in CALLER plus a shift; a new visitor runs per offset through additionalValidate, and
 * its result is a type on the left or a member on the right, or empty.
 */
package apex.jorje.lsp.impl.visitors;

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
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.List;
import java.util.Optional;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;

/**
 * The symbol under an offset of a compiled unit: a local at its declaration and its use, a field
 * of the unit and of another class, a property, a method call, and the type names written in the code.
 */
public class ReferenceSourceVisitorTest {
    private static final String SERVICE = "public class Service {\n"
        + "    public static Integer total = 0;\n"
        + "    public static Integer add(Integer value) { total += value; return total; }\n"
        + "}";
    private static final String CALLER = "public class Caller {\n"
        + "    Integer count;\n"
        + "    public Integer size { get; set; }\n"
        + "    void run() {\n"
        + "        Integer step = 2;\n"
        + "        count = Service.add(step);\n"
        + "        count = Service.total;\n"
        + "    }\n"
        + "}";

    @Test
    public void findsTheMemberUnderTheOffset() {
        CodeUnit caller = compile();

        // Shift 1 lands inside "step" at its declaration; in "add(step)" shift 5 passes the four
        // characters "add(" into the argument, the use.
        assertMember(caller, at("step = 2", 1), Member.Type.LOCAL, "step");
        assertMember(caller, at("add(step)", 5), Member.Type.LOCAL, "step");
        // Shift 2 is inside "count" of the first assignment; the "total;" snippet followed by the
        // closing brace only occurs in Service.total, the other class's field.
        assertMember(caller, at("count = Service.add", 2), Member.Type.FIELD, "count");
        assertMember(caller, at("total;\n    }", 0), Member.Type.FIELD, "total");
        assertMember(caller, at("add(step)", 1), Member.Type.METHOD, "add");
        assertMember(caller, at("run()", 0), Member.Type.METHOD, "run");
        assertMember(caller, at("size {", 1), Member.Type.PROPERTY, "size");
    }

    @Test
    public void findsTheTypeUnderTheOffsetAndNothingElsewhere() {
        CodeUnit caller = compile();

        // Shift 3 is inside "Service", a type name before a call; shift 2 is inside the declared
        // type Integer; offset 0 of "Caller" is the class's own name.
        assertType(caller, at("Service.add", 3), "Service");
        assertType(caller, at("Integer step", 2), "Integer");
        assertType(caller, at("Caller", 0), "Caller");
        // The "=" of the declaration belongs to no symbol, so the result is empty.
        assertThat(symbolAt(caller, at("= 2", 0)), is(Optional.empty()));
    }

    private static void assertMember(CodeUnit unit, int offset, Member.Type kind, String name) {
        // orElseThrow fails the test when nothing is found at the offset.
        Either<TypeInfo, Member> symbol = symbolAt(unit, offset).orElseThrow();
        assertThat(symbol.isRight(), is(true));
        assertThat(symbol.getRight().getMemberType(), is(kind));
        assertThat(symbol.getRight().getName(), is(name));
    }

    private static void assertType(CodeUnit unit, int offset, String apexName) {
        Either<TypeInfo, Member> symbol = symbolAt(unit, offset).orElseThrow();
        assertThat(symbol.isLeft(), is(true));
        assertThat(symbol.getLeft().getApexName(), is(apexName));
    }

    private static Optional<Either<TypeInfo, Member>> symbolAt(CodeUnit unit, int offset) {
        // The visitor is built for one offset and holds what it found, read back through getSymbol
        // after the walk.
        ReferenceSourceVisitor visitor = new ReferenceSourceVisitor(offset);
        unit.additionalValidate(visitor);
        return visitor.getSymbol();
    }

    private static int at(String text, int shift) {
        return CALLER.indexOf(text) + shift;
    }

    private static CodeUnit compile() {
        CompilationInput input = new CompilationInput(
            List.of(SourceFile.builder().setBody(SERVICE).build(), SourceFile.builder().setBody(CALLER).build()),
            new TestSymbolProvider(),
            new TestAccessEvaluator(),
            new TestQueryValidators.Noop(),
            null,
            NoopCompilerProgressCallback.get());
        ApexCompiler compiler = ApexCompiler.builder()
            .setInput(input)
            .setParserType(ParserEngine.Type.NAMED)
            .setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.IGNORE)
            .setValidationSettings(ValidationSettings.getServerCompileSettings())
            .build();
        compiler.compile(CompilerStage.REFERENCES);
        // An error would leave references unresolved, so the test stops here first; index 1 is
        // Caller, the second source.
        assertThat(compiler.getErrors(), is(empty()));
        return compiler.getCodeUnits().get(1);
    }
}
