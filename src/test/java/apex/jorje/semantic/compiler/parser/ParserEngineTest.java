/*
 * Parses Apex sources through ParserEngine and checks the trees it builds, the source locations on
 * them, the comments it keeps, how SOQL forms print back, and the errors it reports. Locations.loc
 * takes a start index, an end index one past the last character, a line and a column, lines and
 * columns counting from 1. Broken sources come back as parse errors in the output rather than as
 * thrown exceptions, and the last test pins entries of the generated parser's token table.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Locations;
import apex.jorje.data.ast.AnnotationParameter;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.ClassDecl;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.Modifier;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.soql.DataCategory;
import apex.jorje.data.soql.DataCategoryOperator;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.QueryValue;
import apex.jorje.data.soql.SelectExpr;
import apex.jorje.data.soql.WhereExpr;
import apex.jorje.data.soql.WithClause;
import apex.jorje.parser.impl.ApexParser;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.services.exception.ParseException;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import java.util.List;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasToString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

public class ParserEngineTest {
    private static final String CLASS = "/** Accounts by name. */\n"
        + "public with sharing class AccountFinder {\n"
        + "    public Integer count { get; private set; }\n"
        + "\n"
        + "    public List<Account> find(String name) {\n"
        + "        // exact match first\n"
        + "        List<Account> found = [SELECT Id, Name FROM Account WHERE Name = :name LIMIT 10];\n"
        + "        switch on found.size() {\n"
        + "            when 0 { count = 0; }\n"
        + "            when else { count = found.size(); }\n"
        + "        }\n"
        + "        return found;\n"
        + "    }\n"
        + "}\n";

    @Test
    public void namedClassParsesWithLocationsAndComments() {
        // COLLECT_COMMENTS keeps comments in the hidden-token map and NEW picks the SOQL parser
        // type; the other tests use the one-argument parse.
        ParserOutput output = ParserEngine.get(ParserEngine.Type.NAMED).parse(source(CLASS),
            ParserEngine.HiddenTokenBehavior.COLLECT_COMMENTS, ParserEngine.SoqlParserType.NEW);

        assertThat(output.getParseErrors(), is(empty()));
        CompilationUnit.ClassDeclUnit unit = (CompilationUnit.ClassDeclUnit) output.getUnit();
        assertThat(unit.body.name.getValue(), is("AccountFinder"));
        // The unit's location is its class name: the first line is 25 characters with its newline,
        // "public with sharing class " adds 26, so AccountFinder starts at 51, column 27, and its
        // 13 letters end at 64.
        assertThat(Locations.from(unit), is(Locations.loc(51, 64, 2, 27)));
        assertThat(unit.body.members.get(0), instanceOf(BlockMember.PropertyMember.class));

        // Member 1 is the find method; its statements are the query declaration, the switch with
        // its when 0 and when else blocks, and the return.
        List<Stmnt> body = ((Stmnt.BlockStmnt) ((BlockMember.MethodMember) unit.body.members.get(1)).methodDecl.stmnt.get()).stmnts;
        Expr query = ((Stmnt.VariableDeclStmnt) body.get(0)).variableDecls.decls.get(0).expr.get();
        assertThat(query, instanceOf(Expr.SoqlExpr.class));
        assertThat(((Expr.SoqlExpr) query).rawQuery, is("SELECT Id, Name FROM Account WHERE Name = :name LIMIT 10"));
        assertThat(((Stmnt.SwitchStmnt) body.get(1)).whenBlocks.size(), is(2));
        assertThat(Locations.from(body.get(2)), is(Locations.loc(CLASS.indexOf("return"), CLASS.indexOf("return found;") + 13, 12, 9)));
        // Comments are kept by where they start.
        assertThat(output.getHiddenTokenMap().keySet(), contains(0, CLASS.indexOf("// exact")));
    }

    @Test
    public void triggerParsesItsTargetAndUsages() {
        ParserOutput output = ParserEngine.get(ParserEngine.Type.NAMED).parse(source(
            "trigger AccountTrigger on Account (before insert, after update) {\n"
                + "    for (Account a : Trigger.new) { a.Name = a.Name.trim(); }\n"
                + "}"));

        assertThat(output.getParseErrors(), is(empty()));
        CompilationUnit.TriggerDeclUnit unit = (CompilationUnit.TriggerDeclUnit) output.getUnit();
        // The trigger's location is its name: "trigger " is 8 characters, and AccountTrigger's 14
        // end at 22.
        assertThat(Locations.from(unit), is(Locations.loc(8, 22, 1, 9)));
        assertThat(unit.target.get(0).getValue(), is("Account"));
        // Usages print as written, in the order declared.
        assertThat(unit.usages, contains(hasToString("before insert"), hasToString("after update")));
        assertThat(((BlockMember.StmntBlockMember) unit.members.get(0)).stmnt, instanceOf(Stmnt.ForLoop.class));
    }

    @Test
    public void anonymousBlockParsesEachStatement() {
        // ANONYMOUS parses bare statements, each one a member of the block.
        ParserOutput output = ParserEngine.get(ParserEngine.Type.ANONYMOUS).parse(source("Integer i = 1;\nSystem.debug(i + 2);"));

        assertThat(output.getParseErrors(), is(empty()));
        List<BlockMember> members = ((CompilationUnit.AnonymousBlockUnit) output.getUnit()).members;
        assertThat(members.size(), is(2));
        Stmnt call = ((BlockMember.StmntBlockMember) members.get(1)).stmnt;
        assertThat("a call points at its method name", Locations.from(((Stmnt.ExpressionStmnt) call).expr),
            is(Locations.loc(22, 27, 2, 8)));
    }

    @Test
    public void laterParserFormsParseAndPrintBack() {
        String query = "SELECT Id FROM Opportunity WHERE Amount > USD5000.50 AND Amount IN (EUR1.5, JPY100)";
        // The annotation's two parameters have no comma between them, and the WHERE clause
        // compares amounts with currency-prefixed literals.
        String body = "@VisibleApiVersion(minApiVersion=50 maxApiVersion=-1)\npublic class Foo { Object o = [" + query + "]; }";
        ParserOutput output = ParserEngine.get(ParserEngine.Type.NAMED).parse(source(body));

        assertThat(output.getParseErrors(), is(empty()));
        ClassDecl decl = ((CompilationUnit.ClassDeclUnit) output.getUnit()).body;
        List<AnnotationParameter> parameters = ((Modifier.Annotation) decl.modifiers.get(0)).parameters;
        AnnotationValue max = ((AnnotationParameter.AnnotationKeyValue) parameters.get(1)).value;
        // body's first line starts at index 0, so the column of -1 is its index plus 1.
        assertThat("a number is held as written", max, is(AnnotationValue._StringAnnotationValue(
            Locations.loc(body.indexOf("-1"), body.indexOf("-1") + 2, 1, body.indexOf("-1") + 1), "-1")));

        // The field's initializer is the SOQL expression; its WHERE is a compound of the >
        // comparison and the IN list.
        Expr.SoqlExpr soql = (Expr.SoqlExpr) ((BlockMember.FieldMember) decl.members.get(0)).variableDecls.decls.get(0).expr.get();
        List<WhereExpr> conditions = ((WhereExpr.WhereCompoundExpr) soql.query.where.get()).exprs;
        QueryValue amount = ((WhereExpr.WhereOpExpr) conditions.get(0)).value;
        assertThat(amount, is(QueryValue._QueryCurrency(
            Locations.loc(body.indexOf("USD"), body.indexOf("USD") + 10, 2, body.indexOf("USD") - body.indexOf("public") + 1), "USD5000.50")));
        assertThat(((WhereExpr.WhereOpExprs) conditions.get(1)).values.get(0), instanceOf(QueryValue.QueryCurrency.class));
        // Printing the parsed query with the standard context must give back the exact text.
        assertThat(PrinterUtil.get().getFactory().queryPrinter().print(soql.query, PrintContexts.standard()), is(query));
        // A TYPEOF select with two WHEN branches and an ELSE, plus a data-category filter whose
        // second category uses ABOVE_OR_BELOW over two values, parsed as an anonymous block.
        String typeOf = "SELECT TYPEOF What WHEN Account THEN Phone, Name WHEN User THEN Email ELSE Name END FROM Event"
            + " WITH DATA CATEGORY Geography__c AT usa__c AND Product__c ABOVE_OR_BELOW (mobile__c, phone__c)";
        ParserOutput anonymous = ParserEngine.get(ParserEngine.Type.ANONYMOUS).parse(source("Object o = [" + typeOf + "];"));
        assertThat(anonymous.getParseErrors(), is(empty()));
        Stmnt declaration = ((BlockMember.StmntBlockMember) ((CompilationUnit.AnonymousBlockUnit) anonymous.getUnit()).members.get(0)).stmnt;
        Query typeOfQuery = ((Expr.SoqlExpr) ((Stmnt.VariableDeclStmnt) declaration).variableDecls.decls.get(0).expr.get()).query;
        SelectExpr.SelectTypeOf select = (SelectExpr.SelectTypeOf) typeOfQuery.select.get(0);
        assertThat(select.whens.size(), is(2));
        assertThat(select.elseFields.get().size(), is(1));
        List<DataCategory> categories = ((WithClause.WithDataCategories) typeOfQuery.with.get(0)).categories;
        assertThat(categories.get(1).op, is(DataCategoryOperator.ABOVE_OR_BELOW));
        assertThat(categories.get(1).categories.size(), is(2));
        assertThat(PrinterUtil.get().getFactory().queryPrinter().print(typeOfQuery, PrintContexts.standard()), is(typeOf));
        // Only a dot written right after the currency's digits joins it.
        assertThat(ParserEngine.get(ParserEngine.Type.NAMED).parse(source(body.replace("USD5000.50", "USD5000. 50")))
            .getParseErrors().get(0).getMessage(), is("Unexpected token '50'."));
    }

    @DataProvider
    public Object[][] badSources() {
        return new Object[][] {
            {"public class Foo { Integer x = 1 }", "Missing ; at '}'", 33},
            {"public class Foo { void m() { Integer x = (1 + 2; } }", "Missing ) at ';'", 48},
            {"public class Foo { void m() { x = 1 +; } }", "Unexpected token ';'.", 37},
            {"public class Foo { Integer x = 99999999999; }", "Illegal integer", 31},
            {"public class Foo { Long x = 99999999999999999999L; }", "Illegal long", 28},
            {"public class Foo { Decimal d = 1.000000000000000000000000000000000000000000000000001; }", "Illegal decimal", 31},
            {"public class Foo { String s = 'abc; }", "Unterminated string", 30},
            {"public class Foo { String s = 'a\\qb'; }", "Invalid string literal a\\qb: illegal character sequence \\q", 30},
            {"public class Foo { Date d = 2023-02-30; }", "Invalid date: 2023-02-30", 28},
            {"public class Foo { void m() { # } }", "Unrecognized symbol: '#'", 30},
            {"public foo sharing class Foo {}", "Unexpected token foo.", 7},
            {"public class Foo { void m() { insert as wrong a; } }", "Unexpected token wrong.", 40},
            {"public class Foo { Object a = [SELECT Id FROM Account USING bogus Everything]; }", "Unexpected token 'bogus'.", 60},
        };
    }

    @Test(dataProvider = "badSources")
    public void errorsAreReportedWithTheirLocationWithoutThrowing(String body, String message, int startIndex) {
        // Later errors, if any, are not checked.
        List<ParseException> errors = ParserEngine.get(ParserEngine.Type.NAMED).parse(source(body)).getParseErrors();

        assertThat(errors.get(0).getMessage(), is(message));
        assertThat(errors.get(0).getLoc().getStartIndex(), is(startIndex));
    }

    @Test
    public void hardCodedTokenNumbersKeepTheirTokens() {
        // Each checked index must still name the same token, so a grammar change that renumbers
        // these tokens fails here.
        assertThat(ApexParser.tokenNames.length, greaterThanOrEqualTo(175));
        assertThat(ApexParser.tokenNames[39], is("DATE_LITERAL"));
        assertThat(ApexParser.tokenNames[41], is("DATETIME_LITERAL"));
        assertThat(ApexParser.tokenNames[159], is("STRING_LITERAL"));
        assertThat(ApexParser.tokenNames[168], is("TIME_LITERAL"));
        assertThat(ApexParser.tokenNames[152], is("SEMICOLON"));
        assertThat(ApexParser.tokenNames[174], is("TRIPLE_EQUALS"));
    }

    private static SourceFile source(String body) {
        return SourceFile.builder().setBody(body).build();
    }
}
