/*
 * Drives BrowserURLLoader and Document against a local HttpServer whose one handler answers by
 * path: setting and clearing cookies, a redirect, a 403, Basic login and proxy login challenges, a
 * download and a jar of two pages. The handler records each request's Cookie header and raw query
 * in seen and every Authorization header in auths, so tests assert on what the browser sent. Login
 * and save dialogs are answered by a background thread from answer, which each test interrupts in
 * a finally block. setUp puts in a fresh CookieSupport and tearDown sets CookieSupport.enabled
 * back to true.
 */
package ice.iblite;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BrowserIoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private byte[] jar;
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private final Vector<String> auths = new Vector<>();

    @Before public void setUp() throws Exception {
        Class.forName("ice.iblite.Document"); // registers the jam: and doc: handlers
        // cookieSupport is static, so a new one per test keeps cookies from one test out of the
        // next.
        BrowserURLLoader.cookieSupport = new CookieSupport();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // An in-memory jar holding index.html and other.html, each titled with its own name, so a
        // test can tell by title which entry was shown.
        try (JarOutputStream jo = new JarOutputStream(bo)) {
            for (String n : new String[] {"index", "other"}) {
                jo.putNextEntry(new ZipEntry(n + ".html"));
                jo.write(("<title>" + n + "</title>" + n).getBytes());
            }
        }
        jar = bo.toByteArray();
        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void tearDown() {
        server.stop(0);
        CookieSupport.enabled = true;
    }

    private void handle(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath(), c = ex.getRequestHeaders().getFirst("Cookie");
        // A request with no Cookie header is stored as an empty string, so seen.get answers "" for
        // a request that sent none and null only for a path never requested.
        seen.put(p, c == null ? "" : c);
        if (ex.getRequestURI().getRawQuery() != null) seen.put(p + "?", ex.getRequestURI().getRawQuery());
        int code = 200;
        // The default body is a title of the path without its slash, so /show gives
        // <title>show</title>, which Document tests wait for.
        byte[] body = ("<title>" + p.substring(1) + "</title>").getBytes();
        if (p.equals("/set")) {
            // sid carries Max-Age and HttpOnly, keep a far expires date; the tests show only keep
            // survives writeCookies and readCookies.
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; Max-Age=60; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "keep=1; expires=Fri, 31 Dec 2099 23:59:59 GMT");
        } else if (p.equals("/logout")) {
            // The same name with a past expires date removes sid from the store while keep stays.
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        } else if (p.equals("/redir")) {
            code = 302;
            ex.getResponseHeaders().add("Location", "/page");
        } else if (p.equals("/forbidden")) {
            code = 403;
            body = "nope".getBytes();
        } else if (p.equals("/auth")) {
            String a = ex.getRequestHeaders().getFirst("Authorization");
            // String.valueOf turns a missing header into the text null, which the expected auths
            // list relies on.
            auths.add(String.valueOf(a));
            // Only this exact header passes; anything else gets a 401 and a challenge.
            if (!"Basic dTpw".equals(a)) {
                code = 401;
                challenge(ex, "WWW-Authenticate", "r1");
            }
        } else if (p.equals("/proxy")) {
            code = 407;
            // The proxy path answers 407 whatever the request carries, so only a cancelled dialog
            // ends it and the body is what the caller reads.
            challenge(ex, "Proxy-Authenticate", "px");
            body = "proxy login".getBytes();
        } else if (p.equals("/file.bin")) {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            body = "data".getBytes();
        } else if (p.equals("/x.jar")) {
            ex.getResponseHeaders().add("Content-Type", "application/java-archive");
            body = jar;
        }
        // text/html unless a branch above set a type.
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().add("Content-Type", "text/html");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // ?<challenge> replaces the quoted realm, ?none sends no header
    private static void challenge(HttpExchange ex, String header, String realm) {
        // With no query the header is Basic realm="r1"; with ?realm=r2 it is Basic realm=r2,
        // unquoted; with ?none no header is sent.
        String q = ex.getRequestURI().getRawQuery();
        if (!"none".equals(q)) ex.getResponseHeaders().add(header, q == null ? "Basic realm=\"" + realm + "\"" : "Basic " + q);
    }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(ok.getAsBoolean());
    }

    private String read(String path, Component c) throws IOException {
        // Reads the whole response body through a loader for base plus path, with c as its third
        // argument.
        InputStream in = new BrowserURLLoader(new URL(base + path), null, c, null).getInputStream();
        return new String(in.readAllBytes());
    }

    @Test public void cookiesFromAResponseAreSentWithTheNextPage() throws Exception {
        Document d = new Document();
        d.setCurrentLocation(base + "/set");
        // Waiting for the title proves the page arrived, so its cookies are stored before the next
        // request.
        waitFor(() -> "set".equals(d.getDocumentTitle()));
        d.setCurrentLocation(base + "/show");
        waitFor(() -> "show".equals(d.getDocumentTitle()));
        // Both cookies from /set are sent, in the order they were set.
        assertEquals("sid=42; keep=1", seen.get("/show"));
    }

    @Test public void disabledCookiesAreNotSent() throws Exception {
        read("/set", null);
        // The cookie is already stored; turning support off must keep it from being sent.
        Document.setCookieEnabled(false);
        read("/show", null);
        assertEquals("", seen.get("/show"));
        assertFalse(Document.isCookieEnabled());
    }

    @Test public void onlyLastingCookiesAreWrittenAndReadBack() throws Exception {
        read("/set", null);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bo);
        Document.writeCookies(out);
        out.flush();
        // An empty store before reading back, so only cookies restored from the stream can be
        // sent.
        BrowserURLLoader.cookieSupport = new CookieSupport();
        Document.readCookies(new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())));
        read("/show", null);
        assertEquals("keep=1", seen.get("/show"));
    }

    @Test public void cookieSentAgainWithAPastDateIsDeleted() throws Exception {
        read("/set", null);
        read("/logout", null);
        read("/show", null);
        assertEquals("keep=1", seen.get("/show"));
    }

    @Test public void redirectIsFollowedAndGivesTheFinalUrl() throws Exception {
        BrowserURLLoader l = new BrowserURLLoader(new URL(base + "/redir"), null, null, null);
        assertEquals("<title>page</title>", new String(l.getInputStream().readAllBytes()));
        // After the redirect the connection's URL is the final /page, not /redir.
        assertEquals("/page", l.ensureConnection().getURL().getPath());
    }

    @Test public void errorStatusShowsTheServersPage() throws Exception {
        // The body of an error status comes back as the page instead of an exception.
        assertEquals("nope", read("/forbidden", null));
    }

    @Test public void basicLoginIsAskedOncePerRealm() throws Exception {
        Frame f = new Frame();
        int[] asked = {0};
        Thread t = answer(AuthDialog.class, w -> { logIn(w); asked[0]++; });
        try {
            assertEquals("<title>auth</title>", read("/auth", f));
            assertEquals("<title>auth</title>", read("/auth", f));
        } finally {
            t.interrupt();
            f.dispose();
        }
        // Each read first goes out with no Authorization and gets a 401; only the first opens the
        // dialog, and the second sends the stored login for realm r1, giving null, header, null,
        // header.
        assertEquals(1, asked[0]);
        assertEquals("[null, Basic dTpw, null, Basic dTpw]", auths.toString());
    }

    @Test public void loginIsAskedWithAnUnquotedOrMissingRealm() throws Exception {
        Frame f = new Frame();
        Vector<String> realms = new Vector<>();
        Thread t = answer(AuthDialog.class, w -> { realms.add(((Label) w.getComponent(0)).getText()); logIn(w); });
        try {
            assertEquals("<title>auth</title>", read("/auth?realm=r2", f));
            assertEquals("<title>auth</title>", read("/auth?none", f));
        } finally {
            t.interrupt();
            f.dispose();
        }
        // ?realm=r2 shows r2 though the header was unquoted, and ?none sends no challenge header,
        // so the label has an empty realm.
        assertEquals("[Logon to r2, Logon to ]", realms.toString());
    }

    /**
     * collect finds the two TextFields and then the OK button in component order, so the first
     * field gets u and the second p before OK is fired straight at the dialog.
     */
    private static void logIn(Window w) {
        Vector<Component> cs = new Vector<>();
        collect((Container) w, cs);
        ((TextField) cs.get(0)).setText("u");
        ((TextField) cs.get(1)).setText("p");
        ((AuthDialog) w).actionPerformed(new ActionEvent(cs.get(2), 0, "OK"));
    }

    @Test public void cancelledProxyLoginShowsTheProxysPage() throws Exception {
        // Both properties point at the test server, so the h.invalid host is never looked up and
        // every request reaches the handler as /proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        Frame f = new Frame();
        // Disposing each dialog cancels it; for all three challenge forms the loader must still
        // return the proxy's page body.
        Thread t = answer(AuthDialog.class, Window::dispose);
        try {
            for (String q : new String[] {"", "?realm=px2", "?none"}) {
                InputStream in = new BrowserURLLoader(new URL("http://h.invalid/proxy" + q), null, f, null).getInputStream();
                assertEquals("proxy login", new String(in.readAllBytes()));
            }
        } finally {
            // System properties hold for the whole JVM, so they are cleared in finally even when
            // an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            t.interrupt();
            f.dispose();
        }
    }

    @Test public void applicationTypeIsSavedThroughTheSaveDialog() throws Exception {
        File dir = tmp.newFolder(), saved = new File(dir, "got.bin");
        Frame f = new Frame();
        Document d = new Document();
        f.add(d);
        // Sets the chosen folder and name and then disposes the dialog, leaving the browser to
        // read that choice.
        Thread t = answer(FileDialog.class, w -> {
            ((FileDialog) w).setDirectory(dir.getPath());
            ((FileDialog) w).setFile(saved.getName());
            w.dispose();
        });
        try {
            d.setCurrentLocation(base + "/file.bin");
            // The file is done when it holds the four bytes of data.
            waitFor(() -> saved.length() == 4);
        } finally {
            t.interrupt();
            f.dispose();
        }
    }

    // Answers each dialog of the given kind while it shows, until interrupted.
    private static Thread answer(Class<? extends Window> kind, Consumer<Window> act) {
        // Scans every open window each 50 ms and runs act on each showing one of the given kind,
        // until interrupted or until invokeAndWait throws.
        Thread t = new Thread(() -> {
            while (!Thread.interrupted()) {
                for (Window w : Window.getWindows())
                    // on the event thread, where a modal dialog's hiding is not raced
                    if (kind.isInstance(w) && w.isShowing())
                        try { EventQueue.invokeAndWait(() -> act.accept(w)); } catch (Exception e) { return; }
                // An interrupt during sleep clears the flag, so the loop's check would miss it;
                // returning here ends the thread.
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        t.start();
        return t;
    }

    private static void collect(Container c, Vector<Component> out) {
        // && binds tighter than ||, so every TextField is kept but only a Button labelled OK; any
        // other container is searched depth-first.
        for (Component k : c.getComponents())
            if (k instanceof TextField || k instanceof Button && ((Button) k).getLabel().equals("OK")) out.add(k);
            else if (k instanceof Container) collect((Container) k, out);
    }

    @Test public void jarOverHttpShowsItsIndexPage() throws Exception {
        Document d = new Document();
        // The jar is served as application/java-archive, and with no reference its index.html is
        // the page shown.
        d.setCurrentLocation(base + "/x.jar");
        waitFor(() -> "index".equals(d.getDocumentTitle()));
    }

    @Test public void jarEntryIsChosenByReference() throws Exception {
        File f = tmp.newFile("y.jar");
        try (OutputStream o = new FileOutputStream(f)) { o.write(jar); }
        Document d = new Document();
        // The reference after # names the jar entry to show instead of index.html.
        d.setCurrentLocation(f.toURI().toURL() + "#other.html");
        waitFor(() -> "other".equals(d.getDocumentTitle()));
    }

    @Test public void docProtocolIsNotSupported() throws Exception {
        try {
            // The doc: URL can be built because the handler is registered in setUp; the loader
            // still refuses it with this message.
            new BrowserURLLoader(new URL("doc:/x"), null, null, null).getInputStream();
            fail();
        } catch (MalformedURLException e) {
            assertEquals("doc protocol not supported", e.getMessage());
        }
    }

    @Test public void formKeepsTheSeparatorAfterAOneCharPair() throws Exception {
        Document d = new Document();
        // An entry with an empty name and value comes first, so the query starts with = and must
        // keep the & before b=2.
        FormInfo form = new FormInfo(d.mainFrameInfo, base + "/form", "GET", null);
        form.addEntry(new FormInputHidden(form, "", ""));
        form.addEntry(new FormInputHidden(form, "b", "2"));
        form.submit();
        // The key with ? is written only when a query arrives, so its presence shows the submit
        // reached the server.
        waitFor(() -> seen.containsKey("/form?"));
        assertEquals("=&b=2", seen.get("/form?"));
    }
}
