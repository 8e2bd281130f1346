/*
 * Loads framesets from files in a temporary folder into a Browser in a real window and checks the
 * frame tree, the frame layout, link targets, history, reloads, and the property events the
 * browser fires. Each action is followed by waitAll, which waits for parsing from the top frame
 * and then validates the window so that frame bounds are real. Frame contents are checked with
 * each frame's own text search, which is reached through mainFrameInfo.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Frameset pages, links into frames, history and reloads in a Browser in a window (needs a display). */
public class FrameInfoTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private JFrame window;
	private Browser doc;
	/**
	 * Every property change, kept as "name=value" so tests can look for one with contains.
	 */
	private Vector events = new Vector();

	@Before
	public void setUp() throws Exception {
		// An outer COLS frameset holds left and a nested ROWS frameset, which holds main and an
		// unnamed bottom frame.
		page("index.html", "<html><head><title>Frames</title></head><frameset cols=\"30%,*\">"
				+ "<frame src=\"left.html\" name=\"left\"><frameset rows=\"100,*\">"
				+ "<frame src=\"main.html\" name=\"main\"><frame src=\"bottom.html\">"
				+ "</frameset></frameset></html>");
		page("left.html", "leftpage <a href=\"p2.html\" target=\"main\">two</a>");
		page("main.html", "<title>Main Title</title>mainpage");
		page("bottom.html", "bottompage");
		page("p2.html", "pagetwo");
		page("p3.html", "pagethree");
		doc = new Browser();
		doc.addPropertyChangeListener(e -> events.addElement(e.getPropertyName() + "=" + e.getNewValue()));
		window = new JFrame();
		window.getContentPane().add(doc);
		window.setSize(600, 400);
		window.setVisible(true);
	}

	@After
	public void tearDown() {
		window.dispose();
	}

	private File page(String name, String html) throws Exception {
		File f = new File(dir.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(html.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private String url(String name) {
		return new File(dir.getRoot(), name).toURI().toString();
	}

	private void waitAll() throws Exception {
		// Sets the current frame back to _top before waiting, since some tests move it to an inner
		// frame.
		doc.setCurrentFrame("_top");
		doc.htmlWait(true);
		// the frames are placed by the window's next validation
		EventQueue.invokeAndWait(window::validate);
	}

	// the parser reports its progress after the page is laid out, so the event may come later
	private boolean await(String event) throws Exception {
		// Polls up to 200 times at 10 ms, about two seconds, and then reports whether the event
		// came.
		for (int i = 0; i < 200 && !events.contains(event); i++)
			Thread.sleep(10);
		return events.contains(event);
	}

	private boolean shows(String frame, String word) {
		// A positive result from searching at offset 0 counts as the word being shown.
		return doc.mainFrameInfo.findFrame(frame).search(0, word) > 0;
	}

	private void click(String frame, String link, String target) throws Exception {
		// Fires the click that a link in that frame would fire; a null target keeps the page in
		// the clicking frame, as the later test shows.
		doc.mainFrameInfo.findFrame(frame).fireLinkEvent(MouseOverLinkEvent.MOUSE_CLICKED, link, target, null, null);
		waitAll();
	}

	private void loadFrameset() throws Exception {
		doc.gotoLocation(url("index.html"));
		waitAll();
	}

	@Test
	public void framesetWithNestedFramesetLoads() throws Exception {
		loadFrameset();
		Vector names = doc.getFrameNames();
		assertEquals(5, names.size());
		assertEquals("_top", names.elementAt(0));
		assertEquals("left", names.elementAt(1));
		assertEquals("main", names.elementAt(3));
		assertTrue(shows("left", "leftpage"));
		assertTrue(shows("main", "mainpage"));
		// The bottom frame has no NAME, so its name is taken from the list instead of written out.
		assertTrue(shows((String)names.elementAt(4), "bottompage"));
		assertFalse(shows((String)names.elementAt(4), "mainpage"));
		// COLS 30%,* and ROWS 100,* place the three frames
		assertEquals(3, doc.getComponentCount());
		Component left = doc.getComponentAt(1, 1), main = doc.getComponentAt(doc.getWidth() - 2, 1);
		// For example, with a doc 584 pixels wide the left frame is 584*30/100 = 175 wide, and
		// main starts at x 175 with the fixed 100-pixel first row.
		assertEquals(doc.getWidth() * 30 / 100, left.getWidth());
		assertEquals(doc.getHeight(), left.getHeight());
		assertEquals(left.getWidth(), main.getX());
		assertEquals(100, main.getHeight());
	}

	@Test
	public void framesetWithoutColsOrRowsGetsItsFrames() throws Exception {
		page("bare.html", "<frameset><frame src=\"p2.html\" name=\"a\"></frameset>");
		doc.gotoLocation(url("bare.html"));
		waitAll();
		assertEquals(2, doc.getFrameNames().size());
		assertTrue(shows("a", "pagetwo"));
	}

	@Test
	public void anchorInShownPageOnlyScrolls() throws Exception {
		// Three hundred lines put the anchor far below the first screen, hence the check y > 1000.
		page("long.html", "top<p>" + "line<br>".repeat(300) + "<a name=\"end\">end</a>");
		doc.gotoLocation(url("long.html"));
		waitAll();
		await("parsingProgress=100%");
		// Clears the first load's events, so a second 100% would show that the page was parsed
		// again.
		events.clear();
		// on the event thread, as a click or the location field does
		EventQueue.invokeAndWait(() -> doc.gotoLocation(url("long.html") + "#end"));
		waitAll();
		assertTrue(doc.getScrollPosition().y > 1000);
		assertFalse(events.contains("parsingProgress=100%"));
		assertTrue(shows("_top", "top"));
		// back to the page restores its scroll position
		int y = doc.getScrollPosition().y;
		doc.gotoLocation(url("p2.html"));
		waitAll();
		doc.goBack();
		waitAll();
		assertEquals(y, doc.getScrollPosition().y);
	}

	@Test
	public void linkTargetsNamedFrameOrStaysInOwn() throws Exception {
		loadFrameset();
		click("left", "p2.html", "main");
		assertTrue(shows("main", "pagetwo"));
		assertTrue(shows("left", "leftpage"));
		click("left", "p3.html", null);
		assertTrue(shows("left", "pagethree"));
		assertTrue(shows("main", "pagetwo"));
		assertEquals(url("p3.html"), doc.mainFrameInfo.findFrame("left").getDocumentBaseString());
	}

	@Test
	public void backAndForwardRestoreFramePages() throws Exception {
		// A plain page comes first, so history holds a non-frameset entry before the frameset.
		doc.gotoLocation(url("p3.html"));
		waitAll();
		loadFrameset();
		click("left", "p2.html", "main");
		doc.setCurrentFrame("main");
		doc.goBack();
		// the nested frameset is the same page: it stays, only its changed frame reloads
		assertEquals("main", doc.getCurrentFrame());
		waitAll();
		assertTrue(shows("main", "mainpage"));
		doc.goForward();
		waitAll();
		assertTrue(shows("main", "pagetwo"));
		doc.goBack();
		// Two steps back: main from pagetwo to mainpage, then the frameset to p3.
		doc.goBack();
		waitAll();
		assertEquals(1, doc.getFrameNames().size());
		assertTrue(shows("_top", "pagethree"));
		doc.goForward();
		waitAll();
		assertEquals(5, doc.getFrameNames().size());
		assertTrue(shows("main", "mainpage"));
		assertTrue(events.contains("currentLocation=" + url("p3.html")));
	}

	@Test
	public void reloadFetchesChangedPage() throws Exception {
		// a file path opens as a file: URL
		doc.gotoLocation(new File(dir.getRoot(), "p2.html").getPath());
		waitAll();
		assertEquals(url("p2.html"), doc.getCurrentLocation());
		// Rewriting the file before reload means the reload must read the file again.
		page("p2.html", "changedpage");
		doc.reload();
		waitAll();
		assertTrue(shows("_top", "changedpage"));
	}

	@Test
	public void fontAndEncodingChangesReloadFrameset() throws Exception {
		// é is written as two UTF-8 bytes; read as ISO-8859-1, each byte shows as its own
		// character, Ã and ©.
		page("main.html", "caf\u00e9");
		loadFrameset();
		doc.setEncoding("ISO-8859-1");
		waitAll();
		assertTrue(shows("main", "caf\u00c3\u00a9"));
		doc.setEncoding("UTF-8");
		waitAll();
		assertTrue(shows("main", "caf\u00e9"));
		doc.setProportionalFont(new Font("Serif", Font.PLAIN, 14));
		waitAll();
		assertEquals(5, doc.getFrameNames().size());
		assertTrue(shows("left", "leftpage"));
	}

	@Test
	public void titleAndProgressChangesArrive() throws Exception {
		loadFrameset();
		assertTrue(events.contains("documentTitle=Frames"));
		// a frame's own TITLE leaves the frameset's
		assertFalse(events.contains("documentTitle=Main Title"));
		assertEquals("Frames", doc.getDocumentTitle());
		assertTrue(await("parsingProgress=100%"));
		// the parser reports the end just after the page counts as loaded
		for (int i = 0; i < 50 && !"100%".equals(doc.getParsingProgress()); i++)
			Thread.sleep(100);
		assertEquals("100%", doc.getParsingProgress());
	}
}
