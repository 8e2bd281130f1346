/*
 * Lays out a page whose last box is a 200x50 PNG, clicks points inside that image and checks which
 * link, target frame or form submission the Document reports. show replaces the Document's own
 * link listener with one that records each click, so links are recorded and not followed, and
 * polls for up to ten seconds until the image box is at least 200 wide. click turns image pixels
 * into container coordinates through the box origin plus a border width, and delivers the click on
 * the event thread so the count can be compared right after.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BoxImageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private JFrame frame;
    private Document d;
    private final Vector<MouseOverLinkEvent> clicks = new Vector<>();

    @After public void tearDown() { if (frame != null) frame.dispose(); }

    /** Shows the page whose last box is an image and answers that image once it has its size. */
    private BoxImage show(String html) throws Exception {
        // The 200x50 size matches the map COORDS below; the checks need no pixel content, so a
        // blank image serves.
        ImageIO.write(new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("i.png"));
        File page = tmp.newFile("p.html");
        try (FileWriter w = new FileWriter(page)) { w.write(html); }
        d = new Document();
        // Without removing the Document as its own listener, a click would also load the link.
        d.removeMouseOverLinkListener(d);
        d.addMouseOverLinkListener(new MouseOverLinkListener() {
            public void mouseOverLinkClicked(MouseOverLinkEvent e) { clicks.add(e); }
            public void mouseOverLinkEntered(MouseOverLinkEvent e) {}
            public void mouseOverLinkExited(MouseOverLinkEvent e) {}
            public void mouseOverLinkMoved(MouseOverLinkEvent e) {}
        });
        frame = new JFrame();
        frame.add(d);
        frame.setSize(500, 300);
        frame.setVisible(true);
        d.setCurrentLocation(page.toURI().toURL().toString());
        for (int i = 0; i < 200; i++) {
            DocContainer dc = container(d);
            // The width test waits for the image's real size, so clicks land on the laid-out image
            // and not on a smaller box shown before it loads.
            if (dc != null && dc.lastBox() instanceof BoxImage && dc.lastBox().getSize().width >= 200)
                return (BoxImage) dc.lastBox();
            Thread.sleep(50);
        }
        throw new AssertionError("image not laid out");
    }

    private static DocContainer container(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof DocContainer) return (DocContainer) k;
            if (k instanceof Container && container((Container) k) != null) return container((Container) k);
        }
        return null;
    }

    /** Clicks the image at x,y of its own pixels and answers the link the Document was given. */
    private String click(BoxImage b, int x, int y, int frameWidth) throws Exception {
        DocContainer dc = container(d);
        Point o = b.getOrigin();
        int n = clicks.size();
        // invokeAndWait returns only after mouseClicked has run, so any listener event from it is
        // already in clicks.
        EventQueue.invokeAndWait(() -> dc.mouseClicked(new MouseEvent(dc, MouseEvent.MOUSE_CLICKED, 0, 0,
            o.x + frameWidth + x, o.y + frameWidth + y, 1, false)));
        // Answers null when the click produced no event, so a miss shows as null.
        return clicks.size() == n ? null : clicks.lastElement().getLink();
    }

    @Test public void eachMapAreaFollowsItsOwnLink() throws Exception {
        BoxImage b = show("<MAP NAME=m><AREA SHAPE=RECT COORDS='0,0,50,50' HREF=rect.html>"
            + "<AREA SHAPE=CIRCLE COORDS='100,25,20' HREF=circle.html TARGET=side>"
            + "<AREA SHAPE=POLY COORDS='150,0,175,25,150,50,125,25' HREF=poly.html></MAP>"
            + "<P>map <IMG SRC=i.png USEMAP='#m'>");
        // The rectangle spans 0 to 50 on both axes, so 10,40 is inside; an area with no TARGET
        // reports _top.
        assertTrue(click(b, 10, 40, 0).endsWith("/rect.html"));
        assertEquals("_top", clicks.lastElement().getTargetFrame());
        // From the circle's centre 100,25 the point 110,30 lies about 11.2 away, inside radius 20.
        assertTrue(click(b, 110, 30, 0).endsWith("/circle.html"));
        assertEquals("side", clicks.lastElement().getTargetFrame());
        // 150,25 is the centre of the diamond whose corners are 150,0, 175,25, 150,50 and 125,25.
        assertTrue(click(b, 150, 25, 0).endsWith("/poly.html"));
        // 70,5 misses all three: right of the rectangle's x 50, about 36 from the circle's centre,
        // and left of the diamond's x 125.
        assertNull(click(b, 70, 5, 0));
    }

    @Test public void serverMapLinkCarriesTheClickedPoint() throws Exception {
        BoxImage b = show("<A HREF=srv.html>go <IMG SRC=i.png ISMAP></A>");
        // The border width of 2 is added to the container point so the same image pixel is hit,
        // and the query carries the image-relative point, giving ?12,34.
        assertTrue(click(b, 12, 34, 2).endsWith("/srv.html?12,34"));
        assertTrue(click(b, 3, 4, 2).endsWith("/srv.html?3,4"));
    }

    @Test public void imageInputSubmitsTheClickedPoint() throws Exception {
        BoxImage b = show("<FORM ACTION=f.html><INPUT TYPE=HIDDEN NAME=a VALUE=1>"
            + "<INPUT TYPE=IMAGE NAME=go SRC=i.png></FORM>");
        // The hidden field comes first, then the image input's name with .x and .y for the clicked
        // point.
        assertTrue(click(b, 5, 7, 0).endsWith("/f.html?a=1&go.x=5&go.y=7"));
    }
}
