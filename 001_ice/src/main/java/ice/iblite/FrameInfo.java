package ice.iblite;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * One node of a Document's frame tree: a leaf shows its page in a DocumentFrame, a frameset
 * splits its area among its children by the FRAMESET COLS and ROWS. A frameset keeps the
 * DocumentFrame that parsed it, but hidden.
 */
class FrameInfo implements Runnable {

	/**
	 * Counter behind the generated names "frame1", "frame2" and so on. It is static, so the
	 * numbers keep rising across all documents and never restart.
	 */
	private static int unnamed = 0;

	private Document document;
	private String name;
	private FrameInfo parent;
	private Vector children = new Vector();
	private DocumentFrame frame;
	private int scrolling;
	private int marginWidth;
	private int marginHeight;
	private int width;
	private int height;

	// Frameset layout, null for a leaf
	private int[] cols;
	private int[] colTypes;
	private int[] rows;
	private int[] rowTypes;
	// Frameset node the parser is filling, null when none is open
	private FrameInfo building;

	private URL base;
	private URL referer;
	private String progress = "";

	/**
	 * The top node gets its DocumentFrame at once. Nodes made by the private constructor start
	 * with a null frame.
	 */
	FrameInfo(Document document, String name) {

		this(document, name, null, 0);
		rebuildFrame();
	}

	private FrameInfo(Document document, String name, FrameInfo parent, int scrolling) {

		this.document = document;
		this.name = name;
		this.parent = parent;
		this.scrolling = scrolling;
	}

	/*
	Rebuild the DocumentFrame, so new fonts, encoding and scroll mode apply
	*/
	void rebuildFrame() {

		// The old frame is stopped and taken out of the Document before the new one is made, so a
		// node never has two frames in the Document.
		if (frame != null) {
			frame.htmlInterrupt();
			document.remove(frame);
		}
		frame = new DocumentFrame(this, scrolling);
		run();
	}

	private DocumentFrame leaf() {

		if (frame == null)
			rebuildFrame();
		return frame;
	}

	private FrameInfo child(int i) {

		return (FrameInfo)children.elementAt(i);
	}

	/*
	Put the frames of the leaves into the Document and take those of framesets out
	*/
	private void show() {

		if (cols != null) {
			if (frame != null)
				document.remove(frame);
			for (int i = 0; i < children.size(); i++)
				child(i).show();
		}
		else if (frame != null && frame.getParent() != document)
			document.add(frame);
	}

	public void run() {

		// show works top-down and lets a frameset take its own frame out, so it always starts at
		// the root. setFrameset, addFrame and endFrameset post this through
		// EventQueue.invokeLater, so the tree is shown on the event thread.
		FrameInfo top = this;
		while (top.parent != null)
			top = top.parent;
		top.show();
		document.revalidate();
		document.repaint();
	}

	void dispose() {

		dropFrameset();
		if (frame != null) {
			frame.htmlInterrupt();
			document.remove(frame);
			frame = null;
		}
		if (Document.frameSet == this)
			Document.frameSet = null;
		if (parent != null && document.curFrameInfo == this)
			document.setCurrentFrame("_top");
	}

	private void dropFrameset() {

		// A plain leaf has nothing to drop, so it skips the relayout and repaint.
		if (cols == null && children.isEmpty())
			return;
		for (int i = 0; i < children.size(); i++)
			child(i).dispose();
		children.removeAllElements();
		cols = colTypes = rows = rowTypes = null;
		// Clearing building also ends any frameset the parser was still filling.
		building = null;
		run();
	}

	/*
	A location that is no URL is taken as a file path
	*/
	private URL resolve(String loc) {

		try {
			// With a null base only an absolute location parses. For example, "page.html" then
			// throws and is taken as a file in the working directory.
			return new URL(base, loc);
		}
		catch (MalformedURLException e) {
			try {
				return new File(loc).getAbsoluteFile().toURI().toURL();
			}
			catch (MalformedURLException e2) {
				// A null result makes setCurrentLocation and htmlAppend do nothing.
				return null;
			}
		}
	}

