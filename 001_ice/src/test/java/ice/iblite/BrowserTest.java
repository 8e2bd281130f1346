package ice.iblite;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The page cache, history scrolling and serialisation of a Browser in a window (needs a display). */
public class BrowserTest {

	private HttpServer server;
	private Map<String, Integer> hits = new HashMap<>();
	private String base;
	private JFrame window = new JFrame();
	private Browser doc = new Browser();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			// The handler runs on server threads, so counts are read under the same lock.
			synchronized (hits) {
				hits.merge(p, 1, Integer::sum);
			}
			ex.getResponseHeaders().set("Content-Type", "text/html");
			// A length of 0 sends the body chunked, which lets it arrive in parts of unknown total
			// size.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			// The first letter of the file name tags the page, for example "pagea" for /a.html.
			out.write(("page" + p.charAt(1) + "<p>").getBytes());
			// a long page comes in two parts, so it is laid out before it is whole
			if (p.equals("/long.html")) {
				out.write("line<br>".repeat(20).getBytes());
				out.flush();
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {}
				out.write("line<br>".repeat(300).getBytes());
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		window.getContentPane().add(doc);
		window.setSize(600, 400);
		window.setVisible(true);
	}

	@After
	public void tearDown() {
		window.dispose();
		server.stop(0);
	}

	/**
	 * After the parse wait, an empty event flush lets the layout posted by the load run.
	 */
	private void go(Runnable r) throws Exception {
		r.run();
		doc.htmlWait(true);
		EventQueue.invokeAndWait(() -> {});
	}

	private int hits(String page) {
		synchronized (hits) {
			return hits.getOrDefault("/" + page, 0);
		}
	}

	@Test
	public void revisitIsServedFromCacheUntilReloadOrClear() throws Exception {
		go(() -> doc.gotoLocation(base + "a.html"));
		go(() -> doc.gotoLocation(base + "b.html"));
		go(doc::goBack);
		assertTrue(doc.search(0, "pagea", true) >= 0);
		// Going back is served from the cache, so there is still only one request.
		assertEquals(1, hits("a.html"));
		Reader r = doc.getHTMLSource();
		assertEquals("pagea<p>", new BufferedReader(r).readLine());
		r.close();
		// Reading the source also comes from the cache.
		assertEquals(1, hits("a.html"));
		go(doc::reload);
		assertEquals(2, hits("a.html"));
		doc.clearCache();
		go(doc::goForward);
		// After the cache is cleared, going forward fetches b again.
		assertEquals(2, hits("b.html"));
		// the cache holds decoded pages, so a new encoding fetches the page again
		go(() -> doc.setEncoding("UTF-8"));
		// The cache holds decoded pages, so a new encoding fetches the page again.
		assertEquals(3, hits("b.html"));
	}

	// a page that finds no segment to spare is not cached, and the pages in use are left whole
	@Test
	public void fullCacheKeepsPagesInUse() throws Exception {
		URL a = new URL(base + "a.html"), b = new URL(base + "b.html");
		// 100 is less than one segment, so no cell can be made.
		assertNull(new LexCache(100).create(a, "text/html"));
		LexCache cache = new LexCache(2 * LexCache.segmentSize);
		LexCacheCell ca = cache.create(a, "text/html"), cb = cache.create(b, "text/html");
		// Two segments give a and b one each, which leaves none for c.
		assertNull(cache.create(new URL(base + "c.html"), "text/html"));
		"bbb".chars().forEach(cb::append);
		// segmentSize + 1 characters need a second segment for a. None is free, so a is dropped
		// and b keeps its page.
		for (int i = 0; i <= LexCache.segmentSize; i++)
			ca.append('a');
		ca.finish();
		cb.finish();
		assertNull(cache.lookup(a));
		assertEquals("bbb", new BufferedReader(cache.lookup(b)).readLine());
	}

	@Test
	public void backRestoresScrollOnceThePageIsWhole() throws Exception {
		// With no cache, going back fetches long.html again, so the scroll can only be restored
		// once the second part has arrived.
		doc.setCacheSize(0);
		try {
			go(() -> doc.gotoLocation(base + "long.html"));
			// on the event thread, as a Swing caller does, so no layout pass there sets it back
			EventQueue.invokeAndWait(() -> doc.setScrollPosition(0, 1500));
			go(() -> doc.gotoLocation(base + "a.html"));
			go(doc::goBack);
			assertEquals(2, hits("long.html"));
			// 1500 lies past the first 20 lines, so the position held only after the page was
			// whole.
			assertEquals(1500, doc.getScrollPosition().y);
		}
		finally {
			doc.setCacheSize(1000000);
		}
	}

	@Test
	public void serialisedBrowserKeepsLocationSizeAndName() throws Exception {
		go(() -> doc.gotoLocation(base + "a.html"));
		doc.setName("pane");
		// out of the window, so its layout does not size the page again
		EventQueue.invokeAndWait(() -> window.getContentPane().remove(doc));
		doc.setSize(321, 234);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bo);
		out.writeObject(doc);
		out.close();
		Browser copy = (Browser)new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
		// The copy loads its location again, so its parse has to be waited for.
		copy.htmlWait(true);
		assertEquals(base + "a.html", copy.getCurrentLocation());
		assertEquals(new Dimension(321, 234), copy.getSize());
		assertEquals("pane", copy.getName());
		assertTrue(copy.search(0, "pagea", true) >= 0);
	}
}
