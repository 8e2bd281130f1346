/*
 * Shows HTML in a Document in a 400x300 frame and checks layout, loading, caching, searching,
 * selection, scrolling, copying and printing through the Document's public methods and synthetic
 * AWT events. settle alternates empty event-queue turns with htmlWait, so a layout that
 * revalidates the frame has also run before a test measures. mouse and key dispatch events
 * straight to the DocContainer, found by a depth-first search of the Document's children, so their
 * coordinates are in that container's pixels. Pages read from disk are written to one fixed folder
 * under java.io.tmpdir and are left there.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pages shown in a Document in a window (needs a display). */
public class DocContainerTest {

	/**
	 * 80 repeats of 27 characters, 2160 in all, wrap into far more than ten lines at this width.
	 */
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

	// A layout can revalidate the frame (a scroll bar shown), which lays it out once more.
	private void settle() throws Exception {
		// Three rounds give room for a layout, a revalidation it causes and the layout that
		// follows.
		for (int i = 0; i < 3; i++) {
			EventQueue.invokeAndWait(() -> {});
			doc.htmlWait(true);
		}
		// One last turn runs events queued by the final htmlWait.
		EventQueue.invokeAndWait(() -> {});
	}

	private File page(String name, String html) throws Exception {
		// The same folder is used on every run, so a file of the same name is overwritten.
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
		// The click count is 1 only for MOUSE_CLICKED; presses, moves and drags carry 0.
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false));
	}

	private void key(int code, int mods) {
		Component c = container(doc);
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	// Wrapped to the viewport's width: no wider than it, many lines high.
	private void assertLaidOut() throws Exception {
		settle();
		// No wider than the viewport, and over 150 pixels high, that is more than ten lines of 15
		// pixels.
		assertTrue(doc.getDocumentSize().width <= doc.getViewportSize().width);
		assertTrue(doc.getDocumentSize().height > 10 * 15);
	}

	@Test
	public void stringStreamAndFilePagesAreLaidOut() throws Exception {
		doc.parseHTMLString("<h1>Title</h1><p>" + WORDS);
		assertLaidOut();
		doc.parseHTMLStream(new ByteArrayInputStream(("<ul><li>" + WORDS + "</ul>").getBytes()));
		assertLaidOut();
		// -1 shows the stream's page replaced the string's page, so Title is gone.
		assertEquals(-1, doc.search(0, "Title", true));
		File f = page("file.html", "<table border=1><tr><td>" + WORDS + "</td></tr></table>");
		doc.setCurrentLocation(f.toURI().toURL().toString());
		doc.htmlWait(true);
		assertLaidOut();
	}

	// the loader writes the page for its own failed load
	@Test(timeout = 20000)
	public void missingFileShowsCannotConnect() throws Exception {
		doc.setCurrentLocation(new File("/no/such/file.html").toURI().toURL().toString());
		doc.htmlWait(true);
		// search answers 1 when the first match is found, so the error page the loader wrote is
		// showing.
		assertEquals(1, doc.search(0, "Cannot connect", true));
	}

	// A GET without a query is parsed from the page cache; one with a query is fetched.
	@Test
	public void revisitedPageIsParsedFromCache() throws Exception {
		new Browser();	// makes the page cache
		int[] hits = {0};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Each fetch numbers its body, so the text shown tells which fetch it came from.
			byte[] body = ("fetch" + ++hits[0]).getBytes();
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/c.html";
		try {
			// Loading other between visits makes each setCurrentLocation a new page: the plain URL
			// fetches fetch1, ?q fetches fetch2, and the third visit shows fetch1 again from the
			// cache.
			for (String u : new String[] {url, url + "?q", url}) {
				doc.parseHTMLString("other");
				doc.setCurrentLocation(u);
				settle();
			}
		} finally {
			server.stop(0);
		}
		assertEquals(2, hits[0]);
		assertEquals(1, doc.search(0, "fetch1", true));
	}

	// A page that never arrives: stopping it still ends the wait.
	@Test(timeout = 20000)
	public void interruptedPageEndsWait() throws Exception {
		// The socket never accepts or answers, so the load waits on it until htmlInterrupt.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			doc.setCurrentLocation("http://127.0.0.1:" + silent.getLocalPort() + "/");
			// Gives the load time to start before it is stopped.
			Thread.sleep(300);
			doc.htmlInterrupt();
			doc.htmlWait(true);
		}
	}

	// a second chunk waits for the first
	@Test
	public void appendedChunksFollowInOrder() throws Exception {
		doc.htmlClear();
		doc.htmlAppend("<h3>chunk ONE</h3><p>alpha ");
		doc.htmlAppend("beta chunk TWO</p>");
		doc.htmlWait(true);
		assertEquals(1, doc.search(0, "chunk ONE", true));
		// Two chunks join into one paragraph, so alpha and beta are found as one phrase across the
		// seam.
		assertEquals(1, doc.search(0, "alpha beta chunk TWO", true));
	}

	@Test
	public void resizeReflows() throws Exception {
		doc.parseHTMLString("<p>" + WORDS);
		settle();
		int h = doc.getDocumentSize().height;
		EventQueue.invokeAndWait(() -> {
			window.setSize(250, 300);
			window.validate();
		});
		settle();
		// At 250 wide the same words wrap into more lines, so the page grows taller.
		assertTrue(doc.getDocumentSize().height > h);
	}

	@Test
	public void linkHoverSetsStatusAndClickLoadsTarget() throws Exception {
		File second = page("second.html", "<h2>Second</h2>");
		File first = page("first.html", "<a href=\"second.html\">next</a> page");
		doc.setCurrentLocation(first.toURI().toURL().toString());
		settle();
		// 12,14 lies on the link text at the top left; hovering shows the absolute URL, and
		// 300,250 lies off any text, clearing it.
		mouse(MouseEvent.MOUSE_MOVED, 12, 14);
		assertEquals(second.toURI().toURL().toString(), doc.getStatusString());
		mouse(MouseEvent.MOUSE_MOVED, 300, 250);
		assertEquals("", doc.getStatusString());
		mouse(MouseEvent.MOUSE_MOVED, 12, 14);
		mouse(MouseEvent.MOUSE_CLICKED, 12, 14);
		settle();
		assertTrue(doc.getDocumentBaseString().endsWith("second.html"));
		// The status is empty once the next page has loaded.
		assertEquals("", doc.getStatusString());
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
		// A hundred line breaks put the anchor well over 1000 pixels down, so the click must have
		// scrolled to it.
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
		// The first argument is the ordinal of the last match and search answers the next one's,
		// here 2, or -1 after the last.
		assertEquals(2, doc.search(1, "beta", true));
		assertEquals("beta", doc.getSelectedText(true));
		assertEquals(3, doc.search(2, "beta", true));
		// The third beta sits after a hundred lines, so selecting it scrolls the view.
		assertTrue(doc.getScrollPosition().y > 0);
		assertEquals(-1, doc.search(3, "beta", true));
		assertEquals(1, doc.search(0, "in cell", true));
		assertEquals("in cell", doc.getSelectedText(true));
		// a new search starts the table's own search again
		assertEquals(1, doc.search(0, "in cell", true));
		assertEquals(-1, doc.search(0, "absent", true));
	}

	@Test
	public void dragSelectsText() throws Exception {
		doc.parseHTMLString("alpha beta gamma delta<br>second line");
		settle();
		// The press lands inside alpha and the drag goes right and down through the second line,
		// selecting both lines to their ends.
		mouse(MouseEvent.MOUSE_PRESSED, 9, 14);
		for (int y = 14; y < 40; y += 4)
			mouse(MouseEvent.MOUSE_DRAGGED, 300, y);
		assertEquals("alpha beta gamma delta\nsecond line", doc.getSelectedText(true));
	}

	@Test
	public void scrollBarAndKeysScroll() throws Exception {
		doc.parseHTMLString("<form><input value=field></form><p>" + WORDS);
		settle();
		// The input field is the container's first child, a widget placed over the page.
		Component field = ((Container)container(doc)).getComponent(0);
		int fy = field.getY();
		JScrollBar bar = null;
		for (Component k : container(doc).getParent().getComponents())
			if (k instanceof JScrollBar && ((JScrollBar)k).getOrientation() == JScrollBar.VERTICAL)
				bar = (JScrollBar)k;
		assertTrue(bar.isVisible());
		// The bar's maximum is the document height, so its value is the scroll position.
		assertEquals(doc.getDocumentSize().height, bar.getMaximum());
		bar.setValue(100);
		assertEquals(100, doc.getScrollPosition().y);
		// form widgets move with the page
		assertEquals(fy - 100, field.getY());
		// One arrow step is 20 pixels: 100 becomes 120, Page Down adds a viewport height, and Up
		// takes 20 away again.
		key(KeyEvent.VK_DOWN, 0);
		assertEquals(120, doc.getScrollPosition().y);
		key(KeyEvent.VK_PAGE_DOWN, 0);
		assertEquals(120 + doc.getViewportSize().height, doc.getScrollPosition().y);
		assertEquals(bar.getValue(), doc.getScrollPosition().y);
		key(KeyEvent.VK_UP, 0);
		assertEquals(100 + doc.getViewportSize().height, doc.getScrollPosition().y);
	}

	@Test
	public void ctrlCCopiesSelection() throws Exception {
		doc.parseHTMLString("alpha beta gamma");
		settle();
		doc.search(0, "beta gamma", true);
		key(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK);
		// Ctrl+C puts the selection on the system clipboard as a string.
		assertEquals("beta gamma", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// words a wrap puts on two lines stay apart
		doc.parseHTMLString("<p>" + WORDS);
		settle();
		doc.search(0, WORDS.trim(), true);
		// The selection keeps single spaces where the wrap broke lines, so it equals the trimmed
		// text.
		assertEquals(WORDS.trim(), doc.getSelectedText(true));
	}

	// A long page prints over as many pages as its height needs.
	@Test
	public void printsOverSeveralPages() throws Exception {
		doc.parseHTMLString("line<br>".repeat(200));
		settle();
		int[] pages = {0};
		BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		// Each getGraphics call counts as one printed page, all drawn into the same image.
		doc.printDoc(new PrintJob() {
			public Graphics getGraphics() { pages[0]++; return img.getGraphics(); }
			public Dimension getPageDimension() { return new Dimension(300, 400); }
			public int getPageResolution() { return 72; }
			public boolean lastPageFirst() { return false; }
			public void end() {}
		}, true);
		// 400 minus 20 and 40 leaves 340 pixels a page; the count must be at least h/340 rounded
		// up and at most h/320 plus one, so h of 3000 allows 9 or 10.
		int h = doc.getDocumentSize().height, page = 400 - 20 - 40;
		assertTrue(pages[0] + " pages", pages[0] >= (h + page - 1) / page && pages[0] <= h / (page - 20) + 1);
	}
}
