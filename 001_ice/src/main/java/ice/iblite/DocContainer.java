package ice.iblite;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Holds the box chain of one frame, lays it out with a VisDocument in the viewport's width and
 * paints it at the scroll offset. Boxes keep document coordinates; the page has a margin of
 * MARGIN pixels. The parser thread adds boxes and lays out; a layout running on one thread makes
 * a request from another run again on the first, so the event thread never blocks on it.
 */
class DocContainer extends JComponent implements MouseListener, MouseMotionListener {

	private static final int MARGIN = 8;

	private FrameInfo frameInfo;
	private DocumentFrame frame;
	private Parser parser;
	private ProcessURL loader;
	private LexCacheCell cell;

	private VisDocument vis = new VisDocument();
	private Box first, last, lastAdded;
	private int count;
	private Stack tables = new Stack();
	private Hashtable maps = new Hashtable();
	/**
	 * Box at even index, its component at the next odd one.
	 */
	private Vector widgets = new Vector();	// box, component pairs
	private Image bgImage;

	private Dimension size = new Dimension(0, 0);
	private int sx, sy;
	/**
	 * Counts loads; each layout pass compares its snapshot with it.
	 */
	private volatile int loads;
	private long lastLayout;
	// busy: a layout runs; again: run it once more; full/ending: requests not yet served
	private boolean busy, again, full, ending, loaded = true;

	private String overLink;
	private String overTarget;
	private Point press;
	private Box foundBox;
	private int found;
	int searchRun;	// a new search restarts the tables' own searches

