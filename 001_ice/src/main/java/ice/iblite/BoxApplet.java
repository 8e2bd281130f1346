/*
 * Shows an applet in the page and keeps it alive across page changes. create looks for a kept box
 * in a class-wide cache by frame, page, index and code, and otherwise makes a new one. init queues
 * LOAD, INIT and START, then starts a daemon thread in the class loader's thread group, and run
 * works through the queued events one at a time. activeShow, activeHide, activeInterrupt and
 * layout feed the same queue, and the status flags stop a step whose earlier step did not happen.
 * The box is also the applet's stub and context: parameters, sibling applets, links and status
 * messages.
 */
package ice.iblite;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * An APPLET in the page. Its life cycle (load, init, start, stop, destroy, resize) runs as
 * AppletEvents on a thread of its class loader's thread group. Applets are kept per frame,
 * page and index, so a page shown again gets its running applets back.
 */
class BoxApplet extends Box implements ActiveBox, AppletStub, AppletContext, Runnable
{
    /**
     * Event ids for the queue; run's switch handles one case per id.
     */
    private static final int LOAD = 1, INIT = 2, START = 3, STOP = 4, DESTROY = 5, RESIZE = 6;
    /**
     * Shared by every frame and guarded by the class lock, which create, destroyApplets and
     * getApplets all hold; create drops destroyed entries as it walks the list.
     */
    private static Vector cache = new Vector();
    /**
     * One table for all applets: a key set by one applet is seen by every other.
     */
    private static Hashtable streams = new Hashtable();

    private FrameInfo frameInfo;
    private String frameName, location;
    private int index;
    private String code, codebase;
    /**
     * reqWidth and reqHeight follow layout's rule: above 0 is pixels, below 0 is a negated
     * percent, and 0 means the applet's preferred size.
     */
    private int reqWidth, reqHeight, hspace, vspace, fontIdx;
    private Hashtable params = new Hashtable();
    private String target;
    private String[] archives;
    private URL codeBase;
    private BrowserClassLoader loader;
    private Applet applet;
    private JPanel holder = new JPanel(new BorderLayout());
    private Thread thread;
    /**
     * FIFO of AppletEvents guarded by its own monitor: post appends and notifies, and run takes
     * from the front, so events run in the order they were posted.
     */
    private Vector events = new Vector();
    private AppletStatus status = new AppletStatus();

    private BoxApplet(DocContainer doc, FrameInfo frameInfo, String code, String codebase,
                      int w, int h, int index)
    {
        super(doc);
        this.frameInfo = frameInfo;
        this.frameName = frameInfo.getName();
        this.location = frameInfo.getDocumentBaseString();
        this.code = code;
        this.codebase = codebase;
        this.reqWidth = w;
        this.reqHeight = h;
        this.index = index;
    }

    /** The applet of the same frame, page and index if one is kept, else a new one. */
    static synchronized BoxApplet create(DocContainer doc, FrameInfo frameInfo, String code,
                                         String codebase, int w, int h, int index)
    {
        String frame = frameInfo.getName(), loc = frameInfo.getDocumentBaseString();
        for (Iterator it = cache.iterator(); it.hasNext(); ) {
            BoxApplet b = (BoxApplet)it.next();
            // A destroyed applet cannot be started again, so its entry is dropped here rather than
            // matched.
            if (b.status.destroyed)
                it.remove();
            else if (b.index == index && b.frameName.equals(frame) && b.location.equals(loc)
                     && b.code.equals(code)) {
                // The kept box joins the new page's container, and its old successor is cut so the
                // new chain does not carry the old page's boxes.
                b.doc = doc;
                b.setNext(null);
                return b;
            }
        }
        BoxApplet b = new BoxApplet(doc, frameInfo, code, codebase, w, h, index);
        cache.addElement(b);
        return b;
    }

    /** Stops, destroys and drops the applets of a frame and page; null, null: all of them. */
    static synchronized void destroyApplets(String frameName, String docLocation)
    {
        // The loop walks backwards so that removeElementAt does not shift a box that is still to
        // be checked.
        for (int i = cache.size() - 1; i >= 0; i--) {
            BoxApplet b = (BoxApplet)cache.elementAt(i);
            if ((frameName == null || frameName.equals(b.frameName))
                && (docLocation == null || docLocation.equals(b.location))) {
                // This only queues STOP and DESTROY; the applet's own thread runs them later.
                b.activeInterrupt();
                cache.removeElementAt(i);
            }
        }
    }