	void setCurrentLocation(String loc, String postData) {

		URL url = resolve(loc);
		if (url == null)
			return;

		// An anchor in the page already shown only scrolls
		// (a .jar URL's ref names the entry to load)
		if (url.getRef() != null && postData == null && cols == null
				&& frame != null && BrowserTools.sameResource(url, base)
				&& !url.getFile().endsWith(".jar")) {
			base = url;
			frame.setPendingAnchor(url);
			// A loaded page is laid out again at once, a loading one on its next layout
			if (!frame.isLoading()) {
				frame.doLayout();
				frame.htmlWait(true);
			}
			return;
		}

		// The old base becomes the referer before the new URL replaces it. The running load is
		// stopped first.
		htmlInterrupt();
		referer = base;
		base = url;
		htmlClear();
		leaf().htmlAppend(url, postData);
	}

	void htmlAppend(String html) {

		leaf().htmlAppend(new StringReader(html), "text/html", html.length());
	}

	void htmlAppend(Reader reader, String contentType) {

		leaf().htmlAppend(reader, contentType, -1);
	}

	void htmlAppend(String location, String postData) {

		URL url = resolve(location);
		if (url == null)
			return;
		base = url;
		leaf().htmlAppend(url, postData);
	}

	void htmlClear() {

		// The frameset goes first. leaf() then makes a new frame if there is none, so frame is not
		// null on the next line.
		dropFrameset();
		leaf().htmlClear();
		frame.resetScroll();
	}

	void htmlWait(boolean force) {

		// A frameset's own frame ends its parse, so all its frames exist after
		if (frame != null)
			frame.htmlWait(force);
		for (int i = 0; i < children.size(); i++)
			child(i).htmlWait(force);
	}

	void htmlInterrupt() {

		if (frame != null)
			frame.htmlInterrupt();
		for (int i = 0; i < children.size(); i++)
			child(i).htmlInterrupt();
	}

	Document getDocument() {

		return document;
	}

	URL getDocumentBase() {

		return base;
	}

	String getDocumentBaseString() {

		return base == null ? "" : base.toString();
	}

	void setDocumentBaseString(String s) throws MalformedURLException {

		// Resolved against the current base. On a malformed string it throws and base stays
		// unchanged.
		base = new URL(base, s);
	}

	/*
	The URL the page came from after redirects
	*/
	void setFinalURL(URL url) {

		// base is replaced only when sameResource calls the two different. The event fires either
		// way.
		if (!BrowserTools.sameResource(url, base))
			base = url;
		document.firePropertyChange("currentLocation", null, document.getCurrentLocation());
	}

	URL getReferer() {

		return referer;
	}

	String getName() {

		// A null name reads as "", so findFrame("") matches an unnamed node.
		return name == null ? "" : name;
	}

	FrameInfo findFrame(String name) {

		// Depth-first with this node first, so the first match in tree order wins.
		if (getName().equals(name))
			return this;
		for (int i = 0; i < children.size(); i++) {
			FrameInfo f = child(i).findFrame(name);
			if (f != null)
				return f;
		}
		return null;
	}

	void addFrameNames(Vector names) {

		names.addElement(getName());
		for (int i = 0; i < children.size(); i++)
			child(i).addFrameNames(names);
	}

	/*
	The largest leaf answers the scroll, size and print calls of a frameset
	*/
	private FrameInfo largestLeaf() {

		// A leaf returns itself. In a frameset the first child's leaf is taken, then only a
		// strictly larger area replaces it, so ties keep the earlier one. Before any layout all
		// sizes are 0 and the first leaf wins.
		FrameInfo best = this;
		for (int i = 0; i < children.size(); i++) {
			FrameInfo f = child(i).largestLeaf();
			if (best == this || f.width * f.height > best.width * best.height)
				best = f;
		}
		return best;
	}

	int search(int startPos, String s) {

		if (cols == null)
			return leaf().search(startPos, s);
		for (int i = 0; i < children.size(); i++) {
			int r = child(i).search(startPos, s);
			if (r >= 0)
				return r;
		}
		return -1;
	}

	String getSelectedText() {

		if (cols == null)
			return leaf().getSelectedText();
		for (int i = 0; i < children.size(); i++) {
			String s = child(i).getSelectedText();
			if (s != null && s.length() > 0)
				return s;
		}
		return "";
	}

	void printDoc(PrintJob pj) {

		largestLeaf().leaf().printDoc(pj);
	}

