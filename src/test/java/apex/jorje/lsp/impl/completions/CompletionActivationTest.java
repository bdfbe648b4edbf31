/*
 * Exercises the completion activation strategies and context helpers on small Apex sources that
 * mark the cursor with |. The helpers wrap a body in a class, remove the | to build a
 * StandardDocument, and turn the |'s place into a zero-based line and character. Checks that need
 * semantics use COMPILER, a dynamic proxy that compiles only the given document against the
 * compiler's test tables. The tests cover prefix extraction and top-level suggestions,
 * string-literal detection, the typed expression after a trigger variable, member completions
 * after a dot, and SObject constructor arguments.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.completions.triggers.TriggerValidationBasedCompletionActivationStrategy;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.document.StandardDocument;
import apex.jorje.lsp.impl.utils.ConstructorContextUtil;
import apex.jorje.lsp.impl.utils.MembersContextUtil;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.common.TestSymbolProvider;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.testng.Assert.assertThrows;

/**
 * The rules that decide where completion applies and with what: the typed prefix, string literals,
 * trigger variables, member accesses and SObject constructors. A "|" in a source marks the cursor.
 */
public class CompletionActivationTest {
    private static final URI CLASS_URI = URI.create("file:///ws/classes/A.cls");
    private static final URI TRIGGER_URI = URI.create("file:///ws/triggers/T.trigger");
    /**
     * Built once and shared by all tests. Each call it handles builds a new compiler, so no
     * compiled state carries over between tests.
     */
    private static final ApexCompilerService COMPILER = testCompiler();

    @Test
    public void prefixIsTheDottedChainOfNamesBeforeTheCursor() throws BadLocationException {
        // The expected values show the prefix is the whole name chain before the cursor, with any
        // trailing dot kept. Right after new and a space, the prefix is an empty string rather
        // than empty.
        assertThat(prefix("void m() { sys| }"), is(Optional.of("sys")));
        assertThat(prefix("void m() { x = Trigger.is| }"), is(Optional.of("Trigger.is")));
        assertThat(prefix("void m() { System.Database.| }"), is(Optional.of("System.Database.")));
        assertThat(prefix("void m() { Object o = new | }"), is(Optional.of("")));
        // No name chain: after a call, in a number, in a comment.
        assertThat(prefix("void m() { foo().ba| }"), is(Optional.empty()));
        assertThat(prefix("void m() { x = 1.5| }"), is(Optional.empty()));
        assertThat(prefix("void m() { // sys| \n }"), is(Optional.empty()));

        // Top-level suggestions are expected only for a bare name, not after a dot and not inside
        // a comment.
        assertThat(prefixStrategy("void m() { sys| }").shouldSuggestTopLevel(), is(true));
        assertThat(prefixStrategy("void m() { acct.Na| }").shouldSuggestTopLevel(), is(false));
        assertThat(prefixStrategy("void m() { /* acct| */ }").shouldSuggestTopLevel(), is(false));

        Document doc = StandardDocument.create(CLASS_URI, "class A {}");
        assertThrows(BadLocationException.class,
            () -> new PrefixCompletionActivationStrategy(doc, new Position(0, 40)).getCompletionPrefix());
        assertThat(new PrefixCompletionActivationStrategy(doc, new Position(3, 0)).shouldSuggestTopLevel(), is(false));
    }

    @Test
    public void stringLiteralsTurnCompletionOff() throws BadLocationException {
        // inString puts the statement on its own line inside method m, so any comment sits between
        // that method's brace and the statement.
        assertThat(inString("String s = 'ab|c';"), is(true));
        // The backslash-escaped quote does not close the literal, so the cursor after it is still
        // inside the string.
        assertThat(inString("String s = 'it\\'s |';"), is(true));
        assertThat(inString("String s = 'abc' + x|;"), is(false));
        // Apostrophes inside a line comment or a block comment must not open a literal.
        assertThat(inString("// don't\nString s = x|;"), is(false));
        assertThat(inString("/* it's */ String s = x|;"), is(false));
        // A quoted value inside an inline SOQL query counts as a string literal too.
        assertThat(inString("String s = [SELECT Id FROM Account WHERE Name = '|'];"), is(true));
    }