    /**
     * Names are stored lower-cased so that getParameter, which lower-cases too, finds them in any
     * case.
     */
    void addParam(String name, String value) { params.put(name.toLowerCase(), value); }
    void setTarget(String target) { this.target = target; }
    void setHSpace(int h) { hspace = h; }
    void setVSpace(int v) { vspace = v; }
    void setArchives(String[] archives) { this.archives = archives; }
    void setFontIndex(int idx) { fontIdx = idx; }

    /** Called at </APPLET>: loads and starts the applet, or shows a kept one again. */
    void init()
    {
        // HSPACE and VSPACE become an empty border inside the holder, so the applet sits inset by
        // them.
        holder.setBorder(BorderFactory.createEmptyBorder(vspace, hspace, vspace, hspace));
        doc.addWidget(this, holder);
        // A thread means this box came from the cache and its applet already ran; it is only shown
        // again, and START is skipped if the applet is still running.
        if (thread != null) {
            activeShow();
            return;
        }
        try {
            String cb = codebase == null ? "." : codebase.endsWith("/") ? codebase : codebase + "/";
            codeBase = new URL(doc.getDocumentBase(), cb);
        } catch (MalformedURLException e) {
            showStatus("Applet " + code + ": bad code base " + codebase);
            return;
        }
        // The loader is looked up by the code base string. The thread joins that loader's thread
        // group and is a daemon, so it does not keep the VM running.
        loader = BrowserClassLoader.getBrowserClassLoader(codeBase.toString(), codeBase.toString());
        thread = new Thread(loader.getThreadGroup(), this, "applet-" + code);
        thread.setDaemon(true);
        // The events are queued before the thread starts, so its first wait finds LOAD, INIT and
        // START already waiting, in that order.
        post(new AppletEvent(LOAD));
        post(new AppletEvent(INIT));
        post(new AppletEvent(START));
        thread.start();
    }

    private void post(AppletEvent e)
    {
        synchronized (events) {
            events.addElement(e);
            events.notify();
        }
    }

    public void run()
    {
        for (;;) {
            AppletEvent e;
            synchronized (events) {
                // The wait loops until an event is present. An interrupt ends the thread.
                while (events.isEmpty())
                    try {
                        events.wait();
                    } catch (InterruptedException ie) {
                        return;
                    }
                e = (AppletEvent)events.remove(0);
            }
            // A failure is caught per event and shown as a status message, and the loop goes on.
            // After a failed LOAD the applet stays null, so INIT does nothing, and START does
            // nothing because nothing was initialized.
            try {
                switch (e.id) {
                case LOAD:
                    if (archives != null)
                        loader.loadJars(archives);
                    // "pkg/Demo.class" becomes "pkg/Demo" and then the class name "pkg.Demo".
                    String name = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
                    applet = (Applet)loader.loadClass(name.replace('/', '.'), true)
                        .getDeclaredConstructor().newInstance();
                    // The stub is set before INIT runs, so the applet's init can already read
                    // parameters and the code base.
                    applet.setStub(this);
                    applet.setFont(doc.font(fontIdx));
                    holder.add(applet, BorderLayout.CENTER);
                    // With a width or height of 0 the size comes from the applet's preferred size,
                    // which exists only now, so the page is laid out again.
                    if (reqWidth == 0 || reqHeight == 0)
                        doc.layout(true, false);
                    holder.validate();
                    break;
                case INIT:
                    if (applet != null && !status.initialized) {
                        applet.init();
                        status.initialized = true;
                    }
                    break;
                case START:
                    // running is set before start is called, so a STOP queued later knows there is
                    // something to stop.
                    if (status.initialized && !status.running) {
                        status.running = true;
                        applet.start();
                    }
                    break;
                case STOP:
                    if (status.running) {
                        status.running = false;
                        applet.stop();
                    }
                    break;
                case DESTROY:
                    // destroyed is set first so that create drops this entry. Returning ends the
                    // thread, and any later events are never run.
                    status.destroyed = true;
                    if (status.initialized)
                        applet.destroy();
                    Container p = holder.getParent();
                    if (p != null)
                        p.remove(holder);
                    return;
                case RESIZE:
                    holder.setSize(e.size);
                    holder.validate();
                    break;
                }
            } catch (Throwable t) {
                showStatus("Applet " + code + ": " + t);
            }
        }
    }

