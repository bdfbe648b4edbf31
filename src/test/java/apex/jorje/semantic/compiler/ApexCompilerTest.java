/*
 * Compiles Apex sources to the REFERENCES stage through one helper and checks what comes back. The
 * helper wraps bare bodies as SourceFiles, supplies test symbol, access and query collaborators
 * and an optional additional-pass visitor, then returns the compiler for its errors and code
 * units. The four shared sources refer to each other, so compiling them together covers
 * inheritance, interfaces, nested types and cross-unit calls. Each mistake case compiles one small
 * class and compares the sole message and its position. Triggers and anonymous blocks go through
 * FullCompileTester instead.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.reference.ExternalDependency;
import apex.jorje.semantic.ast.visitor.reference.TypedExternalDependency;
import apex.jorje.semantic.ast.visitor.reference.UntypedExternalDependency;
import apex.jorje.semantic.common.FullCompileTester;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.common.TestSymbolProvider;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.services.exception.CompilationException;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;

/**
 * The compiler's job: sources written as a user would compile through every stage before EMIT,
 * each mistake comes back as one located error, and the references of a unit are collected.
 */
public class ApexCompilerTest {
    /**
     * name is protected, so subclasses can reach it, and area is virtual so Circle can override
     * it.
     */
    static final String SHAPE = "public virtual class Shape {\n"
        + "    protected String name;\n"
        + "    public Shape(String name) { this.name = name; }\n"
        + "    public virtual Decimal area() { return 0; }\n"
        + "    public String getName() { return name; }\n"
        + "}";
    static final String MEASURABLE = "public interface Measurable {\n"
        + "    Decimal perimeter();\n"
        + "}";
    /**
     * Packs many constructs into one class: a nested enum and class, a static counter, properties
     * with accessors, an overloaded scale, a for-each loop, switch on, inline SOQL with a bind,
     * DML, and try/catch/finally. One compile therefore covers them all.
     */
    static final String CIRCLE = "public class Circle extends Shape implements Measurable {\n"
        + "    public enum Unit { CM, INCH }\n"
        + "    public class Point { public Integer x; public Integer y; }\n"
        + "    public static Integer created = 0;\n"
        + "    public Decimal radius { get; private set; }\n"
        + "    public Unit preferred { get { return Unit.CM; } }\n"
        + "    public Circle(Decimal radius) { super('circle'); this.radius = radius; created++; }\n"
        + "    public override Decimal area() { return 3.14 * radius * radius; }\n"
        + "    public Decimal perimeter() { return 2 * 3.14 * radius; }\n"
        + "    public static Integer scale(Integer value) { return value * 2; }\n"
        + "    public static Decimal scale(Decimal value) { return value * 2; }\n"
        + "    public static List<String> names(Set<Integer> ids, Map<Id, Account> accounts) {\n"
        + "        List<String> result = new List<String>();\n"
        + "        for (Account a : accounts.values()) {\n"
        + "            result.add(a.Name);\n"
        + "        }\n"
        + "        switch on ids.size() {\n"
        + "            when 0 { result.add('none'); }\n"
        + "            when else { result.add(String.valueOf(scale(ids.size()))); }\n"
        + "        }\n"
        + "        return result;\n"
        + "    }\n"
        + "    public static void rename(String name) {\n"
        + "        List<Account> found = [SELECT Id, Name FROM Account WHERE Name = :name];\n"
        + "        try {\n"
        + "            for (Account a : found) { a.Name = name + ' (old)'; }\n"
        + "            update found;\n"
        + "        } catch (Exception e) {\n"
        + "            System.debug(e.getMessage());\n"
        + "        } finally {\n"
        + "            created = 0;\n"
        + "        }\n"
        + "    }\n"
        + "}";
    /**
     * Uses Circle only from outside: its constructor, nested Point, static field, instance methods
     * and scale with a Decimal argument. These are the uses the references test reads back.
     */
    static final String USER = "public class ShapeUser {\n"
        + "    public Decimal total() {\n"
        + "        Circle c = new Circle(2);\n"
        + "        Circle.Point p = new Circle.Point();\n"
        + "        p.x = Circle.created;\n"
        + "        return c.area() + c.perimeter() + Circle.scale(1.5);\n"
        + "    }\n"
        + "}";

    @Test
    public void classesThatUseEachOtherCompile() {
        // No additional pass runs here.
        ApexCompiler compiler = compile(ParserEngine.Type.NAMED, null, SHAPE, MEASURABLE, CIRCLE, USER);
        // Matching against empty prints every message on failure, which a size check would hide.
        assertThat(messages(compiler.getErrors()), empty());
    }

    @Test
    public void triggerCompiles() {
        new FullCompileTester()
            .addSources("trigger NameTrigger on Account (before insert) {\n"
                + "    for (Account a : Trigger.new) { a.Name = a.Name.trim(); }\n"
                + "}")
            .compileAndAssertSuccess(CompilerStage.REFERENCES, false);
    }

    @Test
    public void anonymousBlockCompiles() {
        new FullCompileTester()
            .setAnonymous()
            .addSources("Integer total = 0;\n"
                + "for (Integer i = 0; i < 3; i++) { total += i; }\n"
                + "System.debug(total);")
            .compileAndAssertSuccess(CompilerStage.REFERENCES, false);
    }

