/*
 * Checks how a StandardDocument maps between line numbers and character offsets when the text
 * mixes "\n", "\r\n" and a lone "\r". It also checks that positions outside the text throw
 * BadLocationException and that insert returns a new document without changing the original.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.Document;

import java.net.URI;

import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.testng.Assert.assertThrows;

public class StandardDocumentTest {

    private static final URI URI_A = URI.create("file:///ws/force-app/main/default/classes/A.cls");
    // Lines start at 0, 15, 32 ("\r\n" ends line 1) and 34 ("\r" ends line 2).
    private static final String TEXT = "public class A\n    void m() {}\r\n}\rx";

    @Test
    public void lineOffsetsFollowEveryKindOfLineEnd() throws BadLocationException {
        Document doc = StandardDocument.create(URI_A, TEXT);
        assertThat(doc.getLineOffset(0), is(0));
        assertThat(doc.getLineOffset(1), is(15));
        assertThat(doc.getLineOffset(2), is(32));
        assertThat(doc.getLineOffset(3), is(34));
        assertThat(doc.getLineNumberOfOffset(14), is(0));
        assertThat(doc.getLineNumberOfOffset(15), is(1));
        assertThat(doc.getLineNumberOfOffset(33), is(2));
        // An offset equal to the text length is still valid and falls on the last line. Only the
        // offsets after it are rejected, as the next test shows.
        assertThat(doc.getLineNumberOfOffset(TEXT.length()), is(3));
    }

    @Test
    public void positionsPastTheEndAreBadLocations() {
        Document doc = StandardDocument.create(URI_A, TEXT);
        assertThrows(BadLocationException.class, () -> doc.getLineOffset(4));
        assertThrows(BadLocationException.class, () -> doc.getLineOffset(-1));
        assertThrows(BadLocationException.class, () -> doc.getLineNumberOfOffset(TEXT.length() + 1));
        // Insert applies the same bounds: the length itself is a valid point to insert at, and one
        // past it is not.
        assertThrows(BadLocationException.class, () -> doc.insert(TEXT.length() + 1, "_"));
    }

    @Test
    public void insertReturnsANewDocumentAndLeavesThisOne() throws BadLocationException {
        Document doc = StandardDocument.create(URI_A, "a\nb", 3);
        Document changed = doc.insert(2, "_();\n");
        assertThat(changed.getSource(), is("a\n_();\nb"));
        assertThat(changed.getUri(), is(URI_A));
        assertThat(changed.getLineOffset(2), is(7));
        assertThat(doc.getSource(), is("a\nb"));
    }
}