    @Test
    public void triggerVariableIsFoundOnceADotFollowsIt() throws BadLocationException {
        String trigger = "trigger T on Account (before insert) {\n  Trigger.new.|\n}";
        Document doc = StandardDocument.create(TRIGGER_URI, trigger.replace("|", ""));
        Position cursor = cursor(trigger);

        // The unfinished access: no variable at the cursor yet, so the caller retries with "_();".
        TriggerValidationBasedCompletionActivationStrategy first =
            new TriggerValidationBasedCompletionActivationStrategy(COMPILER, doc, cursor);
        // Here the cursor follows Trigger.new. at column 14, and analysis finds no expression
        // there.
        first.analyze();
        assertThat(first.getExpression().isPresent(), is(false));

        TriggerValidationBasedCompletionActivationStrategy retry = new TriggerValidationBasedCompletionActivationStrategy(
            COMPILER, doc.insert(doc.getLineOffset(1) + cursor.getCharacter(), "_();"),
            new Position(cursor.getLine(), cursor.getCharacter() - 4));
        retry.analyze();
        // The expression found there is Trigger.new, typed by the trigger's SObject as
        // List<Account>.
        assertThat(retry.getExpression().get().getType().getApexName(), is("List<Account>"));

        String noDot = "trigger T on Account (before insert) {\n  Boolean b = Trigger.isInsert|;\n}";
        TriggerValidationBasedCompletionActivationStrategy plain = new TriggerValidationBasedCompletionActivationStrategy(
            COMPILER, StandardDocument.create(TRIGGER_URI, noDot.replace("|", "")), cursor(noDot));
        plain.analyze();
        // With no dot after the trigger variable, no expression is reported even though the cursor
        // touches Trigger.isInsert.
        assertThat(plain.getExpression().isPresent(), is(false));
    }

    @Test
    public void membersAfterADotFollowTheReceiver() throws BadLocationException {
        // Each member's documentation is an empty markdown block, since only the labels are
        // checked.
        MembersContextUtil members = new MembersContextUtil(COMPILER, member -> new MarkupContent("markdown", ""));
        // An instance: the SObject's fields; a type name: its statics.
        assertThat(labels(members, "void m() { Account acct = new Account();\n acct.|\n }"), hasItems("Name", "Id"));
        assertThat(labels(members, "void m() { Account acct = new Account();\n acct.Na|\n }"), hasItem("Name"));
        assertThat(labels(members, "void m() { String.|\n }"), hasItem(startsWith("isBlank(")));
        // A name with no dot yields no member items, and neither does a dot inside a string
        // literal.
        assertThat(labels(members, "void m() { acct|\n }"), is(empty()));
        assertThat(labels(members, "void m() { String s = 'a.|'; }"), is(empty()));

        // A space between the dot and the cursor still counts as a member context, and acct need
        // not be declared for that check.
        String source = wrap("void m() { acct. | }");
        assertThat(members.isMemberContext(StandardDocument.create(CLASS_URI, source.replace("|", "")), cursor(source)),
            is(true));
    }

