/*
 * Compiles Apex sources all the way through FullCompileTester and inspects the emitted class
 * bytes. Some tests only need the compile to succeed, others read the bytes back with ASM: the
 * calls helper turns each method's call instructions into owner.name+descriptor strings keyed by
 * the calling method's name, which tests match against the calls expected from a given Apex
 * construct. Inner class outputs are checked with AsmBytecodeVerifier directly.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.common.FullCompileTester;
import apex.jorje.tools.bytecodeVerifier.AsmBytecodeVerifier;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.testng.annotations.Test;

import java.util.ArrayList;
import java.util.List;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.startsWith;

/**
 * The compile through EMIT: every entry kind gives class bytes that pass the verifier, a source
 * with an error gives none, and the emit rules that can go wrong give valid bytecode.
 */
public class EmitTest {
    @Test
    public void classesEmitVerifiedBytes() {
        ApexCompiler compiler = new FullCompileTester()
            .addSources(ApexCompilerTest.SHAPE, ApexCompilerTest.MEASURABLE, ApexCompilerTest.CIRCLE,
                ApexCompilerTest.USER)
            .compileAndAssertSuccess();
        CodeUnit circle = compiler.getCodeUnits().stream()
            .filter(unit -> unit.getName().equals("Circle"))
            .findFirst()
            .get();
        // Circle must emit at least two inner outputs, and each one's bytes go through the
        // verifier.
        assertThat(circle.getOutput().getInnerOutputs().size(), greaterThanOrEqualTo(2));
        circle.getOutput().getInnerOutputs().values()
            .forEach(inner -> new AsmBytecodeVerifier().verify(inner.getBytes()));
    }

    @Test
    public void triggerEmitsVerifiedBytes() {
        new FullCompileTester()
            .addSources("trigger NameTrigger on Account (before insert) {\n"
                + "    for (Account a : Trigger.new) { a.Name = a.Name.trim(); }\n"
                + "}")
            .compileAndAssertSuccess();
    }

    @Test
    public void anonymousBlockEmitsVerifiedBytes() {
        // setAnonymous has the source compiled as top-level statements, an anonymous block, rather
        // than a class.
        new FullCompileTester()
            .setAnonymous()
            .addSources("Integer total = 0;\n"
                + "for (Integer i = 0; i < 3; i++) { total += i; }\n"
                + "System.debug(total);")
            .compileAndAssertSuccess();
    }

    @Test
    public void sourceWithAnErrorEmitsNothing() {
        ApexCompiler compiler = new FullCompileTester()
            .addSources("public class A { void m() { Integer i = 'text'; } }")
            .assertFailures("Illegal assignment from String to Integer");
        // assertFailures checks the message; every unit's output then stays null, as nothing is
        // emitted.
        compiler.getCodeUnits().forEach(unit -> assertThat(unit.getOutput(), nullValue()));
    }

    @Test
    public void wideningAndBoxingInAssignmentAndTernary() {
        // Each line needs a conversion: Integer to Long, Long to Double, Integer to Decimal, a
        // literal boxed into Object, ternaries whose branches differ (Integer and Long, Integer
        // and Decimal, Integer and null), and a Decimal-or-Long ternary returned as Decimal; the
        // compile must still succeed.
        new FullCompileTester()
            .addSources("public class Widen {\n"
                + "    public static Decimal m(Integer i, Long l, Boolean b) {\n"
                + "        Long asLong = i;\n"
                + "        Double asDouble = l;\n"
                + "        Decimal asDecimal = i;\n"
                + "        Object boxed = 1;\n"
                + "        Long mixed = b ? i : l;\n"
                + "        Decimal picked = b ? 1 : 2.5;\n"
                + "        Integer literal = b ? 1 : null;\n"
                + "        return b ? asDecimal : mixed;\n"
                + "    }\n"
                + "}")
            .compileAndAssertSuccess();
    }

    @Test
    public void narrowingAndDateArithmeticCallTheirValueMethods() {
        ApexCompiler compiler = new FullCompileTester()
            .addSources("public class Convert {\n"
                + "    public static Integer narrow(Decimal d) { return (Integer) d; }\n"
                + "    public static Date later(Date d) { d += 2; return d; }\n"
                + "}")
            .compileAndAssertSuccess();
        // The Decimal cast becomes BigDecimal.intValue and Date += 2 becomes LocalDate.plusDays,
        // whose J descriptor shows the Integer widened to long.
        assertThat(calls(compiler.getCodeUnits().get(0)).values(), hasItems("java/math/BigDecimal.intValue()I",
            "java/time/LocalDate.plusDays(J)Ljava/time/LocalDate;"));
    }

    @Test
    public void propertyAccessorsAreCalledExceptInsideThemselves() {
        ApexCompiler compiler = new FullCompileTester()
            .addSources("public class Counter {\n"
                + "    public Integer count { get { return count == null ? 0 : count; } set { count = value; } }\n"
                + "    public List<String> names { get { if (names == null) { names = new List<String>(); } return names; } }\n"
                + "    public Integer bump() { count += 1; names.add('x'); return count; }\n"
                + "}")
            .compileAndAssertSuccess();
        // In bump, count += 1 calls both the getter and the setter, and names.add goes through the
        // names getter; accessor methods appear under names such as "get count".
        Multimap<String, String> calls = calls(compiler.getCodeUnits().get(0));
        assertThat(calls.get("bump"), hasItems("Counter.get count()Ljava/lang/Integer;",
            "Counter.set count(Ljava/lang/Integer;)V"));
        assertThat(calls.get("bump"), hasItem(startsWith("Counter.get names()")));
        // Inside the accessors no method of Counter is called at all, so reading or writing the
        // property there does not go back through its own accessor.
        for (String accessor : new String[] {"get count", "set count", "get names"}) {
            assertThat(calls.get(accessor), not(hasItem(startsWith("Counter."))));
        }
    }