	DocContainer(FrameInfo frameInfo, DocumentFrame frame) {

		this.frameInfo = frameInfo;
		this.frame = frame;
		setLayout(null);
		setOpaque(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		parser = new Parser(frameInfo, this);
	}

	// Page building (parser thread)

	void add(Box b) {

		synchronized (this) {
			lastAdded = b;
			// Inside a table the box goes to the innermost table's cell, not this chain, and count
			// stays.
			if (!tables.empty()) {
				((BoxTable)tables.peek()).addToCell(b);
				return;
			}
			if (first == null)
				first = b;
			else
				last.setNext(b);
			last = b;
			count++;
		}
		frame.updateScrollBars(size.width, size.height);
		// While parsing, a layout runs at most every 250 ms.
		if (System.currentTimeMillis() - lastLayout > 250)
			layout(false, false);
	}

	Box lastBox() {

		return lastAdded;
	}

	// A stack, so that null returns to the enclosing table.
	synchronized void setTable(BoxTable t) {

		if (t != null)
			tables.push(t);
		else if (!tables.empty())
			tables.pop();
	}

	synchronized BoxTable getTable() {

		return tables.empty() ? null : (BoxTable)tables.peek();
	}

	URL getDocumentBase() {

		return frameInfo.getDocumentBase();
	}

	ImageMap getMap(String name) {

		if (name.startsWith("#"))
			name = name.substring(1);
		synchronized (maps) {
			ImageMap map = (ImageMap)maps.get(name);
			// The first request creates an empty map under that name, so every later caller gets
			// the same object, whichever asks first.
			if (map == null) {
				map = new ImageMap(getDocumentBase());
				maps.put(name, map);
			}
			return map;
		}
	}

	void setBackgroundImage(String src) {

		try {
			// A bad URL leaves the previous background image.
			bgImage = Toolkit.getDefaultToolkit().getImage(new URL(getDocumentBase(), src));
		}
		catch (Exception e) {
			return;
		}
		repaint();
	}

	// Form widgets are children kept at their boxes' places; they size themselves.
	void addWidget(Box b, JComponent c) {

		widgets.addElement(b);
		widgets.addElement(c);
		add(c);
	}

	private void placeWidgets() {

		// The i + 1 bound skips an odd trailing element.
		for (int i = 0; i + 1 < widgets.size(); i += 2) {
			Box b = (Box)widgets.elementAt(i);
			((JComponent)widgets.elementAt(i + 1)).setLocation(b.ox - sx, b.oy - sy);
		}
	}

	// Fonts and colours

	private FontInfo fontInfo() {

		return frameInfo.getDocument().getFontInfo();
	}

	Font font(int idx) {

		return fontInfo().getFontByIndex(idx);
	}

	FontMetrics getFontMetrics(int idx) {

		return fontInfo().getFontMetrics(idx);
	}

	Color getSelectionColor() {

		return SystemColor.textHighlight;
	}

	Color getSelectedTextColor() {

		return SystemColor.textHighlightText;
	}

	void repaint(Box b) {

		repaint(b.ox - sx, b.oy - sy, b.width, b.height);
	}

	// Loading

	private Parser parser() {

		if (parser == null)
			parser = new Parser(frameInfo, this);
		return parser;
	}

	// A new load; a layout pass begun before it does not end it.
	private synchronized void begin() {

		// Clearing ending drops a stream end requested for the previous load.
		loaded = ending = false;
		loads++;
	}

	// What is appended follows what was appended before, once that is parsed; a loader that
	// appends the page for its own failed load does not wait for that load.
	void htmlAppend(Reader reader, String contentType, int length) {

		if (loader == null || !loader.isCurrent())
			htmlWait(true);
		begin();
		parser().startParse(reader, contentType, null, length);
	}

	// A GET without a query is parsed from the page cache when it holds the page.
	void htmlAppend(URL url, String postData) {

		begin();
		LexCache cache = Browser.getCache();
		LexCacheCell c = null;
		// POST data or a query in the URL always goes to the network.
		if (postData == null && url.getFile().indexOf('?') < 0 && cache != null)
			c = cache.lookup(url);
		if (c != null) {
			// The cell is closed when its stream ends or on stop.
			cell = c;
			parser().startParse(c, c.getName(), null, c.getLength());
		}
		else {
			loader = new ProcessURL(frameInfo, this, parser(), url, postData);
			loader.start();
		}
	}

	private void stop() {

		if (parser != null)
			parser.stopParsing();
		parser = null;
		if (loader != null)
			loader.stop();
		loader = null;
		closeCell();
		// Only the top chain is reached; boxes added to table cells are not interrupted here.
		for (Box b = first; b != null; b = b.next())
			if (b instanceof ActiveBox)
				((ActiveBox)b).activeInterrupt();
	}

	private void closeCell() {

		if (cell != null)
			cell.close();
		cell = null;
	}

	void htmlInterrupt() {

		stop();
		// completed ends the stream, which sets loaded and releases htmlWait.
		layout(true, true);
	}

	// Clears the page.
	void htmlClear() {

		stop();
		// the link under the pointer goes with the page
		if (overLink != null)
			fire(MouseOverLinkEvent.MOUSE_EXITED, overLink, overTarget, null, null);
		synchronized (this) {
			first = last = lastAdded = null;
			count = 0;
			tables.clear();
			maps.clear();
			foundBox = null;
			overLink = null;
			bgImage = null;
		}
		widgets.removeAllElements();
		removeAll();
		parser = new Parser(frameInfo, this);
		layout(true, true);
	}

	// True while the page is loading.
	boolean isLoading() {

		return !loaded;
	}

	// Returns when the page is loaded and laid out; false releases at once.
	void htmlWait(boolean force) {

		synchronized (this) {
			if (!force) {
				// Woken waiters recheck loaded and keep waiting while it is false.
				notifyAll();
				return;
			}
			while (!loaded)
				try {
					// The 100 ms timeout bounds the cost of a missed notify.
					wait(100);
				}
				catch (InterruptedException e) {}
		}
		if (!frame.isLayoutValid())
			layout(true, false);
	}

	// Layout

	// On the event thread after the validation, so that the bars' revalidate is not lost. A resize
	// ends no stream: it could end a load begun after it was queued.
	public void doLayout() {

		if (EventQueue.isDispatchThread())
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					layout(true, false);
				}
			});
		else
			layout(true, false);
	}

	/**
	 * all: lay out and end in DocumentFrame.layoutScrollBars, otherwise only request a repaint and
	 * update the bars; completed: the stream has ended (the page is complete afterwards).
	 */
	void layout(boolean all, boolean completed) {

		synchronized (this) {
			// Requests merge: flags are ORed and a busy pass is asked to loop, so one made during
			// a pass is served by that pass's thread. The caller returns without waiting.
			ending |= completed;
			full |= all;
			if (busy) {
				again = true;
				return;
			}
			busy = true;
		}
		boolean more = true;
		while (more) {
			boolean f, stream, end, ok = false;
			Box b;
			int n, ld;
			synchronized (this) {
				ld = loads;
				f = full;
				// Only a full pass ends the stream. A repaint-only request leaves ending set for a
				// later full pass.
				stream = f && ending;
				end = stream || loaded;
				full = again = false;
				if (stream)
					ending = false;
				// Snapshot of first and count. Boxes added during the pass wait for the next one.
				b = first;
				n = count;
			}
			lastLayout = System.currentTimeMillis();
			try {
				layoutBoxes(b, n);
				placeWidgets();
				frame.requestRepaint();
				// a pass begun before a new load does not end that load's pending scroll
				if (f)
					frame.layoutScrollBars(end && ld == loads);
				else
					frame.updateScrollBars(size.width, size.height);
				ok = true;
			}
			finally {
				synchronized (this) {
					// A pass that began before a newer load leaves that load unfinished and loaded
					// false.
					if (stream && ld == loads) {
						closeCell();
						loaded = true;
						notifyAll();
					}
					// If the pass threw, busy is cleared and the loop stops, and the exception
					// reaches the caller.
					busy = more = again && ok;
				}
			}
		}
	}

	private void layoutBoxes(Box b, int n) {

		// A viewport 600 wide gives 584 for layout, never below 0.
		int w = frame.getViewportSize().width - 2 * MARGIN;
		if (w < 0)
			w = 0;
		synchronized (vis) {
			vis.doLayout(b, n, w, w);
			Dimension d = vis.getSize();
			// The VisDocument lays out from 0,0, so the laid-out boxes are shifted by the margin.
			for (int i = 0; i < n && b != null; i++, b = b.next()) {
				Point p = b.getOrigin();
				b.setOrigin(p.x + MARGIN, p.y + MARGIN);
			}
			size = new Dimension(d.width + 2 * MARGIN, d.height + 2 * MARGIN);
		}
	}

	Dimension getDocumentSize() {

		return new Dimension(size);
	}

	// Scrolling

	void resetScroll() {

		setScrollPosition(0, 0);
	}

	void scrollTo(int x, int y) {

		if (x == sx && y == sy)
			return;
		setScrollPosition(x, y);
	}

	void setScrollPosition(int x, int y) {

		sx = x;
		sy = y;
		placeWidgets();
		repaint();
	}

	Point getScrollPosition() {

		return new Point(sx, sy);
	}

	Point getAnchorPosition(URL url) {

		String ref = url.getRef();
		if (ref == null)
			return null;
		for (Box b = first; b != null; b = b.next()) {
			Box anchor = b.findAnchor(ref);
			if (anchor != null)
				return anchor.getOrigin();
		}
		return null;
	}

	// The next page top after top: a line or table row that the page bottom would cut starts the
	// next page, unless it starts at top.
	synchronized int nextPageTop(int top, int pageHeight) {

		// The cut only moves up and stays above top, so the loop ends. With top 0 and page 1000, a
		// line at 980 that is 20 high moves the cut to 980.
		int y = top + pageHeight;
		boolean moved = true;
		while (moved) {
			moved = false;
			for (Box b = first; b != null; b = b.next()) {
				if (b.oy >= y || b.oy + b.height <= y)
					continue;
				int r = b instanceof BoxTable ? ((BoxTable)b).rowTopAt(y) : -1;
				// A row starting exactly at the cut needs no move.
				if (r == y)
					continue;
				if (r > top && r < y)
					y = r;
				else if (b.oy > top)
					y = b.oy;
				else
					continue;
				moved = true;
			}
		}
		return y;
	}

	// Painting

	public void paintComponent(Graphics g) {

		Rectangle clip = g.getClipBounds();
		if (clip == null)
			clip = new Rectangle(getSize());
		g.setColor(getBackground());
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		Image img = bgImage;
		int iw = img == null ? -1 : img.getWidth(this);
		int ih = img == null ? -1 : img.getHeight(this);
		if (iw > 0 && ih > 0)
			for (int y = clip.y - (clip.y + sy) % ih; y < clip.y + clip.height; y += ih)
				for (int x = clip.x - (clip.x + sx) % iw; x < clip.x + clip.width; x += iw)
					g.drawImage(img, x, y, this);
		g.translate(MARGIN - sx, MARGIN - sy);
		synchronized (vis) {
			vis.paint(g, MARGIN, MARGIN);
		}
		g.translate(sx - MARGIN, sy - MARGIN);
	}

	// Mouse: the VisDocument takes document coordinates and the top of the visible part.

	private void fire(int id, String link, String target, String post, MouseEvent e) {

		frameInfo.fireLinkEvent(id, link, target, post, e);
	}

	public void mouseMoved(MouseEvent e) {

		// Viewport plus scroll offset gives document coordinates.
		Box b = first == null ? null : vis.mouseMoved(e.getX() + sx, e.getY() + sy, sy);
		String link = b == null ? null : b.getLink();
		// The same link as before only sends MOVED.
		if (link != null && link.equals(overLink)) {
			fire(MouseOverLinkEvent.MOUSE_MOVED, link, overTarget, b.getOutputString(), e);
			return;
		}
		if (overLink != null)
			fire(MouseOverLinkEvent.MOUSE_EXITED, overLink, overTarget, null, e);
		overLink = link;
		overTarget = b == null ? null : b.getLinkTargetFrame();
		if (link != null)
			fire(MouseOverLinkEvent.MOUSE_ENTERED, link, overTarget, b.getOutputString(), e);
		setCursor(Cursor.getPredefinedCursor(link != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public void mouseClicked(MouseEvent e) {

		Box b = first == null ? null : vis.mouseClicked(e.getX() + sx, e.getY() + sy, sy);
		if (b != null && b.getLink() != null)
			fire(MouseOverLinkEvent.MOUSE_CLICKED, b.getLink(), b.getLinkTargetFrame(), b.getOutputString(), e);
	}

	// The drag selection is anchored where the button went down.
	public void mousePressed(MouseEvent e) {

		clearSelection();
		vis.setSelectionAnchor(null);
		press = new Point(e.getX() + sx, e.getY() + sy);
	}

	public void mouseDragged(MouseEvent e) {

		if (first == null)
			return;
		// The first drag sends the press point to anchor the selection there.
		if (press != null)
			vis.mouseDragged(press.x, press.y, sy);
		press = null;
		vis.mouseDragged(e.getX() + sx, e.getY() + sy, sy);
	}

	public void mouseExited(MouseEvent e) {

		if (overLink != null)
			fire(MouseOverLinkEvent.MOUSE_EXITED, overLink, overTarget, null, e);
		overLink = null;
	}

	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}

	// Selection and search

	private void clearSelection() {

		for (Box b = first; b != null; b = b.next())
			b.setSelected(false);
	}

	String getSelectedText() {

		return textOf(first);
	}

	// The selected text of a chain, lines ended by line breaks.
	static String textOf(Box b) {

		StringBuffer sb = new StringBuffer();
		for (; b != null; b = b.next()) {
			if (b instanceof BoxTable)
				sb.append(((BoxTable)b).getSelectedText());
			else if (b instanceof BoxWord && b.isSelected()) {
				String s = ((BoxWord)b).getSelectedText();
				// a word that a wrap put at the start of a line has lost its leading space
				if (b.isBreakBefore() && !s.startsWith(" ") && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
					sb.append(' ');
				sb.append(s);
			}
			else if (b instanceof BoxLineBreak && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
				sb.append('\n');
		}
		return sb.toString().trim();
	}

	// The first box from b on that starts the words of what, or a table that finds them.
	static Box searchIn(Box b, String[] what) {

		for (; b != null; b = b.next()) {
			if (b instanceof BoxTable) {
				if (((BoxTable)b).search(what))
					return b;
				continue;
			}
			Box w = b;
			int i = 0;
			// Each word must appear, ignoring case, in consecutive word boxes: "quick fox" matches
			// "Quick," followed by "fox.".
			while (i < what.length && w instanceof BoxWord && ((BoxWord)w).getSelectedText().toLowerCase()
					.indexOf(what[i].toLowerCase()) >= 0) {
				w = w.next();
				i++;
			}
			if (i == what.length)
				return b;
		}
		return null;
	}

	/**
	 * startPos 0 or less searches from the top, more continues after the last match. The match is
	 * selected and scrolled to; returns the number of matches so far, or -1.
	 */
	int search(int startPos, String subject) {

		StringTokenizer st = new StringTokenizer(subject);
		String what[] = new String[st.countTokens()];
		for (int i = 0; i < what.length; i++)
			what[i] = st.nextToken();
		if (what.length == 0)
			return -1;
		Box b;
		synchronized (this) {
			b = first;
			if (startPos <= 0 || foundBox == null) {
				found = 0;
				searchRun++;
			}
			else
				b = foundBox instanceof BoxWord ? foundBox.next() : foundBox;
			clearSelection();
			b = foundBox = searchIn(b, what);
		}
		// foundBox is now null, so the next call starts from the top.
		if (b == null)
			return -1;
		Point p;
		if (b instanceof BoxTable)
			p = ((BoxTable)b).getSearchPoint();
		else {
			p = b.getOrigin();
			for (int i = 0; i < what.length && b != null; i++, b = b.next())
				b.setSelected(true);
		}
		// Origins include MARGIN, so the match ends up MARGIN pixels below the top.
		frame.setScrollPosition(sx, p.y - MARGIN);
		return ++found;
	}
}
