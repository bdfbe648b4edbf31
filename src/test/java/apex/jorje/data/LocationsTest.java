/*
 * Pins how source locations are built and compared. A span of two locations takes the start
 * offset, line and column of the first and the end offset of the last. NONE, null and the
 * locations of identifiers made without one are not real. A pair keys only on line and column, and
 * syntax errors compare by value. Each AST node kind reports a chosen location, traced through a
 * small call, a declaration, an if-else chain and compilation units.
 */
package apex.jorje.data;

import apex.common.tuple.IntPair;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.data.ast.ClassDecl;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.IfBlock;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.data.errors.SyntaxError;

import com.google.common.collect.ImmutableList;
import org.testng.annotations.Test;

import java.util.Optional;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

public class LocationsTest {

    @Test
    public void spanRunsFromStartOfFirstToEndOfLast() {
        // Arguments are read as start offset, end offset, line and column, as the expected span of
        // 100 to 107 at 3:5 shows.
        Location foo = Locations.loc(100, 103, 3, 5);
        Location bar = Locations.loc(104, 107, 3, 9);

        assertThat(Locations.from(foo, bar), is(Locations.loc(100, 107, 3, 5)));
        assertThat(Locations.from(ImmutableList.of(
            Identifiers.newIdentifier(foo, "Foo"),
            Identifiers.newIdentifier(bar, "bar"))), is(Locations.loc(100, 107, 3, 5)));
    }

    @Test
    public void onlySourcePositionsAreReal() {
        assertThat(Locations.isReal(Locations.loc(0, 4, 1, 1)), is(true));
        assertThat(Locations.isReal(Locations.NONE), is(false));
        assertThat(Locations.isReal(null), is(false));
        // An identifier built without a location gets one that isReal rejects, so a name the
        // compiler makes up is not taken for source text.
        assertThat(Locations.isReal(Identifiers.newIdentifier("Schema").getLoc()), is(false));
        assertThat(Locations.NONE, is(not(Locations.ANONYMOUS_BLOCK)));
    }

    @Test
    public void pairKeysDeclarationsByLineAndColumn() {
        assertThat(Locations.toPair(Locations.loc(40, 52, 3, 7)), is(Locations.toPair(Locations.loc(40, 45, 3, 7))));
        assertThat(Locations.toPair(Locations.loc(40, 52, 3, 7)), is(not(IntPair.of(3, 8))));
    }

    @Test
    public void errorsAreComparedByValue() {
        Location loc = Locations.loc(10, 11, 2, 3);
        assertThat(SyntaxError._MissingSyntax(loc, "'}'", "';'"), is(SyntaxError._MissingSyntax(Locations.loc(10, 11, 2, 3), "'}'", "';'")));
        // The location and both strings match, but the kind of error differs, so the two must not
        // be equal.
        assertThat(SyntaxError._MissingSyntax(loc, "'}'", "';'"), is(not(SyntaxError._MismatchedSyntax(loc, "'}'", "';'"))));
        assertThat(SyntaxError._IllegalLongLiteral(loc), is(not(SyntaxError._IllegalIntegerLiteral(loc))));
    }

    @Test
    public void eachNodeKindPointsWhereTheEditorShowsIt() {
        // a.b.foo(x + 1) on line 2, from column 5
        Identifier a = Identifiers.newIdentifier(Locations.loc(20, 21, 2, 5), "a");
        Identifier b = Identifiers.newIdentifier(Locations.loc(22, 23, 2, 7), "b");
        Identifier foo = Identifiers.newIdentifier(Locations.loc(24, 27, 2, 9), "foo");
        Identifier x = Identifiers.newIdentifier(Locations.loc(28, 29, 2, 13), "x");
        // The sum has no location of its own; it reports that of its left operand x, at 2:13.
        Expr sum = Expr._BinaryExpr(Expr._VariableExpr(Optional.empty(), ImmutableList.of(x), false), BinaryOp.ADDITION,
            Expr._LiteralExpr(Locations.loc(32, 33, 2, 17), LiteralType.INTEGER, 1));
        Expr call = Expr._MethodCallExpr(Optional.empty(), ImmutableList.of(a, b, foo), ImmutableList.of(sum), false);

        assertThat("a call points at the method", Locations.from(call), is(foo.getLoc()));
        assertThat("an operation points at its left operand", Locations.from(sum), is(x.getLoc()));
        // A plain variable a.b spans from a's start offset 20 at 2:5 to b's end offset 23.
        assertThat(Locations.from(Expr._VariableExpr(Optional.empty(), ImmutableList.of(a, b), false)), is(Locations.loc(20, 23, 2, 5)));

        // Integer i = 1, j; on line 3
        Identifier integer = Identifiers.newIdentifier(Locations.loc(40, 47, 3, 5), "Integer");
        Identifier j = Identifiers.newIdentifier(Locations.loc(55, 56, 3, 20), "j");
        Stmnt decl = Stmnt._VariableDeclStmnt(VariableDecls._VariableDecls(ImmutableList.of(),
            TypeRefs.newClassTypeRef(ImmutableList.of(integer), ImmutableList.of()),
            ImmutableList.of(VariableDecl._VariableDecl(Identifiers.newIdentifier(Locations.loc(48, 49, 3, 13), "i"), Optional.empty()),
                VariableDecl._VariableDecl(j, Optional.empty()))));
        // The span runs from the type name Integer (offset 40, at 3:5) to j's end at 56; the name
        // i at 48 lies between them and does not change the result.
        assertThat("a declaration spans its type to its last name", Locations.from(decl), is(Locations.loc(40, 56, 3, 5)));

        Stmnt ifElse = Stmnt._IfElseBlock(ImmutableList.of(
            IfBlock._IfBlock(Locations.loc(60, 70, 4, 5), sum, decl),
            IfBlock._IfBlock(Locations.loc(76, 90, 4, 21), sum, decl)), Optional.empty());
        // The span goes from the first block's start at 60 to the second block's end at 90, with
        // the first block's line and column, 4:5.
        assertThat(Locations.from(ifElse), is(Locations.loc(60, 90, 4, 5)));

        Identifier name = Identifiers.newIdentifier(Locations.loc(13, 16, 1, 14), "Foo");
        assertThat("a class unit points at its name", Locations.from(CompilationUnit._ClassDeclUnit(
            ClassDecl._ClassDecl(ImmutableList.of(), name, Optional.empty(), Optional.empty(), ImmutableList.of(), ImmutableList.of()))),
            is(name.getLoc()));
        // Units without a name map to fixed markers: an anonymous block to ANONYMOUS_BLOCK and an
        // invalid declaration to NONE, which an earlier test keeps apart.
        assertThat(Locations.from(CompilationUnit._AnonymousBlockUnit(ImmutableList.of())), is(Locations.ANONYMOUS_BLOCK));
        assertThat(Locations.from(CompilationUnit._InvalidDeclUnit()), is(Locations.NONE));
    }
}
