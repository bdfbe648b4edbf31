/*
 * Builds syntax trees by hand with the AST factory methods, prints them with the shared printer
 * factory's expression and statement printers in the standard context, and compares the exact
 * text. The helpers build bare names, string literals, SOQL field identifiers, columns and
 * numbers, using empty locations where a location is asked for, which keeps each tree short. The
 * cases cover bracketing by precedence and grouping, a field declaration with modifiers and a list
 * literal, nested generic type names, and a SOQL query with a bind and a distance function.
 */
package apex.jorje.services.printers;

import apex.jorje.data.Identifiers;
import apex.jorje.data.Locations;
import apex.jorje.data.TypeRefBuilder;
import apex.jorje.data.ast.AssignmentOp;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.ast.Modifier;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.data.soql.ColonExpr;
import apex.jorje.data.soql.DistanceFunctionExpr;
import apex.jorje.data.soql.FieldExpr;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.data.soql.FromExpr;
import apex.jorje.data.soql.Geolocation;
import apex.jorje.data.soql.NumberClause;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.QueryOp;
import apex.jorje.data.soql.QueryValue;
import apex.jorje.data.soql.SelectExpr;
import apex.jorje.data.soql.WhereCompoundOp;
import apex.jorje.data.soql.WhereExpr;

import com.google.common.collect.ImmutableList;
import org.testng.annotations.Test;

import java.math.BigDecimal;
import java.util.Optional;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

public class PrinterTest {
    /**
     * Obtained once from PrinterUtil and shared by every test.
     */
    private static final PrinterFactory FACTORY = PrinterUtil.get().getFactory();

    @Test
    public void expressionsAreBracketedOnlyWhereTheTreeNeedsIt() {
        Expr sum = Expr._BinaryExpr(var("a"), BinaryOp.ADDITION, var("b"));
        // An addition under a multiplication needs brackets to keep its grouping. The reverse tree
        // prints bare because * already binds tighter than +.
        assertThat(print(Expr._BinaryExpr(sum, BinaryOp.MULTIPLICATION, var("c"))), is("(a + b) * c"));
        assertThat(print(Expr._BinaryExpr(var("a"), BinaryOp.ADDITION,
            Expr._BinaryExpr(var("b"), BinaryOp.MULTIPLICATION, var("c")))), is("a + b * c"));

        Expr ternary = Expr._TernaryExpr(var("c"), var("a"), var("b"));
        // Assignments group to the right, so an assignment nested as the right operand prints
        // without brackets, and so does the ternary on its right.
        assertThat(print(Expr._AssignmentExpr(var("x"), AssignmentOp.EQUALS,
            Expr._AssignmentExpr(var("y"), AssignmentOp.ADDITION_EQUALS, ternary))), is("x = y += c ? a : b"));
        // A ternary used as the condition is bracketed, while one in the else branch is not, since
        // ternaries group to the right.
        assertThat(print(Expr._TernaryExpr(ternary, var("d"), Expr._TernaryExpr(var("e"), var("f"), var("g")))),
            is("(c ? a : b) ? d : e ? f : g"));
        // An assignment used as the target of another assignment sits on the left, against the
        // grouping, so it gets brackets.
        assertThat(print(Expr._AssignmentExpr(Expr._AssignmentExpr(var("x"), AssignmentOp.EQUALS, var("y")),
            AssignmentOp.EQUALS, var("z"))), is("(x = y) = z"));
        // A binary expression as a method receiver is bracketed, while a plain variable receiver,
        // as in a.b below, is not.
        assertThat(print(Expr._MethodCallExpr(Optional.of(sum), ImmutableList.of(Identifiers.newIdentifier("format")),
            ImmutableList.of(), false)), is("(a + b).format()"));
        assertThat(print(Expr._VariableExpr(Optional.of(var("a")), ImmutableList.of(Identifiers.newIdentifier("b")),
            false)), is("a.b"));
    }

    @Test
    public void extractedConstantPrintsAsAFieldDeclaration() {
        Expr values = Expr._NewExpr(Locations.NONE, NewObject._NewListLiteral(TypeRefBuilder.type("List<String>"),
            ImmutableList.of(string("a"), string("b"))));
        // Modifiers print in list order, then the type, name and initializer. The list literal
        // prints its elements in braces as single-quoted strings.
        Stmnt constant = Stmnt._VariableDeclStmnt(VariableDecls._VariableDecls(
            ImmutableList.of(Modifier._PrivateModifier(Locations.NONE), Modifier._StaticModifier(Locations.NONE),
                Modifier._FinalModifier(Locations.NONE)),
            TypeRefBuilder.type("List<String>"),
            ImmutableList.of(VariableDecl._VariableDecl(Identifiers.newIdentifier("v1"), Optional.of(values)))));

        assertThat(FACTORY.stmntPrinter().print(constant, PrintContexts.standard()),
            is("private static final List<String> v1 = new List<String>{'a', 'b'};"));
    }

