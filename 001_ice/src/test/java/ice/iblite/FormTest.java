/*
 * Tests HTML form submission end to end. A local HTTP server returns one page with two forms for
 * every path and records each request to /r, while a Document in a window loads that page. Helpers
 * find Swing widgets by button label or current text and act on them on the event thread. The test
 * then reads the recorded request line to check the query or body that each form built.
 */
package ice.iblite;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.swing.*;
import org.junit.*;

public class FormTest {
    /**
     * Each widget kind appears once: text, password, a checked and an unchecked box, a radio group
     * with its second choice checked, a select, a textarea holding an entity, a hidden field and a
     * named submit. The second form uses POST and has a reset and an unnamed submit.
     */
    private static final String PAGE = "<FORM ACTION=r><INPUT NAME=t VALUE=a><INPUT TYPE=PASSWORD NAME=p VALUE=b>"
        + "<INPUT TYPE=CHECKBOX NAME=c VALUE=1 CHECKED><INPUT TYPE=CHECKBOX NAME=d VALUE=2>"
        + "<INPUT TYPE=RADIO NAME=r VALUE=x><INPUT TYPE=RADIO NAME=r VALUE=y CHECKED>"
        + "<SELECT NAME=s><OPTION>o1<OPTION SELECTED>o2</SELECT><TEXTAREA NAME=ta ROWS=3 COLS=30>a&amp;b</TEXTAREA>"
        + "<INPUT TYPE=HIDDEN NAME=h VALUE=h1><INPUT TYPE=SUBMIT NAME=go VALUE=G></FORM>"
        + "<FORM ACTION=r METHOD=POST><INPUT NAME=t VALUE='x y'><INPUT TYPE=RESET VALUE=R>"
        + "<INPUT TYPE=SUBMIT VALUE=P></FORM>";
    /**
     * Filled on the server thread as method, raw query and body joined by spaces; poll hands each
     * entry to the test thread.
     */
    private final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
    private HttpServer server;
    private final JFrame frame = new JFrame();
    private final Document d = new Document();

    @After public void tearDown() {
        frame.dispose();
        server.stop(0);
    }

    private static Component find(Container c, Predicate<Component> p) {
        for (Component k : c.getComponents()) {
            // Searches depth first in component order and tests each child before looking inside
            // it, so the first match wins; returns null when nothing matches.
            Component f = p.test(k) ? k : k instanceof Container ? find((Container) k, p) : null;
            if (f != null) return f;
        }
        return null;
    }

    private void click(String label) throws Exception {
        JButton b = (JButton) find(d, k -> k instanceof JButton && label.equals(((JButton) k).getText()));
        EventQueue.invokeAndWait(b::doClick);
    }

    private void type(String old, String text) throws Exception {
        // Finds the field by its current text, so old must pick out one field; "a" is the first
        // form's text field t.
        JTextField f = (JTextField) find(d, k -> k instanceof JTextField && old.equals(((JTextField) k).getText()));
        EventQueue.invokeAndWait(() -> f.setText(text));
    }

    @Test public void formsSendTheirWidgetsByGetAndPost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the page, so both the start URL /f and the form ACTION r load it; only
        // /r is recorded.
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/r"))
                got.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + new String(ex.getRequestBody().readAllBytes()));
            byte[] b = PAGE.getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        frame.add(d);
        frame.setSize(700, 300);
        frame.setVisible(true);
        String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/f";
        d.setCurrentLocation(page);
        d.htmlWait(true);
        // ROWS and COLS of text show, with no bars
        JScrollPane ta = (JScrollPane) find(d, k -> k instanceof JScrollPane);
        // Lays the scroll pane out before its bars and extent are read.
        EventQueue.invokeAndWait(ta::validate);
        assertFalse(ta.getVerticalScrollBar().isVisible() || ta.getHorizontalScrollBar().isVisible());
        assertEquals(ta.getViewport().getView().getPreferredSize(), ta.getViewport().getExtentSize());
        type("a", "a b");
        click("G");
        // The unchecked box d is left out, the radio group sends only y, the textarea's a&amp;b is
        // decoded and then sent as a%26b, and the named submit adds go=G; the empty body leaves
        // the trailing space.
        assertEquals("GET t=a+b&p=b&c=1&r=y&s=o2&ta=a%26b&h=h1&go=G ", got.poll(10, TimeUnit.SECONDS));
        d.setCurrentLocation(page);
        d.htmlWait(true);
        type("x y", "z");
        click("R");
        click("P");
        // Reset puts x y back after z was typed, and the unnamed submit adds no pair; POST puts
        // the fields in the body, so the raw query is null.
        assertEquals("POST null t=x+y", got.poll(10, TimeUnit.SECONDS));
    }
}