	void setScrollPosition(int x, int y) {

		largestLeaf().leaf().setScrollPosition(x, y);
	}

	Point getScrollPosition() {

		return largestLeaf().leaf().getScrollPosition();
	}

	Dimension getDocumentSize() {

		return largestLeaf().leaf().getDocumentSize();
	}

	Dimension getViewportSize() {

		return largestLeaf().leaf().getViewportSize();
	}

	void repaintDocument() {

		document.repaint();
	}

	void doLayout(int x, int y, int w, int h) {

		width = w;
		height = h;
		if (cols == null) {
			if (frame != null) {
				// Negative margins count as 0. For example, a 100x50 cell with margins 10 and 5
				// gives a frame at x+10, y+5 of size 80x40.
				int mw = Math.max(marginWidth, 0);
				int mh = Math.max(marginHeight, 0);
				frame.setBounds(x + mw, y + mh, Math.max(w - 2 * mw, 0), Math.max(h - 2 * mh, 0));
			}
			return;
		}
		int[] cw = split(cols, colTypes, w);
		int[] rh = split(rows, rowTypes, h);
		// Children fill the grid row by row, left to right.
		int n = 0;
		for (int r = 0, yy = y; r < rh.length; yy += rh[r++])
			for (int c = 0, xx = x; c < cw.length; xx += cw[c++])
				if (n < children.size())
					child(n++).doLayout(xx, yy, cw[c], rh[r]);
		// Frames beyond the grid get no room
		while (n < children.size())
			child(n++).doLayout(x, y, 0, 0);
	}

	/*
	Sizes of a COLS or ROWS list: pixels and percents first, '*' shares the rest
	*/
	private static int[] split(int[] values, int[] types, int total) {

		if (values.length == 0)
			return new int[] {total};
		int[] sizes = new int[values.length];
		int used = 0, rel = 0;
		for (int i = 0; i < values.length; i++) {
			if (types[i] == CoordsList.TYPE_RELATIVE)
				rel += Math.max(values[i], 1);
			else {
				sizes[i] = types[i] == CoordsList.TYPE_PERCENT ? total * values[i] / 100 : values[i];
				used += sizes[i];
			}
		}
		int sum = 0;
		for (int i = 0; i < values.length; i++) {
			if (types[i] == CoordsList.TYPE_RELATIVE)
				sizes[i] = Math.max(total - used, 0) * Math.max(values[i], 1) / rel;
			else if (rel == 0 && used > 0)
				sizes[i] = sizes[i] * total / used;
			if (i < values.length - 1)
				sum += sizes[i];
		}
		// The last cell takes the rounding remainder and is never negative. For example, "*,*,*"
		// in 100 gives 33,33,34.
		sizes[values.length - 1] = Math.max(total - sum, 0);
		return sizes;
	}

	String getEncoding() {

		return document.getEncoding();
	}

	void setProgress(int pos, int total) {

		// A negative pos clears the text, and a negative total shows the raw count. The long
		// product keeps pos*100 from overflowing. For example, 300 of 1200 gives "25%".
		if (pos < 0)
			progress = "";
		else if (total < 0)
			progress = String.valueOf(pos);
		else if (pos >= total)
			progress = "100%";
		else
			progress = (int)((long)pos * 100 / total) + "%";
		document.firePropertyChange("parsingProgress", null, progress);
	}

	String getParsingProgress() {

		return progress;
	}

	void setDocumentTitle(String title) {

		// the document's title is the top page's own; a frame's TITLE does not change it
		if (title != null && parent == null)
			document.setDocumentTitle(title);
	}

	/*
	Called from the parser's thread: the outermost FRAMESET turns this frame into a frameset,
	inner ones become nested nodes
	*/
	void setFrameset(int[] cols, int[] colTypes, int[] rows, int[] rowTypes) {

		// The outermost FRAMESET reuses this node. Nested ones hang under the node being built,
		// with scrolling 0.
		FrameInfo node = this;
		if (building != null) {
			node = new FrameInfo(document, "frame" + (++unnamed), building, 0);
			// A nested frameset is part of this page, so history finds it the same page again
			node.base = base;
			building.children.addElement(node);
		}
		node.cols = cols;
		node.colTypes = colTypes;
		node.rows = rows;
		node.rowTypes = rowTypes;
		building = node;
		EventQueue.invokeLater(this);
	}