    void layout(int containerWidth, boolean atLineStart)
    {
        // Width is pixels, a percent of the container width, or the preferred width. For example,
        // reqWidth -50 in a 600-pixel container gives 300, plus 2·HSPACE. A percent height is
        // taken from the container component's height.
        Dimension pref = applet != null ? applet.getPreferredSize() : new Dimension(0, 0);
        int w = reqWidth > 0 ? reqWidth : reqWidth < 0 ? containerWidth * -reqWidth / 100 : pref.width;
        int h = reqHeight > 0 ? reqHeight : reqHeight < 0 ? doc.getHeight() * -reqHeight / 100 : pref.height;
        w += 2 * hspace;
        h += 2 * vspace;
        // The box is resized and RESIZE is queued only when the outer size changes, so repeated
        // layout passes do not fill the applet's queue.
        if (w != width || h != height) {
            resize(w, h);
            post(new AppletEvent(RESIZE, new Dimension(w, h)));
        }
    }

    void paint(Graphics g)
    {
        // Until an applet is loaded, or when loading fails, a grey outline inside the spacing
        // marks its place.
        if (applet == null) {
            g.setColor(Color.gray);
            g.drawRect(hspace, vspace, width - 2 * hspace - 1, height - 2 * vspace - 1);
        }
    }

    public void activeShow()
    {
        holder.setVisible(true);
        status.visible = true;
        post(new AppletEvent(START));
    }

    public void activeHide()
    {
        holder.setVisible(false);
        status.visible = false;
        post(new AppletEvent(STOP));
    }

    public void activeInterrupt()
    {
        post(new AppletEvent(STOP));
        post(new AppletEvent(DESTROY));
    }

    // AppletStub

    public boolean isActive() { return status.running; }
    public URL getDocumentBase() { return doc.getDocumentBase(); }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }

    /**
     * The applet's request replaces the tag's size, and layout reads it by the same rules: 0 means
     * the preferred size and a negative value means a percent.
     */
    public void appletResize(int w, int h)
    {
        reqWidth = w;
        reqHeight = h;
        doc.layout(true, false);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }

    /**
     * An image under the code base, or elsewhere on its host, is read by the browser for the
     * applet; the manager refuses other hosts and local files.
     */
    public Image getImage(final URL url)
    {
        // Without a security manager there is no check, and neither is there for a URL whose text
        // starts with the code base. Any other file URL needs read permission for its path, and
        // any other URL needs connect permission for its host and port.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null && !url.toString().startsWith(codeBase.toString())) {
            if (url.getProtocol().equals("file"))
                sm.checkRead(url.getFile());
            else
                sm.checkConnect(url.getHost(), url.getPort());
        }
        // The image is fetched with this code's own permissions, not the applet's, once the checks
        // above have passed.
        return (Image)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() { return loader.getImage(url); }
        });
    }

    public Applet getApplet(String name)
    {
        for (Enumeration e = getApplets(); e.hasMoreElements(); ) {
            Applet candidate = (Applet)e.nextElement();
            // Each sibling's "name" parameter comes from its own box's table, and the match
            // ignores case. Only applets of this frame and page are searched.
            if (name.equalsIgnoreCase(candidate.getParameter("name")))
                return candidate;
        }
        return null;
    }

    /** The applets of this frame and page. */
    public Enumeration getApplets()
    {
        Vector v = new Vector();
        synchronized (BoxApplet.class) {
            for (int i = 0; i < cache.size(); i++) {
                BoxApplet b = (BoxApplet)cache.elementAt(i);
                // Boxes whose applet has not loaded yet are left out.
                if (b.applet != null && b.frameName.equals(frameName) && b.location.equals(location))
                    v.addElement(b.applet);
            }
        }
        return v.elements();
    }

    /**
     * A link without a frame opens in the APPLET tag's TARGET.
     */
    public void showDocument(URL url) { showDocument(url, target); }

    public void showDocument(final URL url, final String target)
    {
        // Applets call this from their own thread, so the link event is posted to the event
        // thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() { frameInfo.fireLinkEvent(MouseOverLinkEvent.MOUSE_CLICKED, url.toString(), target, null, null); }
        });
    }

    public void showStatus(final String msg)
    {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The message goes to the nearest Document above the container, if there is one. A
                // null message clears the status.
                Document d = (Document)SwingUtilities.getAncestorOfClass(Document.class, doc);
                if (d != null)
                    d.setStatusString(msg == null ? "" : msg);
            }
        });
    }

    public void setStream(String key, InputStream stream)
    {
        // A null stream removes the key, since Hashtable holds no null values.
        if (stream == null)
            streams.remove(key);
        else
            streams.put(key, stream);
    }

    public InputStream getStream(String key) { return (InputStream)streams.get(key); }
    public Iterator getStreamKeys() { return streams.keySet().iterator(); }
}
