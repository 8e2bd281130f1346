/*
 * Checks parser and layout behaviour by rendering HTML strings into images and comparing pixels.
 * It compares whole images, or finds the first row holding a mostly red or mostly blue pixel. The
 * last test instead loads a file through a Document and reads its title.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JFrame;
import org.junit.Test;

// Pages are laid out in a window that is never shown, then painted into an image.
public class ParserTest {

    private static BufferedImage render(String html) {
        JFrame f = new JFrame();
        Document d = new Document();
        f.getContentPane().add(d);
        f.setSize(300, 200);
        // addNotify makes the frame displayable without showing it, so validate can give the
        // document a size before parsing.
        f.addNotify();
        f.validate();
        d.parseHTMLString(html);
        // The second validate lays out the parsed content before painting.
        f.validate();
        BufferedImage img = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        d.paint(g);
        g.dispose();
        d.dispose();
        f.dispose();
        return img;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        // Assumes equal sizes, which holds because every render uses the same 300x200 frame.
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }

    // First row with a pixel that is mainly red (shift 16) or blue (shift 0), or -1.
    private static int top(BufferedImage img, int shift) {
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                // For shift 16, red must be over 160 while blue (shift 0) and green stay under 90;
                // shift 0 swaps red and blue.
                if ((rgb >> shift & 255) > 160 && (rgb >> (16 - shift) & 255) < 90 && (rgb >> 8 & 255) < 90)
                    return y;
            }
        return -1;
    }

    @Test
    public void liTypeIsReadAsWritten() {
        BufferedImage lower = render("<ol type=a><li>x<li>y</ol>");
        assertFalse(same(lower, render("<ol type=A><li>x<li>y</ol>")));
        // TYPE=a on the list and on its first item draw the same; A differs, so the case is kept.
        assertTrue(same(lower, render("<ol><li type=a>x<li>y</ol>")));
    }

    @Test
    public void bulletTakesTextColour() {
        // The bullet must come out red even though the item's bold run is empty.
        assertTrue(top(render("<body text=#ff0000><ul><li><b></b></ul>"), 16) >= 0);
    }

    @Test
    public void cellValignIsTheCellsOwn() {
        BufferedImage img = render("<table><tr><td>a<br>b<br>c<br>d"
            + "<td valign=top><font color=#ff0000>x</font><td><font color=#0000ff>y</font></table>");
        int red = top(img, 16), blue = top(img, 0);
        assertTrue(red >= 0 && blue > red + 10);
    }

    @Test
    public void headingAfterParagraphKeepsBlockAlign() {
        assertTrue(same(render("<center><p>x</p><h2>H</h2></center>"),
            render("<center><p>x</p><h2 align=center>H</h2></center>")));
    }

    // A parser thread that dies never finishes the page, so render would wait for ever.
    @Test(timeout = 20000)
    public void fontSizeWithoutDigitKeepsParsing() {
        // The red b must still be drawn after two FONT SIZE values that have no digit.
        assertTrue(top(render("<font size=\"\">a</font><font size=+ color=#ff0000>b</font>"), 16) >= 0);
    }

    @Test
    public void metaCharsetRestartsDecoding() throws Exception {
        File f = File.createTempFile("meta", ".html");
        f.deleteOnExit();
        Files.write(f.toPath(), ("<head><meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">"
            + "<title>caf\u00e9 \u20ac</title></head>x").getBytes("UTF-8"));
        Document d = new Document();
        // The document starts with ISO-8859-1; the meta tag must switch decoding to UTF-8 before
        // the title reads correctly.
        d.setEncoding("ISO-8859-1");
        d.setCurrentLocation(f.toURI().toURL().toString());
        d.htmlWait(true);
        assertEquals("caf\u00e9 \u20ac", d.getDocumentTitle());
        d.dispose();
    }
}
