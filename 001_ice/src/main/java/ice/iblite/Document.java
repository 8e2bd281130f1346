package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.PrintJob;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class Document extends javax.swing.JPanel implements java.io.Externalizable,
                                                         MouseOverLinkListener
{
    public static final String		theVersion 	= "1.405";

    static {
	SecurityManager sman = System.getSecurityManager();

        Properties props = null;
	String theName = new String("ice.iblite.Document");

	boolean verbose = true;
	boolean installManager = true;
	try {
	    // Only the verbose property is checked ahead of time. If reading either property is
	    // refused, both switches stay at their defaults of true.
	    if (sman != null) sman.checkPropertyAccess("ice.iblite.verbose");
	    String s = System.getProperty("ice.iblite.verbose");
	    if (s != null && s.equalsIgnoreCase("false")) verbose = false;
	    s = System.getProperty("ice.iblite.installSecurityManager");
	    if (s != null && s.equalsIgnoreCase("false")) installManager = false;
	} catch (SecurityException e) {
	    System.err.println(theName + ": cannot read ice.iblite.verbose property");
	}

	if (verbose) {
	    System.out.println("ICE Browser Lite version " + theVersion);
	    System.out.println("(c) Example Software");
	}

	// the agent string sent with HTML requests
	try {
	    // check if we have the authority
	    if (sman != null) sman.checkPropertiesAccess();

	    // set up agent string
	    props = new Properties( System.getProperties() );
	    // An http.agent value that is already set is kept; the browser's own agent string is only
	    // the fallback.
	    props.put("http.agent", props.getProperty("http.agent",
			"ICE Browser/" + theVersion + " lite (Java "
		      + props.getProperty("java.version")+ "; "
		      + props.getProperty("os.name") + " "
                      + props.getProperty("os.version") + " "
                      + props.getProperty("os.arch") + ")"));
	    
		
	    // set up our policy file
	    String version = System.getProperty("java.version");
	    // This is a substring test, so any java.version containing "1.2" matches. When the policy
	    // resource is absent, no policy property is set.
	    if (version != null && version.indexOf("1.2") >= 0) {
		System.out.println("running under 1.2");
		java.net.URL policyURL = ClassLoader.getSystemResource("ice/ice.pol");
		if (policyURL != null) {
		    props.put("java.security.policy", policyURL.toString());
		}
	    }

            // install the new properties
            System.setProperties(props);

	} catch (SecurityException e) {
	    System.err.println(theName + ": cannot set http.agent property");
	}

	// add our protocol handlers
	try {
	    // props stays null only when the agent block was refused before it was built. In that case
	    // the protocol packages are not registered at all.
	    if (props != null) {
		// The browser's handler packages go first so they are searched before any existing ones.
		// If none were set before, getProperty returns null and the string ends in "|null".
		props.put("java.protocol.handler.pkgs", "ice.protolite|ice.protocols|" +
			  props.getProperty("java.protocol.handler.pkgs"));
		System.setProperties(props);
	    }
	} catch (SecurityException e) {
	    System.err.println(theName + ": cannot set java.protocol.handler.pkgs property");
	    System.err.println("This means you cannot use any ICE protocols");
	}

	// install the security manager
	try {
	    // A manager is installed only when none was present at class load. An existing manager is
	    // never replaced.
	    if ( sman == null ) {
		if (installManager) {
		    System.setSecurityManager(new BrowserSecurityManager());
		} else {
		    System.out.println("security manager disabled");
		}
	    }
	} catch (SecurityException e) {
	    // This runs only when setSecurityManager is refused, which means some manager is already
	    // installed.
	    System.err.println("Info: Security Manager " + System.getSecurityManager().getClass().getName()
			       + " already running");
	}
    }

    /* scrollMode flag for displaying normal scroll bars. This is the default */
    public static final int SCROLL_DEFAULT 	= 0;
    /* scrollMode flag for displaying a JScrollPane containing the document */
    public static final int SCROLL_SCROLLPANE 	= 1;
    /* scrollMode flag for using custom controls.*/
    public static final int SCROLL_CUSTOM_CONTROLS= 4;
    /**
     * Static, so the scroll mode is shared by every Document instance and not kept per panel.
     */
    static int scrollMode = SCROLL_DEFAULT;


    /**
     * Static and shared by every instance. dispose() on any Document clears it for all of them.
     */
    static FrameInfo frameSet = null;
    private static Color defaultBackground = Color.white;

    private Vector mouseOverLinkListeners = new Vector();
    private FontInfo fontInfo;
    private String documentTitle = "empty";
    private String statusString = "";
    private String encoding = "";

    /**
     * Guards setCurrentLocation against re-entry while a location change is still firing its
     * property change.
     */
    protected boolean locChangeFlag = false;
    protected FrameInfo curFrameInfo;
    protected FrameInfo mainFrameInfo;
    /**
    * Construct a new, empty Document showing the "_top" frame.
    */
    public Document() {
        super();
	setOpaque(true);
        setLayout(null);
	// The document listens to its own link events, so hovering updates the status string and
	// clicking navigates.
	addMouseOverLinkListener(this);

	fontInfo = new FontInfo();
	// The main frame is always named "_top". curFrameInfo falls back to it whenever a frame lookup
	// fails.
	mainFrameInfo = new FrameInfo(this, "_top");
	curFrameInfo = mainFrameInfo;

	setSize(300,300);
    }

    /**
     * Reloads the top frame's current URL after a display setting changes. When that location is
     * not a valid URL, the document is left disposed and nothing is loaded.
     */
    private void refreshDocument() {
	// remember location
	dispose();
	setCurrentFrame("_top");
	String loc = getDocumentBaseString();

	try { // nothing to reload without a valid URL
	    new URL(loc);
	} catch (MalformedURLException e) {
	    return;
	}

	curFrameInfo.rebuildFrame();

	htmlClear();
	htmlAppend(loc, null);
    }

    public void dispose() {
	frameSet = null;
	mainFrameInfo.dispose();
    }

    public void finalize() { dispose(); }

    /**
     * Opens a fresh stream on the current frame's URL. It returns null when there is no URL or the
     * open fails, and the caller owns the reader.
     */
    public java.io.Reader getHTMLSource() {
	URL docURL = getDocumentBase();
	java.io.Reader ret = null;

	if ( docURL != null ) {
	    try {
		InputStreamReader inputReader = new java.io.InputStreamReader(docURL.openStream());
		if (inputReader != null)
		    ret = inputReader;
	    } catch (Exception e) {}
	}
	return ret;
    }

    /* Returns a Vector of names of frames in the current frame set
     * @return the names of the frames in the current frameset
     */
    public Vector getFrameNames() {
	Vector v = new Vector();
	mainFrameInfo.addFrameNames(v);
	return v;
    }

    /**
     * With a frame set present and sameFrame false, the search covers the whole frame set rather
     * than only the current frame.
     */
    public int search(int startPos, String searchStr, boolean sameFrame) {
	int ret = -1;

	if (frameSet != null && sameFrame == false)
	    ret = frameSet.search(startPos, searchStr);
	else
	    ret = curFrameInfo.search(startPos, searchStr);

	return ret;
    }

    public String getSelectedText(boolean sameFrame)
    {
	if (frameSet != null && sameFrame == false)
	    return frameSet.getSelectedText();
	else
	    return curFrameInfo.getSelectedText();
    }

    public String getVersion() {
	return theVersion;
    }
    /**
     * Does nothing. The version is fixed by theVersion, and this setter exists only so "version"
     * can be exposed as a bean property.
     */
    public void setVersion(String ver) {
    }

    /**
     * sets the background color for all HTML Documents.
    * @param c What the new colour should be.
     */
    public static void setDefaultBackground(Color c)
    {
	defaultBackground=c;
    }
    /** Returns the background color for all HTML Documents.
     * @return The background color for all HTML Documents.
     */
    public static Color getDefaultBackground()
    {
	return defaultBackground;
    }

    /**
     * Sets if cookies should be used by the browser.
     * @param ena true if cookies should be used
     */
    public static void setCookieEnabled(boolean ena)
    {
	CookieSupport.enabled = ena;
    }

    /**
     * Returns if cookies are used by the browser.
     * @return true if cookies should be used
     */
    public static boolean isCookieEnabled()
    {
	return CookieSupport.enabled;
    }

    public static void writeCookies(java.io.ObjectOutput out) {
	BrowserURLLoader.cookieSupport.writeCookies(out);
    }

    public static void readCookies(java.io.ObjectInput in) {
	BrowserURLLoader.cookieSupport.readCookies(in);
    }

    public void setScrollPaneMode(boolean b) {
	setScrollMode(b ? SCROLL_SCROLLPANE: SCROLL_DEFAULT);
    }
    public boolean isScrollPaneMode() {
	return (scrollMode==SCROLL_SCROLLPANE);
    }
    /**
     * Any real change to the mode reloads the document. Setting the same value again does not.
     */
    public void setScrollMode(int mode) {
	if (scrollMode != mode) {
	    scrollMode = mode;
	    refreshDocument();
	}
    }
    public int getScrollMode() {
	return scrollMode;
    }

    public void setScrollPosition(int x, int y) {
	curFrameInfo.setScrollPosition(x, y);
    }

    public Point getScrollPosition() {
	return curFrameInfo.getScrollPosition();
    }

    public Dimension getDocumentSize() {
	return curFrameInfo.getDocumentSize();
    }

    public Dimension getViewportSize() {
	return curFrameInfo.getViewportSize();
    }

    /**
     * Set the font used for proportional fonts.
     */
    public void setProportionalFont(Font f)
    {
	// FontInfo is replaced rather than changed in place, keeping the other font. Every font change
	// reloads the page.
	fontInfo = new FontInfo(f, fontInfo.getFixedFont());
	refreshDocument();
    }

    /**
     * Returns the font used for proportional fonts.
     */
    public Font getProportionalFont() {
	return fontInfo.getNormalFont();
    }

    /**
     * Set the font used for fixed fonts.
     */
    public void setFixedFont(Font f)
    {
	fontInfo = new FontInfo(fontInfo.getNormalFont(), f);
	refreshDocument();
    }
    /**
     * Returns the font used for fixed fonts.
     */
    public Font getFixedFont() {
	return fontInfo.getFixedFont();
    }

    public String getParsingProgress() {
		    return curFrameInfo.getParsingProgress();
    }
    public void setParsingProgress(String s) {}

    /**
     * Returns the title of the HTML page. The title comes from the
     * &lt;title&gt; tag of the HTML page.
     * @return The title of the HTML page.
     */
    public String getDocumentTitle()
    {
	return documentTitle;
    }

    public void setDocumentTitle(String newTitle)
    {
	// The old value is passed as null, so listeners are always notified, even though equal titles
	// are skipped here. A null newTitle throws here.
	if (newTitle.equals(documentTitle)) return;
	documentTitle=newTitle;
	firePropertyChange("documentTitle", null, documentTitle);
    }

    /**
     * Returns the status string used in mouseOverLinkEntered etc.
     * @return The status string.
     */
    public String getStatusString() {
	return statusString;
    }
    /**
     * Set the status string used in mouseOverLinkEntered etc.
     * @param newStatus the new string.
     */
    public void setStatusString(String newStatus) {
	// Null is normalised to "" so the equals test and listeners never see null.
	if (newStatus == null) newStatus = "";
	if (statusString.equals(newStatus)) return;
	statusString=newStatus;
	firePropertyChange("statusString", null, statusString);
    }

    /**
     * Set a new encoding for the document.
     * The document is reloaded with the new encoding.
     * @param e The new encoding.
     */
    public void setEncoding(String e)
    {
	encoding = e;
	refreshDocument();
    }

    /**
     * Returns the current encoding.
     * @return The current encoding.
     */
    public String getEncoding() {
	return encoding;
    }

    public void setCurrentFrame(String name) {
	// Unknown frame names fall back to the main frame. The event still fires even if the frame
	// actually stays the same.
	if (getCurrentFrame().equals( name )) return;
	curFrameInfo = mainFrameInfo.findFrame(name);
	if (curFrameInfo == null) curFrameInfo = mainFrameInfo;
	firePropertyChange("currentFrame", null, getCurrentFrame());
    }

    public String getCurrentFrame() {
	return curFrameInfo.getName();
    }

    public void setDocumentBaseString(String urlStr)
	throws MalformedURLException {
	curFrameInfo.setDocumentBaseString(urlStr);
    }
    /**
    * return the URL string of the page in the current frame.
    * @return the URL of the current HTML page.
    */
    public String getDocumentBaseString() {
	return curFrameInfo.getDocumentBaseString();
    }

    /**
    * return the URL of the page in the current frame.
    * @return the URL of the current HTML page.
    */
    public URL getDocumentBase() {
	return curFrameInfo.getDocumentBase();
    }

    /**
    * set a new location for the current frame.
    * @param loc The new location for the document.
    */
    public void setCurrentLocation(String loc) {
	// Calls made while a location change is in progress are dropped rather than nested.
	if (locChangeFlag) return;

	locChangeFlag = true;
	try {
	    curFrameInfo.setCurrentLocation(loc, null);
	    firePropertyChange("currentLocation", null, getCurrentLocation());
	} finally {
	    locChangeFlag = false;
	}
    }

    public String getCurrentLocation() {
	return getDocumentBaseString();
    }

    /**
    * load a new location into the "_top" frame.
    * @param docName the new location.
    */
    public void gotoLocation(String docName) {
	gotoLocation(docName, "_top", null);
    }

    /**
    * load a new location into the "_top" frame.
    * @param url the new location.
    */
    public void gotoLocation(URL url) {
	gotoLocation(url.toString(), "_top", null);
    }

    /**
    * set a new current location.
    * @return void
    */
    public void gotoLocation(String docName, String frameName, String postData) {
	// Unlike setCurrentLocation, this skips the locChangeFlag check, so link clicks always
	// navigate. It also leaves the named frame as the current one.
	setCurrentFrame(frameName);
	locChangeFlag = true;
	try {
	    curFrameInfo.setCurrentLocation(docName, postData);
	    firePropertyChange("currentLocation", null, getCurrentLocation());
	} finally {
	    locChangeFlag = false;
	}
    }

    /**
    * reparse.
    *
    * @return void
    */
    public void reload() {
	setCurrentFrame("_top");
	String docName = getCurrentLocation();

	// An empty location has nothing to reload.
	if (docName.length() < 1) return;

	String frameName = getCurrentFrame();
	// Clears the cached entry for this frame and location, so the content is fetched again instead
	// of served from cache.
	BoxApplet.destroyApplets(frameName, docName);
	htmlClear();
	htmlAppend(docName, null);
    }

    public void clearCache() {
	// Null for both arguments is passed to clear the whole cache.
	BoxApplet.destroyApplets(null,null);
    }

    /**
    * clear content.
    *
    * @return void
    */
    public void htmlClear() {
	curFrameInfo.htmlClear();
    }

    /**
    * append text to the layout document.
    *
    * @return void
    */
    public void htmlAppend(String html) { 
	curFrameInfo.htmlAppend(html); 
    }
    public void htmlAppend(Reader inHTML, String contentType) {
	curFrameInfo.htmlAppend(inHTML, contentType);
    }
    public void htmlAppend(String location, String postData) {
	curFrameInfo.htmlAppend(location, postData);
    }

    /**
    * wait until the page is loaded. if force == true, method returns when
    * loading has finished
    *
    * @return none.
    */

    public void htmlWait(boolean force) {
	curFrameInfo.htmlWait(force);
    }

    /**
     * Interrupts the parse, then releases any wait for it to finish.
     */
    public void htmlInterrupt()
    {
    	curFrameInfo.htmlInterrupt();
	htmlWait(false);
    }

    /**
    * Parse the HTML tags.
    */

    public void parseHTMLString (String str) {
	htmlClear();
	htmlAppend(str);
	htmlWait(true);
    }

    public void parseHTMLStream (InputStream in) {
	htmlClear();
	htmlAppend(new InputStreamReader(in), "text/html");
	htmlWait(true);
    }

    public void printDoc(PrintJob pj) {
	printDoc(pj, false);
    }

    public void printDoc(PrintJob pj, boolean sameFrame) {
	if (frameSet != null && sameFrame == false)
	    frameSet.printDoc(pj);
	else
	    curFrameInfo.printDoc(pj);
    }

    public void doLayout() {
	mainFrameInfo.doLayout(0, 0, getSize().width, getSize().height);
    }

    public void processEvent(java.awt.AWTEvent event) {
    	super.processEvent(event);
    }

    FontInfo getFontInfo() { return fontInfo; }


    public void firePropertyChange(String what, Object oldThing, Object newThing) {
	super.firePropertyChange(what, oldThing, newThing);
    }

    public void mouseOverLinkEntered(MouseOverLinkEvent ev) {
	setStatusString(ev.getLink());
    }

    public void mouseOverLinkExited(MouseOverLinkEvent ev) {
	setStatusString("");
    }

    public void mouseOverLinkMoved(MouseOverLinkEvent ev) {
	setStatusString(ev.getLink());
    }

    public void mouseOverLinkClicked(MouseOverLinkEvent ev) {
	gotoLocation(ev.getLink(), ev.getTargetFrame(), ev.getOutputString());
    }

    public void addMouseOverLinkListener(MouseOverLinkListener l) {
	if (!mouseOverLinkListeners.contains(l)) mouseOverLinkListeners.addElement(l);
    }

    public void removeMouseOverLinkListener(MouseOverLinkListener l) {
	if (mouseOverLinkListeners.contains(l)) mouseOverLinkListeners.removeElement(l);
    }
    /**
     * IDs are 1 clicked, 2 moved, 3 entered, 4 exited; any other ID is ignored. The size is read
     * once, so listeners added during dispatch are not called for this event.
     */
    void dispatchLinkEvent(MouseOverLinkEvent evt) {
	int id = evt.getID();
	int len = mouseOverLinkListeners.size();
	for (int i = 0; i < len; i++) {
	    MouseOverLinkListener l = (MouseOverLinkListener)mouseOverLinkListeners.elementAt(i);
	    switch (id) {
		case MouseOverLinkEvent.MOUSE_CLICKED:
		    l.mouseOverLinkClicked(evt);
		    break;
		case MouseOverLinkEvent.MOUSE_MOVED:
		    l.mouseOverLinkMoved(evt);
		    break;
		case MouseOverLinkEvent.MOUSE_ENTERED:
		    l.mouseOverLinkEntered(evt);
		    break;
		case MouseOverLinkEvent.MOUSE_EXITED:
		    l.mouseOverLinkExited(evt);
		    break;
		default:
		    // discard
	    }
	}
    }

    /**
     * Only the URL, size and name are stored; the page content is reloaded from the URL when read
     * back. readExternal must read fields in this same order.
     */
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
	out.writeObject(getDocumentBaseString());
	out.writeObject(getSize());
	out.writeObject(getName());
    }

    public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
	String docString = null;
	// Always true, since docString was just set to null.
	if (docString == null)
	    docString = (String)in.readObject();
	Dimension size = (Dimension)in.readObject();
	setSize(size);
	setName((String)in.readObject());
	// The reader must have a current frame to load into. Any failure, including a missing or
	// bad field, reaches the caller.
	htmlAppend(docString, null);
    }
}
