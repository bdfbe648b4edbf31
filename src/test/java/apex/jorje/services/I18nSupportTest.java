/*
 * Tests how compiler messages are built from labelled templates and how date, datetime and time
 * literals are parsed. Labels are looked up by key and filled with arguments in order. Parse
 * exceptions take their text from the same labels and compare by error value. DateTimeFormats
 * rejects dates the calendar does not have and datetimes without an offset.
 */
package apex.jorje.services;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;
import apex.jorje.services.datetimes.DateTimeFormats;
import apex.jorje.services.exception.ParseException;

import org.testng.annotations.Test;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.MissingResourceException;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

public class I18nSupportTest {

    @Test
    public void labelsTakeTheirArgumentsInOrder() {
        // The two arguments fill the template's slots in the order given, so swapping them would
        // swap Integer and String in the message.
        assertThat(I18nSupport.getLabel("incompatible.ternary.expression.types", "Integer", "String"),
            is("Incompatible types in ternary expression: Integer, String"));
        // No MessageFormat rules: numbers keep their digits and quotes stay as written.
        assertThat(I18nSupport.getLabel("package.version.invalid", 1000), is("Invalid package version: 1000"));
        // The argument is inserted as written, its single quotes included.
        assertThat(I18nSupport.getLabel("annotation.property.missing", "'iconName'"), is("Missing required property: 'iconName'"));
        // A label with no slots comes back unchanged when no arguments are passed.
        assertThat(I18nSupport.getLabel("expression.too.long"), is("Expression is too long"));
    }

    /**
     * Keys missing from the label bundle raise MissingResourceException rather than returning a
     * default text.
     */
    @Test(expectedExceptions = MissingResourceException.class)
    public void unknownLabelFails() {
        I18nSupport.getLabel("no.such.label");
    }

    @Test
    public void parseErrorsAreWordedFromLabelsAndComparedByValue() {
        // Both errors share one location, so the equality checks below differ in location alone.
        Location loc = Locations.loc(20, 21, 2, 9);
        ParseException missing = ParseException.create(UserError._Syntax(SyntaxError._MissingSyntax(loc, "'}'", "';'")), null);
        ParseException invalidDate = ParseException.create(UserError._Lexical(LexicalError._InvalidDate(loc, "2023-02-30")), null);

        // The label puts ';' first and '}' second, the reverse of the order in which they are
        // passed to MissingSyntax.
        assertThat(missing.getMessage(), is("Missing ';' at '}'"));
        assertThat(missing.getLoc(), is(loc));
        assertThat(invalidDate.getMessage(), is("Invalid date: 2023-02-30"));
        // An exception built anew from an equal error at an equal location equals the first, while
        // one at another location does not, so equality follows the error value, location
        // included.
        assertThat(missing, is(ParseException.create(UserError._Syntax(SyntaxError._MissingSyntax(Locations.loc(20, 21, 2, 9), "'}'", "';'")), null)));
        assertThat(missing, is(not(ParseException.create(UserError._Syntax(SyntaxError._MissingSyntax(Locations.loc(22, 23, 2, 11), "'}'", "';'")), null))));
    }

    @Test
    public void dateTimeLiteralsParseStrictly() {
        // 2024 is a leap year, so 29 February parses.
        assertThat(DateTimeFormats.fromDate("2024-02-29"), is(LocalDate.of(2024, 2, 29)));
        assertThat(DateTimeFormats.fromDateTime("2024-02-29T10:15:30Z").getHour(), is(10));
        // The time keeps its milliseconds and its Z offset when turned back into text.
        assertThat(DateTimeFormats.fromTime("10:15:30.250Z").toString(), is("10:15:30.250Z"));
        // 2023-02-29 falls in a non-leap year and 2024-13-01 has month 13, so both must throw.
        for (String invalid : new String[] {"2023-02-29", "2024-13-01"}) {
            try {
                DateTimeFormats.fromDate(invalid);
                // AssertionError is not a DateTimeException, so it escapes the catch and fails the
                // test if parsing wrongly succeeds.
                throw new AssertionError(invalid);
            } catch (DateTimeException expected) {
                // the lexer turns this into an invalid-date error
            }
        }
    }

    /**
     * A datetime with no trailing Z or offset cannot become an OffsetDateTime, so parsing it
     * throws.
     */
    @Test(expectedExceptions = DateTimeException.class)
    public void dateTimeNeedsAnOffset() {
        OffsetDateTime unused = DateTimeFormats.fromDateTime("2024-02-29T10:15:30");
    }
}
