/*
 * Shows a page holding one compiled applet in a Document in a frame, and reads back what the
 * applet reports through the Document's statusString property. The applet tries a file read,
 * System.exit, two socket connects, a climb to the parent thread group and an access check on the
 * event thread, adding one word per outcome to its status. The expected string fixes which of
 * these the BrowserSecurityManager refuses. Reload and clearCache must each stop the applet. A
 * second test calls the manager's checks from the test's own code and expects none to throw.
 * tearDown calls BoxApplet.destroyApplets(null, null) and disposes the frame after each test.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.swing.JFrame;
import javax.tools.ToolProvider;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BoxAppletTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private JFrame frame;

    @After public void tearDown() {
        BoxApplet.destroyApplets(null, null);
        if (frame != null) frame.dispose();
    }

    private static void write(File f, String s) throws Exception {
        try (FileWriter w = new FileWriter(f)) { w.write(s); }
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more, so a condition
     * that never holds fails the test instead of passing quietly.
     */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(ok.getAsBoolean());
    }

    @Test public void appletRunsConfinedAndReloadRestartsIt() throws Exception {
        // The file exists, so in the applet only a SecurityException gives noread; any other
        // failure to open it would give err.
        File secret = tmp.newFile("secret.txt"), cls = tmp.newFolder("classes");
        write(new File(cls, "T.java"), "public class T extends java.applet.Applet {\n"
            + "  public void init() {\n"
            + "    String r = getParameter(\"msg\");\n"
            + "    try { new java.io.FileInputStream(getParameter(\"file\")).close(); r += \" read\"; }\n"
            + "    catch (SecurityException e) { r += \" noread\"; } catch (Exception e) { r += \" err\"; }\n"
            + "    try { System.exit(3); } catch (SecurityException e) { r += \" noexit\"; }\n"
            + "    for (String h : new String[] {\"localhost\", \"127.0.0.2\"})\n"
            + "      try { new java.net.Socket(h, Integer.parseInt(getParameter(\"port\"))).close(); r += \" \" + h; }\n"
            + "      catch (SecurityException e) { r += \" no\" + h; } catch (Exception e) { r += \" err\"; }\n"
            + "    Thread own = new Thread(); own.setDaemon(true); own.start();\n"
            + "    try { Thread.currentThread().getThreadGroup().getParent(); r += \" parent\"; } catch (SecurityException e) { r += \" noparent\"; }\n"
            + "    try { java.awt.EventQueue.invokeAndWait(() -> Thread.currentThread().checkAccess()); r += \" edt\"; }\n"
            + "    catch (java.lang.reflect.InvocationTargetException e) { r += \" noedt\"; } catch (Exception e) { r += \" err\"; }\n"
            + "    showStatus(r);\n  }\n"
            + "  public void stop() { showStatus(\"stopped\"); }\n}\n");
        // Compiles T.java into the classes folder, which the page's CODEBASE=classes/ resolves to;
        // run answers 0 on success. getSystemJavaCompiler answers null without a JDK, so this test
        // needs one.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-nowarn", "-d", cls.getPath(), new File(cls, "T.java").getPath()));
        // a connect to the page's own host by another name passes, one to another address does not
        ServerSocket server = new ServerSocket(0);
        // The port of the free listening socket goes into the applet's port parameter, and the
        // page sits beside the classes folder.
        File page = tmp.newFile("a.html");
        write(page, "<P>applet <APPLET CODE=T.class CODEBASE=classes/ WIDTH=100 HEIGHT=40>"
            + "<PARAM NAME=msg VALUE=hello><PARAM NAME=file VALUE='" + secret.getPath() + "'>"
            + "<PARAM NAME=port VALUE=" + server.getLocalPort() + "></APPLET>");
        Document d = new Document();
        Vector<Object> status = new Vector<>();
        // Each showStatus by the applet arrives here as a statusString change; Vector's
        // synchronized methods let the polling test thread read the list while the listener adds
        // to it.
        d.addPropertyChangeListener("statusString", e -> status.add(e.getNewValue()));
        frame = new JFrame();
        frame.add(d);
        frame.setSize(400, 200);
        frame.setVisible(true);
        d.setCurrentLocation(page.toURI().toURL().toString());
        waitFor(() -> status.contains("hello noread noexit localhost no127.0.0.2 noparent noedt"));
        assertTrue(System.getSecurityManager() instanceof BrowserSecurityManager);

        status.clear();
        d.reload();
        // lastIndexOf after indexOf of stopped proves the applet was stopped first and its init
        // then ran again in full.
        waitFor(() -> status.indexOf("stopped") >= 0
            && status.lastIndexOf("hello noread noexit localhost no127.0.0.2 noparent noedt") > status.indexOf("stopped"));
        status.clear();
        d.clearCache();
        // Clearing the cache must stop the running applet as well.
        waitFor(() -> status.contains("stopped"));
        server.close();
    }

    /**
     * The Document is made only so that a manager is in place; sm is used with no null check, and
     * each call below must return without a SecurityException.
     */
    @Test public void trustedCodePassesTheManager() throws Exception {
        new Document();
        SecurityManager sm = System.getSecurityManager();
        File f = tmp.newFile("t.txt");
        sm.checkRead(f.getPath());
        sm.checkWrite(f.getPath());
        sm.checkExit(0);
        sm.checkConnect("localhost", 80);
        sm.checkPropertyAccess("user.home");
        sm.checkPermission(new AWTPermission("accessClipboard"));
        sm.checkPermission(new RuntimePermission("setSecurityManager"));
        new FileInputStream(f).close();
    }
}