    @Test
    public void sobjectConstructorArgumentsAreAConstructorContext() throws BadLocationException {
        ConstructorContextUtil constructors = new ConstructorContextUtil(COMPILER);
        String source = wrap("void m() { Account a = new Account(Name = 'x, y', |\n }");
        Document doc = StandardDocument.create(CLASS_URI, source.replace("|", ""));
        List<String> seen = new ArrayList<>();
        // The callback gets the constructed SObject type and the field names already assigned.
        // contains demands exactly Account then Name, so the comma inside 'x, y' does not start
        // another argument.
        constructors.constructorContext(doc, cursor(source), (TypeInfo type, Set<String> used) -> {
            seen.add(type.getApexName());
            seen.addAll(used);
        });
        assertThat(seen, contains("Account", "Name"));
        assertThat(constructors.isConstructorContext(doc, cursor(source)), is(true));

        // A here is the wrapping class itself, which is no SObject, so its constructor's
        // parentheses are not a constructor context.
        String notSObject = wrap("void m() { A a = new A(|\n }");
        assertThat(constructors.isConstructorContext(StandardDocument.create(CLASS_URI, notSObject.replace("|", "")),
            cursor(notSObject)), is(false));
        // The open parenthesis of an ordinary call is not a constructor context, even after a
        // finished new Account() earlier in the line.
        String call = wrap("void m() { Account a = new Account(); foo(|\n }");
        assertThat(constructors.isConstructorContext(StandardDocument.create(CLASS_URI, call.replace("|", "")),
            cursor(call)), is(false));
    }

    private static List<String> labels(MembersContextUtil members, String body) throws BadLocationException {
        String source = wrap(body);
        return members.getMemberCompletionItems(StandardDocument.create(CLASS_URI, source.replace("|", "")),
            cursor(source)).stream().map(CompletionItem::getLabel).collect(Collectors.toList());
    }

    private static Optional<String> prefix(String body) throws BadLocationException {
        return prefixStrategy(body).getCompletionPrefix();
    }

    private static PrefixCompletionActivationStrategy prefixStrategy(String body) {
        String source = wrap(body);
        return new PrefixCompletionActivationStrategy(StandardDocument.create(CLASS_URI, source.replace("|", "")),
            cursor(source));
    }

    private static boolean inString(String statement) throws BadLocationException {
        String source = wrap("void m() {\n " + statement + "\n}");
        StringCompletionActivationStrategy strategy = new StringCompletionActivationStrategy(
            StandardDocument.create(CLASS_URI, source.replace("|", "")), cursor(source));
        strategy.analyze();
        return strategy.isStringLiteral();
    }

    private static String wrap(String body) {
        return "public class A {\n" + body + "\n}";
    }

    private static Position cursor(String source) {
        String before = source.substring(0, source.indexOf('|'));
        return new Position((int) before.chars().filter(c -> c == '\n').count(), before.length() - before.lastIndexOf('\n') - 1);
    }

    /** Compiles a document alone, the other types coming from the compiler's test tables. */
    private static ApexCompilerService testCompiler() {
        // Every interface method reaches this handler. For compile, the source list holds the
        // document's text, and for any other method the list is empty.
        return (ApexCompilerService) Proxy.newProxyInstance(CompletionActivationTest.class.getClassLoader(),
            new Class<?>[] {ApexCompilerService.class}, (proxy, method, args) -> {
                List<SourceFile> sources = method.getName().equals("compile")
                    ? List.of(SourceFile.builder().setBody(((Document) args[0]).getSource()).build())
                    : List.of();
                // Each call builds a fresh compiler over the test symbol tables, with the parser
                // told to ignore hidden tokens and the server compile validation settings applied.
                ApexCompiler compiler = ApexCompiler.builder()
                    .setInput(new CompilationInput(sources, new TestSymbolProvider(), new TestAccessEvaluator(),
                        new TestQueryValidators.Noop(), null, NoopCompilerProgressCallback.get()))
                    .setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.IGNORE)
                    .setValidationSettings(ValidationSettings.getServerCompileSettings())
                    .build();
                // getSymbolResolver returns the fresh compiler context's resolver. Any other
                // method, compile included, runs compilation to the REFERENCES stage and returns
                // the first result.
                if (method.getName().equals("getSymbolResolver")) {
                    return compiler.getCompilerContext().getSymbolResolver();
                }
                return compiler.compile(CompilerStage.REFERENCES).get(0);
            });
    }
}
