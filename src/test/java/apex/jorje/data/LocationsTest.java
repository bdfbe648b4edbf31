package apex.jorje.data;

import apex.common.tuple.IntPair;
import apex.jorje.data.errors.SyntaxError;

import com.google.common.collect.ImmutableList;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

public class LocationsTest {

    @Test
    public void spanRunsFromStartOfFirstToEndOfLast() {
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
        assertThat(SyntaxError._MissingSyntax(loc, "'}'", "';'"), is(not(SyntaxError._MismatchedSyntax(loc, "'}'", "';'"))));
        assertThat(SyntaxError._IllegalLongLiteral(loc), is(not(SyntaxError._IllegalIntegerLiteral(loc))));
    }
}