    @Test
    public void nestedTypeNamesPrintBackAsWritten() {
        // The type is given with no space after the comma, but the printer adds one. Both
        // declarators share the type, and the second's initializer refers to the first, giving "m,
        // n = m".
        Stmnt decl = Stmnt._VariableDeclStmnt(VariableDecls._VariableDecls(ImmutableList.of(),
            TypeRefBuilder.type("Map<String,List<Outer.Inner[]>>"),
            ImmutableList.of(VariableDecl._VariableDecl(Identifiers.newIdentifier("m"), Optional.empty()),
                VariableDecl._VariableDecl(Identifiers.newIdentifier("n"), Optional.of(var("m"))))));

        assertThat(FACTORY.stmntPrinter().print(decl, PrintContexts.standard()),
            is("Map<String, List<Outer.Inner[]>> m, n = m;"));
    }

    @Test
    public void queryWithBindAndDistancePrintsBack() {
        // Numbers are built from decimal strings, so 37.7 and -122.4 print exactly as given.
        FieldExpr distance = FieldExpr._FieldDistance(DistanceFunctionExpr._DistanceFunctionExpr(Locations.NONE,
            field("Loc__c"),
            Geolocation._GeolocationLiteral(Locations.NONE, number("37.7"), number("-122.4")),
            "mi"));
        WhereExpr where = WhereExpr._WhereCompoundExpr(WhereCompoundOp.AND, ImmutableList.of(
            WhereExpr._WhereOpExpr(FieldExpr._FieldPath(field("Name")), QueryOp.EQUAL,
                QueryValue._QueryBind(ColonExpr._ColonExpr(Locations.NONE, var("n")))),
            WhereExpr._WhereOpExpr(distance, QueryOp.LESS_THAN,
                QueryValue._QueryLiteral(Locations.NONE, LiteralType.INTEGER, 20))));
        // The query takes its parts by position, and only the select list, FROM, WHERE and the
        // limit of 10 are filled. Every other part is empty, so only those four clauses are
        // expected in the output.
        Query query = Query._Query(Locations.NONE,
            ImmutableList.of(column("Id"), column("Name")),
            ImmutableList.of(FromExpr._FromExpr(field("Account"), Optional.empty())),
            Optional.empty(), Optional.of(where), ImmutableList.of(), Optional.empty(), Optional.empty(),
            ImmutableList.of(), Optional.of(number("10")), Optional.empty(), Optional.empty(),
            ImmutableList.of(), ImmutableList.of());

        // The whole query prints inside square brackets, as inline SOQL in Apex source.
        assertThat(print(Expr._SoqlExpr(Locations.NONE, "", query)),
            is("[SELECT Id, Name FROM Account WHERE Name = :n"
                + " AND DISTANCE(Loc__c, GEOLOCATION(37.7, -122.4), 'mi') < 20 LIMIT 10]"));
    }

    private static String print(Expr expr) {
        return FACTORY.exprPrinter().print(expr, PrintContexts.standard());
    }

    private static Expr var(String name) {
        // A one-segment name with no receiver, which prints as the bare name.
        return Expr._VariableExpr(Optional.empty(), ImmutableList.of(Identifiers.newIdentifier(name)), false);
    }

    private static Expr string(String value) {
        // The value is given without quotes, and the printer adds the single quotes seen in the
        // expected text.
        return Expr._LiteralExpr(Locations.NONE, LiteralType.STRING, value);
    }

    private static FieldIdentifier field(String name) {
        return FieldIdentifier._FieldIdentifier(Optional.empty(), Identifiers.newIdentifier(name));
    }

    private static SelectExpr column(String name) {
        return SelectExpr._SelectColumnExpr(FieldExpr._FieldPath(field(name)), Optional.empty());
    }

    private static NumberClause number(String value) {
        // BigDecimal from a string keeps the digits as written, so "37.7" stays 37.7 instead of
        // becoming a binary double approximation.
        return NumberClause._NumberLiteral(Locations.NONE, new BigDecimal(value));
    }
}
