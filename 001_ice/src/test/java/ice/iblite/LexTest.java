/*
 * Tests the HTML lexer and the tag attribute reader on strings. tokens writes each token as its
 * type number, an underscore when it had leading space, then its text; a negative type ends the
 * input. From the expected strings, type 2 is text, 3 is a tag and 4 is a comment. Tag tests cover
 * case-insensitive attribute names, quoting, numbers and colours.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.StringReader;
import org.junit.Test;

public class LexTest {

    private static Lex lex(String s, boolean pre) throws Exception {
        Lex lex = new Lex();
        // The preformatted flag is set after start, before any token is read.
        lex.start(new StringReader(s), null);
        lex.setPreformatted(pre);
        return lex;
    }

    private static String tokens(Lex lex) {
        StringBuilder sb = new StringBuilder();
        for (int t; (t = lex.nextToken()) >= 0; )
            sb.append(t).append(lex.hasLeadingSpace() ? "_" : "").append(lex.getText()).append('|');
        return sb.toString();
    }

    @Test
    public void tagsTextCommentsAndEntities() throws Exception {
        Lex lex = lex("<b class=x>a&lt;b</b> <!-- x > y --> &#65;&#x41;&#X42; &copy; &foo; &amp z", false);
        // The comment keeps the > inside it. Numeric entities take decimal, x and X forms. &copy;
        // becomes ©, unknown &foo; stays as written, and &amp without a semicolon still gives &.
        assertEquals("3b class=x|2a|2<|2b|3/b|4_!--|2_A|2A|2B|2_\u00a9|2_&foo;|2_&|2_z|", tokens(lex));
    }

    @Test
    public void rawModeKeepsTagsAndEntities() throws Exception {
        Lex lex = lex("a<b>&amp;", false);
        // Raw mode turns the rest of the input into one text token, so tags and entities pass
        // through unchanged.
        lex.setRaw(true);
        assertEquals("2a<b>&amp;|", tokens(lex));
    }

    @Test
    public void preformattedLineEnds() throws Exception {
        // The first line end after entering PRE is dropped; CRLF is one line end.
        Lex lex = lex("\n  ab c\r\n\n\td", true);
        StringBuilder sb = new StringBuilder();
        while (lex.nextToken() >= 0)
            sb.append(lex.atLineStart() ? "^" : "").append(lex.getText()).append('|');
        // The opening newline is dropped, and each of the two line ends becomes its own token at a
        // line start; the tab before d becomes a space token.
        assertEquals("  ab c|^\n|^\n| |d|", sb.toString());
        // Outside PRE, a newline from &#10; is plain text and does not start a line.
        Lex plain = lex("a &#10; b", false);
        plain.nextToken();
        plain.nextToken();
        assertEquals("\n", plain.getText());
        assertFalse(plain.atLineStart());
    }

    @Test
    public void unescape() {
        assertEquals("x<A&B\u00e9 y", Lex.unescape("x&lt;&#x41;&amp;&#66;&eacute;&bogus;y"));
        // A bare & followed by a space stays as it is.
        assertEquals("a & b", Lex.unescape("a & b"));
    }

    @Test
    public void tagAttributes() {
        Tag t = new Tag("img Src=\"a b.gif\" alt='x=y' WIDTH=50% height = 7 ismap usemap=#m");
        assertEquals("IMG", t.getValue());
        // Attribute names match whatever their case, and quoted values keep their spaces and
        // equals signs.
        assertEquals("a b.gif", t.getAttribute("SRC"));
        assertEquals("x=y", t.getAttribute("alt"));
        assertEquals("50%", t.getAttribute("width"));
        // getInt reads the leading digits of 50%, and an absent attribute gives -1.
        assertEquals(50, t.getInt("WIDTH"));
        assertEquals(7, t.getInt("HEIGHT"));
        assertEquals(-1, t.getInt("BORDER"));
        // The true flag returns the value in upper case.
        assertEquals("#M", t.getAttribute("USEMAP", true));
        // A valueless ISMAP is present but has a null value, and contains matches whole names
        // only, not MAP.
        assertTrue(t.contains("ISMAP"));
        assertFalse(t.contains("MAP"));
        assertNull(t.getAttribute("ISMAP"));
    }

    @Test
    public void colorsAndNumbers() {
        Tag t = new Tag("body bgcolor=#00ff80 text=Navy link=\"c0c0c0\" alink=#zz0000 vlink=#");
        // Hex with #, a colour name and hex without # are all read. Bad hex digits give black, and
        // # alone gives no colour.
        assertEquals(new Color(0, 255, 128), t.getColor("BGCOLOR"));
        assertEquals(new Color(0, 0, 128), t.getColor("TEXT"));
        assertEquals(new Color(192, 192, 192), t.getColor("LINK"));
        assertEquals(Color.black, t.getColor("ALINK"));
        assertNull(t.getColor("VLINK"));
        assertEquals(65, Tag.parseNumber("65"));
        assertEquals(0x41, Tag.parseNumber("x41"));
        assertEquals(0x2014, Tag.parseNumber("X2014"));
        // An x or X prefix makes parseNumber read hex, and parseInt skips a leading space and
        // stops at px.
        assertEquals(12, Tag.parseInt(" 12px"));
    }
}