    @DataProvider
    public Object[][] mistakes() {
        // Each row holds a label, a source, the one expected message, and a 1-based line and
        // column. For the unknown type, "Foo" starts at the 29th character of the line, so column
        // 29 is expected. For conflicting modifiers, the error points at the start of the
        // declaration, 1:1.
        return new Object[][] {
            {"unknown type", "public class A { void m() { Foo f; f.go(); } }", "Invalid type: Foo", 1, 29},
            {"unknown variable", "public class A { void m() { Integer i = nothing; } }",
                "Variable does not exist: nothing", 1, 41},
            {"no method for the argument types", "public class A { void m() { n('x'); } void n(Integer i) {} }",
                "Method does not exist or has a different signature: void n(String) on type A", 1, 29},
            {"illegal assignment", "public class A { void m() { Integer i = 'text'; } }",
                "Illegal assignment from String to Integer", 1, 37},
            {"value of a list's add", "public class A { void m(List<Integer> l) { Object o = l.add(1); } }",
                "Illegal assignment from void to Object", 1, 51},
            {"duplicate variable", "public class A { void m() { Integer i; String i; } }",
                "Variable i already exists in this scope", 1, 47},
            {"missing return", "public class A { Integer m(Boolean b) { if (b) { return 1; } } }",
                "Non-void method m can end without returning a value", 1, 26},
            {"instance member from a static context", "public class A { Integer i; static void m() { i = 1; } }",
                "Non-static variable cannot be referenced from a static context: i", 1, 47},
            {"conflicting modifiers", "public abstract virtual class A { }",
                "Modifiers abstract and virtual cannot be used together", 1, 1},
            {"abstract method in a class that isn't abstract", "public class A { abstract void m(); }",
                "Abstract method m can only be declared in an abstract class: A", 1, 32},
        };
    }

    @Test(dataProvider = "mistakes")
    public void eachMistakeIsOneLocatedError(String what, String source, String message, int line, int column) {
        // contains(message) requires exactly one error, so a mistake that also produced a
        // follow-on error would fail here.
        List<CompilationException> errors = compile(ParserEngine.Type.NAMED, null, source).getErrors();
        assertThat(what, messages(errors), contains(message));
        // get(0) runs only after the check above has shown there is a single error. Line and
        // column are joined as "line:column" so a mismatch shows both.
        assertThat(what, errors.get(0).getLoc().getLine() + ":" + errors.get(0).getLoc().getColumn(),
            is(line + ":" + column));
    }

    @Test
    public void privateMemberOfAnotherClassIsRefused() {
        // Both classes compile together, so A.secret resolves but is refused as not visible rather
        // than reported as missing.
        ApexCompiler compiler = compile(ParserEngine.Type.NAMED, null,
            "public class A { private static Integer secret = 1; }",
            "public class B { Integer m() { return A.secret; } }");
        assertThat(messages(compiler.getErrors()), contains("Variable is not visible: secret"));
    }

    @Test
    public void referencesListTheTypesAndMembersUsedFromOtherUnits() {
        ApexCompiler compiler = compile(ParserEngine.Type.NAMED, null, SHAPE, MEASURABLE, CIRCLE, USER);
        CodeUnit user = compiler.getCodeUnits().stream()
            .filter(unit -> unit.getName().equals("ShapeUser"))
            .findFirst()
            .get();
        // The visitor turns each dependency into a string: typed ones by their type's Apex name,
        // untyped ones by toString.
        List<String> referenced = user.getReferences().stream()
            .map(dependency -> dependency.accept(new ExternalDependency.ExternalDependencyVisitor<String>() {
                @Override
                public String visit(TypedExternalDependency typed) {
                    return typed.getTypeInfo().getApexName();
                }

                @Override
                public String visit(UntypedExternalDependency untyped) {
                    return untyped.toString();
                }
            }))
            .distinct()
            .collect(Collectors.toList());
        // Shape and Measurable, reached only through Circle, are not expected among ShapeUser's
        // references.
        assertThat(referenced, containsInAnyOrder("Circle", "Circle.Point"));
    }

    @Test
    public void additionalPassVisitsEveryUnit() {
        List<String> visited = new java.util.ArrayList<>();
        // defaultVisit returns true so the walk continues into child nodes, and visitEnd then sees
        // variable expressions however deeply they are nested.
        AstVisitor<AdditionalPassScope> visitor = new AstVisitor<AdditionalPassScope>() {
            @Override
            protected boolean defaultVisit() {
                return true;
            }

            @Override
            public void visitEnd(apex.jorje.semantic.ast.expression.VariableExpression node,
                                 AdditionalPassScope scope) {
                visited.add(node.getName().getValue());
            }
        };
        compile(ParserEngine.Type.NAMED, visitor, SHAPE, MEASURABLE, CIRCLE, USER);
        // hasItems allows repeats and other names. The four names come from Shape, Circle and
        // ShapeUser, so the pass must reach more than one unit.
        assertThat(visited, hasItems("name", "radius", "created", "x"));
    }

    /**
     * Sources get no known name here, unlike in the index test. Parsing uses the named parser,
     * ignores hidden tokens and applies server compile validation.
     */
    private static ApexCompiler compile(ParserEngine.Type parserType, AstVisitor<AdditionalPassScope> additionalPass,
                                        String... sources) {
        CompilationInput input = new CompilationInput(
            List.of(sources).stream().map(body -> SourceFile.builder().setBody(body).build()).collect(Collectors.toList()),
            new TestSymbolProvider(),
            new TestAccessEvaluator(),
            new TestQueryValidators.Noop(),
            additionalPass,
            NoopCompilerProgressCallback.get());
        ApexCompiler compiler = ApexCompiler.builder()
            .setInput(input)
            .setParserType(parserType)
            .setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.IGNORE)
            .setValidationSettings(ValidationSettings.getServerCompileSettings())
            .build();
        // Source errors don't stop compile; callers read them afterwards from getErrors.
        compiler.compile(CompilerStage.REFERENCES);
        return compiler;
    }

    private static List<String> messages(List<CompilationException> errors) {
        // Only the message text is kept, and the located-error test reads positions from the
        // exceptions separately.
        return errors.stream().map(CompilationException::getError).collect(Collectors.toList());
    }
}