	void addFrame(String src, String name, int marginWidth, int marginHeight, int scrolling) {

		// A FRAMESET without COLS and ROWS has one cell
		if (building == null) {
			// If no FRAMESET came first, this node becomes a 1x1 frameset of 100% by 100%. If the
			// frameset is already closed, frames are added to this node again.
			if (cols == null)
				setFrameset(new int[] {100}, new int[] {CoordsList.TYPE_PERCENT},
						new int[] {100}, new int[] {CoordsList.TYPE_PERCENT});
			else
				building = this;
		}
		FrameInfo f = new FrameInfo(document, name != null ? name : "frame" + (++unnamed),
				building, scrolling);
		f.marginWidth = marginWidth;
		f.marginHeight = marginHeight;
		f.referer = base;
		f.base = resolve(src);
		// A frame gets its DocumentFrame and starts loading at once. A src that does not resolve
		// leaves it empty.
		f.frame = new DocumentFrame(f, scrolling);
		building.children.addElement(f);
		if (f.base != null)
			f.frame.htmlAppend(f.base, null);
		EventQueue.invokeLater(this);
	}

	void endFrameset() {

		if (building == null)
			return;
		// Steps up one level and posts the display when the outermost FRAMESET closes. Extra ends
		// are ignored.
		building = building == this ? null : building.parent;
		if (building == null)
			EventQueue.invokeLater(this);
	}

	/*
	Link events: the link is resolved against the base, _self and no target mean this frame
	*/
	void fireLinkEvent(int id, String link, String target, String postData, MouseEvent e) {

		try {
			// A link that does not resolve is passed on as written.
			link = new URL(base, link).toString();
		}
		catch (MalformedURLException x) {}
		if (target == null || target.equals("_self"))
			target = getName();
		else if (target.equals("_parent"))
			target = (parent != null ? parent : this).getName();
		document.dispatchLinkEvent(new MouseOverLinkEvent(id, link, target, postData, e));
	}

	/*
	History: one entry per node, top frame first, each frameset followed by its children
	*/
	void saveState(Queue q) {

		// restoreState reads the entries in this same order, so the two must be changed together.
		if (cols == null) {
			q.enqueue(new FrameHistory(getDocumentBaseString(), getName(),
					frame != null ? frame.getScrollPosition() : new Point()));
			return;
		}
		int n = children.size();
		q.enqueue(new FrameHistory(getDocumentBaseString(), getName(), cols, colTypes,
				rows, rowTypes, n));
		for (int i = 0; i < n; i++)
			child(i).saveState(q);
	}

	void restoreState(Queue q) {

		FrameHistory fh = (FrameHistory)q.dequeue();
		if (fh == null)
			return;
		URL url = null;
		try {
			// A malformed location leaves url null. A leaf with a null url is then not loaded.
			url = new URL(fh.location);
		}
		catch (MalformedURLException e) {}

		// The same page with the same frames is kept, only its frames and scrolling are restored
		boolean keep = BrowserTools.sameResource(url, base)
				&& fh.isFrameset == (cols != null) && (!fh.isFrameset || fh.childCount == children.size());
		if (!keep) {
			htmlInterrupt();
			dropFrameset();
			if (frame != null) {
				frame.htmlClear();
				frame.resetScroll();
			}
			referer = base;
		}
		// base is set even when the page is kept.
		base = url;

		if (fh.isFrameset) {
			if (!keep) {
				cols = fh.cols;
				colTypes = fh.colTypes;
				rows = fh.rows;
				rowTypes = fh.rowTypes;
			}
			for (int i = 0; i < fh.childCount; i++) {
				if (!keep)
					children.addElement(new FrameInfo(document,
							((FrameHistory)q.peek()).name, this, 0));
				child(i).restoreState(q);
			}
		}
		else {
			if (keep)
				leaf().setScrollPosition(fh.scroll.x, fh.scroll.y);
			else if (url != null) {
				leaf().setPendingScroll(fh.scroll);
				frame.htmlAppend(url, null);
			}
		}

		// Only the root lays out and fires, once for the whole tree.
		if (parent == null) {
			run();
			document.firePropertyChange("currentLocation", null, document.getCurrentLocation());
		}
	}
}
