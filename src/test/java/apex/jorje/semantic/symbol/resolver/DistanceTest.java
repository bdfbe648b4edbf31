/*
 * Checks the resolver's assignment rules against a table of type pairs, and checks overload
 * binding end to end by compiling a small Apex class. The table rows are fed to canAssign one at a
 * time. The overload test gives each overload a different return type, so a wrong binding shows up
 * as an assignment error.
 */
package apex.jorje.semantic.symbol.resolver;

import apex.jorje.semantic.common.FullCompileTester;
import apex.jorje.semantic.common.TestSObjectTypeInfos;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * The type rules the compiler rests on: which values may be assigned where, and which overload a
 * call binds to.
 */
public class DistanceTest {
    /**
     * Each row holds a source type, a target type and whether assigning the first to the second
     * should succeed; widening such as Integer to Long passes while the reverse does not.
     */
    @DataProvider
    public Object[][] assignments() {
        // List types are built here so the table can check that a List of Account goes to a List
        // of SObject, while a List of String does not.
        TypeInfo accounts = GenericTypeInfoFactory.createList(TestSObjectTypeInfos.ACCOUNT);
        TypeInfo records = GenericTypeInfoFactory.createList(TypeInfos.SOBJECT);
        TypeInfo strings = GenericTypeInfoFactory.createList(TypeInfos.STRING);
        return new Object[][] {
            {TypeInfos.INTEGER, TypeInfos.LONG, true},
            {TypeInfos.INTEGER, TypeInfos.DECIMAL, true},
            {TypeInfos.LONG, TypeInfos.INTEGER, false},
            {TypeInfos.STRING, TypeInfos.INTEGER, false},
            {TypeInfos.ID, TypeInfos.STRING, true},
            {TypeInfos.STRING, TypeInfos.OBJECT, true},
            {TestSObjectTypeInfos.ACCOUNT, TypeInfos.SOBJECT, true},
            {TypeInfos.SOBJECT, TestSObjectTypeInfos.ACCOUNT, false},
            {accounts, records, true},
            {strings, records, false},
        };
    }

    @Test(dataProvider = "assignments")
    public void canAssign(TypeInfo from, TypeInfo to, boolean expected) {
        // The description names both types, so a failing row reports which pair went wrong;
        // TypeInfos.OBJECT is passed as the first argument of canAssign for every row.
        assertThat(from.getApexName() + " to " + to.getApexName(),
            Distance.get().canAssign(TypeInfos.OBJECT, from, to), is(expected));
    }

    @Test
    public void callsBindToTheClosestOverload() {
        // Each call's result is assigned to just one type: pick(1) must bind to the Long overload,
        // pick(1.5) to Decimal and pick('text') to Object. Binding to any other overload makes an
        // assignment fail, and with it the compile through the references stage.
        new FullCompileTester()
            .addSources("public class Picker {\n"
                + "    static Integer pick(Long value) { return 1; }\n"
                + "    static String pick(Decimal value) { return ''; }\n"
                + "    static Boolean pick(Object value) { return true; }\n"
                + "    static void use() {\n"
                + "        Integer a = pick(1);\n"
                + "        String b = pick(1.5);\n"
                + "        Boolean c = pick('text');\n"
                + "    }\n"
                + "}")
            .compileAndAssertSuccess(CompilerStage.REFERENCES, false);
    }
}
