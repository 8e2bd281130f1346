package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pages shown in a Document in a window (needs a display). */
public class DocContainerTest {

	private static final String WORDS = "lorem ipsum dolor sit amet ".repeat(80);

	private JFrame window;
	private Document doc;

	@Before
	public void setUp() throws Exception {
		doc = new Document();
		window = new JFrame();
		window.getContentPane().add(doc);
		window.setSize(400, 300);
		window.setVisible(true);
		settle();
	}

	@After
	public void tearDown() {
		window.dispose();
	}

	private void settle() throws Exception {
		EventQueue.invokeAndWait(() -> {});
		doc.htmlWait(true);
		EventQueue.invokeAndWait(() -> {});
	}

	private File page(String name, String html) throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "doccontainertest");
		dir.mkdirs();
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(html);
		w.close();
		return f;
	}

	private static Component container(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof DocContainer)
				return k;
			if (k instanceof Container && container((Container)k) != null)
				return container((Container)k);
		}
		return null;
	}

	private void mouse(int id, int x, int y) {
		Component c = container(doc);
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false));
	}

	// Wrapped to the viewport's width: no wider than it, many lines high.
	private void assertLaidOut() throws Exception {
		settle();
		assertTrue(doc.getDocumentSize().width <= doc.getViewportSize().width);
		assertTrue(doc.getDocumentSize().height > 10 * 15);
	}

	@Test
	public void stringStreamAndFilePagesAreLaidOut() throws Exception {
		doc.parseHTMLString("<h1>Title</h1><p>" + WORDS);
		assertLaidOut();
		doc.parseHTMLStream(new ByteArrayInputStream(("<ul><li>" + WORDS + "</ul>").getBytes()));
		assertLaidOut();
		assertEquals(-1, doc.search(0, "Title", true));
		File f = page("file.html", "<table border=1><tr><td>" + WORDS + "</td></tr></table>");
		doc.setCurrentLocation(f.toURI().toURL().toString());
		doc.htmlWait(true);
		assertLaidOut();
	}

	@Test
	public void resizeReflows() throws Exception {
		doc.parseHTMLString("<p>" + WORDS);
		settle();
		int h = doc.getDocumentSize().height;
		window.setSize(250, 300);
		window.validate();
		settle();
		assertTrue(doc.getDocumentSize().height > h);
	}

	@Test
	public void linkHoverSetsStatusAndClickLoadsTarget() throws Exception {
		File second = page("second.html", "<h2>Second</h2>");
		File first = page("first.html", "<a href=\"second.html\">next</a> page");
		doc.setCurrentLocation(first.toURI().toURL().toString());
		settle();
		mouse(MouseEvent.MOUSE_MOVED, 12, 14);
		assertEquals(second.toURI().toURL().toString(), doc.getStatusString());
		mouse(MouseEvent.MOUSE_MOVED, 300, 250);
		assertEquals("", doc.getStatusString());
		mouse(MouseEvent.MOUSE_CLICKED, 12, 14);
		settle();
		assertTrue(doc.getDocumentBaseString().endsWith("second.html"));
	}

	@Test
	public void anchorLinkScrollsToAnchor() throws Exception {
		File f = page("anchor.html", "<a href=\"#end\">jump</a><p>" + "line<br>".repeat(100)
			+ "<a name=\"end\">end</a>");
		doc.setCurrentLocation(f.toURI().toURL().toString());
		settle();
		assertEquals(0, doc.getScrollPosition().y);
		mouse(MouseEvent.MOUSE_CLICKED, 12, 14);
		settle();
		assertTrue(doc.getScrollPosition().y > 1000);
	}

	@Test
	public void searchSelectsWordsAndContinues() throws Exception {
		doc.parseHTMLString("<p>alpha beta gamma<p>beta again<table><tr><td>in cell</td></tr></table>"
			+ "<p>" + "line<br>".repeat(100) + "last beta");
		settle();
		assertEquals(1, doc.search(0, "gamma", true));
		assertEquals("gamma", doc.getSelectedText(true));
		assertEquals(1, doc.search(0, "beta", true));
		assertEquals(2, doc.search(1, "beta", true));
		assertEquals("beta", doc.getSelectedText(true));
		assertEquals(3, doc.search(2, "beta", true));
		assertTrue(doc.getScrollPosition().y > 0);
		assertEquals(-1, doc.search(3, "beta", true));
		assertEquals(1, doc.search(0, "in cell", true));
		assertEquals("in cell", doc.getSelectedText(true));
		assertEquals(-1, doc.search(0, "absent", true));
	}

	@Test
	public void dragSelectsText() throws Exception {
		doc.parseHTMLString("alpha beta gamma delta<br>second line");
		settle();
		mouse(MouseEvent.MOUSE_PRESSED, 9, 14);
		for (int y = 14; y < 40; y += 4)
			mouse(MouseEvent.MOUSE_DRAGGED, 300, y);
		assertEquals("alpha beta gamma delta\nsecond line", doc.getSelectedText(true));
	}
}