    @Test
    public void exceptionConstructorDeclaredByTheClassIsWrittenOnce() {
        ApexCompiler compiler = new FullCompileTester()
            .addSources("public class MyException extends Exception {\n"
                + "    public MyException(String m) { this(m, (Exception) null); }\n"
                + "}")
            .compileAndAssertSuccess();
        List<String> declared = new ArrayList<>();
        // Collects every method's name and descriptor; returning null skips the method bodies.
        new ClassReader(compiler.getCodeUnits().get(0).getOutput().getBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                declared.add(name + descriptor);
                return null;
            }
        }, 0);
        // The declared String constructor appears exactly once, and a no-argument constructor is
        // present although the source declares none.
        assertThat(declared.stream().filter("<init>(Ljava/lang/String;)V"::equals).count(), is(1L));
        assertThat(declared, hasItem("<init>()V"));
    }

    @Test
    public void builtInCallWithAProfilingTypeTakesTheProfilingString() {
        ApexCompiler compiler = new FullCompileTester()
            .addSources("public class ScoreException extends Exception {\n}",
                "public class ScoreBook {\n"
                + "    public Integer save(List<Account> fresh) {\n"
                + "        Integer saved = 0;\n"
                + "        try {\n"
                + "            insert fresh;\n"
                + "            List<SObject> again = Database.query('SELECT Id FROM Account LIMIT 1');\n"
                + "            saved = fresh.size() + again.size();\n"
                + "        } catch (ScoreException e) {\n"
                + "            System.debug('score problem: ' + e.getMessage());\n"
                + "        } finally {\n"
                + "            System.debug('save finished');\n"
                + "        }\n"
                + "        return saved;\n"
                + "    }\n"
                + "}")
            .compileAndAssertSuccess();
        // Every inner output of both units is run through the verifier, covering the try, catch
        // and finally paths around the DML and query.
        compiler.getCodeUnits().forEach(unit -> unit.getOutput().getInnerOutputs().values()
            .forEach(inner -> new AsmBytecodeVerifier().verify(inner.getBytes())));
        // get(1) is ScoreBook, the second source; its save must call a query method whose
        // parameter list is exactly two Strings, where the Apex call passes one.
        assertThat(calls(compiler.getCodeUnits().get(1)).get("save"), hasItem(allOf(containsString(".query("),
            containsString("(Ljava/lang/String;Ljava/lang/String;)"))));
    }

    @Test
    public void schemaTokenAfterAnSObjectTypeIsMadeFromItsName() {
        ApexCompiler compiler = new FullCompileTester()
            .addSources("public class Describe {\n"
                + "    public static Object m() { return Account.Name.getDescribe(); }\n"
                + "}")
            .compileAndAssertSuccess();
        // The field token Account.Name is typed as Schema SObjectField, so getDescribe is called
        // on that class.
        assertThat(calls(compiler.getCodeUnits().get(0)).get("m"),
            hasItem(startsWith("com/salesforce/api/Schema/SObjectField.getDescribe(")));
    }

    /** The methods each method of the unit's class calls, by caller name. */
    private static Multimap<String, String> calls(CodeUnit unit) {
        // A list multimap keeps repeats and order, so a call made twice is recorded twice;
        // overloads share their caller's name and so share a key.
        Multimap<String, String> calls = ArrayListMultimap.create();
        // Only the unit's top class is read, not its inner outputs.
        new ClassReader(unit.getOutput().getBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String caller, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
                        // Every call instruction, of any opcode, is recorded under the method that
                        // contains it.
                        calls.put(caller, owner + "." + method + desc);
                    }
                };
            }
        }, 0);
        return calls;
    }

    @Test
    public void breakAndContinueInsideTryFinally() {
        // break and continue leave try blocks whose finally must still run, in a for-each, a while
        // and a do-while loop, including a continue straight to the do-while condition.
        new FullCompileTester()
            .addSources("public class Loops {\n"
                + "    public static Integer m(List<Integer> values) {\n"
                + "        Integer total = 0;\n"
                + "        for (Integer v : values) {\n"
                + "            try {\n"
                + "                if (v == null) { continue; }\n"
                + "                if (v > 10) { break; }\n"
                + "                total += v;\n"
                + "            } finally {\n"
                + "                total++;\n"
                + "            }\n"
                + "        }\n"
                + "        while (total < 100) {\n"
                + "            try { total *= 2; if (total > 50) { break; } } finally { total += 1; }\n"
                + "        }\n"
                + "        do { try { total--; continue; } finally { total -= 0; } } while (total > 0);\n"
                + "        return total;\n"
                + "    }\n"
                + "}")
            .compileAndAssertSuccess();
    }

    @Test
    public void forEachOverQuery() {
        // The loop over Account takes a bound :name, and the second loop's variable is a whole
        // List<Account>; both forms must compile.
        new FullCompileTester()
            .addSources("public class Query {\n"
                + "    public static Integer m(String name) {\n"
                + "        Integer n = 0;\n"
                + "        for (Account a : [SELECT Id, Name FROM Account WHERE Name = :name]) { n++; }\n"
                + "        for (List<Account> batch : [SELECT Id FROM Account]) { n += batch.size(); }\n"
                + "        return n;\n"
                + "    }\n"
                + "}")
            .compileAndAssertSuccess();
    }
}
