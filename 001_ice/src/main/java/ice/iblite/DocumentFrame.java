package ice.iblite;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.Reader;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Panel that shows one DocContainer with its own pair of scroll bars. It listens to the bars and
 * to keys, focus and mouse presses on both itself and the container.
 */
class DocumentFrame extends JPanel implements AdjustmentListener,
	KeyListener, MouseListener, FocusListener {

	private boolean printing = false;
	private boolean stopPrinting = false;
	private Dimension printSize;

	private boolean needsRepaint = false;

	private boolean layoutValid = false;
	private int skipUpdates;
	private int scrollMode = 0;
	private Point pendingScroll;
	private URL pendingAnchor;
	private FrameInfo frameInfo;

	private DocContainer doc;
	private ScrollPane scrollPane;
	private JScrollBar hScroll;
	private JScrollBar vScroll;

	/**
	Constructor:
	@param scrollMode 	0 shows the scroll bars as needed, 1 always, 2 never
	*/
	DocumentFrame(FrameInfo frameInfo, int scrollMode) {

		setOpaque(true);

		// First establish frame
		int flags = Document.scrollMode;
		// Bit 4 of Document.scrollMode overrides the requested mode with 2, so both bars stay hidden.
		if (((flags & Document.SCROLL_CUSTOM_CONTROLS) != 0)) {
			scrollMode = 2;
		}
	
		this.frameInfo = frameInfo;
		this.scrollMode = scrollMode;

		setLayout(new BorderLayout());

		// The scroll pane variant is not used, so scrollPane stays null
		if ((flags & Document.SCROLL_SCROLLPANE) != 0) {
			int code;
			if (scrollMode == 0)
				code = ScrollPane.SCROLLBARS_AS_NEEDED;
			else if (scrollMode == 1)
				code = ScrollPane.SCROLLBARS_ALWAYS;
			else if (scrollMode == 2)
				code = ScrollPane.SCROLLBARS_NEVER;
			else 
				code = ScrollPane.SCROLLBARS_AS_NEEDED;
			scrollPane = null;
		} 
		else
			scrollPane = null;

		doc = new DocContainer(frameInfo, this);

		if (scrollPane == null) {

			add("Center", doc);
			
			// Each bar registers this panel as its adjustment listener, and adjustmentValueChanged
			// reads both bars, so both must exist before any scroll event.
			setHorizontalBar(new JScrollBar(JScrollBar.HORIZONTAL));
			setVerticalBar(new JScrollBar(JScrollBar.VERTICAL));
		}
		else {

			scrollPane.add(doc);
			this.add("Center", scrollPane);
		}

		// Key and focus listeners go on both the panel and the container, so keyboard scrolling
		// works whichever of the two holds focus.
		addKeyListener(this);
		addFocusListener(this);
		doc.addKeyListener(this);
		doc.addFocusListener(this);
		doc.addMouseListener(this);
	}
	
	public Insets getInsets() {

		// Leaves a one-pixel border on every side.
		return new Insets(1, 1, 1, 1);
	}

	/*
	Reports whether this frame happens to have a dedicated scroll pane.
	*/
	boolean hasScrollPane() {

		return scrollPane == null ? false : true;
	}

	void resetScroll() {

		doc.resetScroll();

		if (scrollPane != null) 
			scrollPane.setScrollPosition(0, 0);
		else {
			hScroll.setValue(0);
			vScroll.setValue(0);
		}
	}

	void htmlClear() {

		doc.htmlClear();
	}
	
	void htmlWait(boolean force) {

		doc.htmlWait(force);
		if (force) {

			// Polls every 100 ms as well as waiting for the notifyAll in layoutScrollBars.
			// Interrupts are swallowed and the wait goes on until layoutValid is set.
			while (!isLayoutValid()) {

				synchronized (this) {

					try {

						wait(100);
					}
					catch (InterruptedException exc) {}
				}
			}
		}
	}

	void htmlInterrupt() {

		doc.htmlInterrupt();
	}
	
	void htmlAppend(Reader reader, String contentType, int length) {

		doc.htmlAppend(reader, contentType, length);
	}

	void htmlAppend(URL url, String postData) {

		doc.htmlAppend(url, postData);
		setPendingAnchor(url);
	}

	void setPendingAnchor(URL anchor) {

		// A null URL or one without a fragment leaves any earlier pending anchor in place.
		if (anchor != null) {

			if (anchor.getRef() != null)
				pendingAnchor = anchor;
		}
	}

	void setPendingScroll(Point pos) {

		pendingScroll = pos;
	}

	private void setHorizontalBar(JScrollBar sb) {
		
		// Prepare the new Scrollbar
		int width = getSize().width;
		// Clamped to 1 so the bar gets a non-empty range before the panel has been sized.
		if (width < 1) width = 1;
		sb.setMaximum(width);
		sb.setVisibleAmount(width);
		sb.setMinimum(0);
		sb.setValue(0);
		sb.setUnitIncrement(20);
		sb.addAdjustmentListener(this);

		// Add and scroll to old position
		if (hScroll != null) {
			
			// When a bar is replaced, its position is passed on to the container, but only if the
			// other bar already exists.
			int x = hScroll.getValue();
			remove(hScroll);
			// set start scroll pos!
			if (vScroll != null)
				doc.scrollTo(x, vScroll.getValue());
		}

		// Replace old orphaned scroller
		hScroll = sb;
		add("South", hScroll);

		// Hide if not necessary
		if (scrollMode != 1)
			hScroll.setVisible(false);
	}

	private void setVerticalBar(JScrollBar sb) {
		
		// Prepare the new Scrollbar
		int height = getSize().height;
		if (height < 1) height = 1;
		sb.setMaximum(height);
		sb.setVisibleAmount(height);
		sb.setMinimum(0);
		sb.setValue(0);
		sb.setUnitIncrement(20);
		sb.addAdjustmentListener(this);

		// Add and scroll to old position
		if (vScroll != null) {
			
			int y = vScroll.getValue();
			remove(vScroll);
			// set start scroll pos!
			if (hScroll != null)
				doc.scrollTo(hScroll.getValue(), y);
		}

		// Replace old orphaned scroller
		vScroll = sb;
		add("East", vScroll);

		// Hide if not necessary
		if (scrollMode == 2)
			vScroll.setVisible(false);
	}
	
	void printDoc(PrintJob job) {
	
		if (job == null)
			return;

		PrintDialog dlg = new PrintDialog(this, job);
		dlg.show();

		job.end();
	}

	void stopPrinting() {
		
		// Checked only between pages, so the page being drawn is finished first.
		stopPrinting = true;
	}

	void printPages(PrintJob job, Label status) {

		htmlWait(true);

		// Initialize printing
		Point scrollPos = doc.getScrollPosition();
		printSize = job.getPageDimension();
		// Leaves 40 px of width and 20 px of height as margin. Pages are drawn 10 px in from the
		// left.
		printSize.width -= 40;
		printSize.height -= 20;
		
		// Page height correction on systems with '/' as file separator
		int fix = 0;
		if (File.separatorChar == '/')
			fix = -40;

		stopPrinting = false;
		// While printing is set, getViewportSize returns printSize, layoutScrollBars only marks
		// the layout valid, and scroll events and repaint requests are ignored.
		printing = true;
		// Cleared so the second htmlWait(true) waits for the layout at print width.
		layoutValid = false;

		doc.doLayout();
		htmlWait(true);

		doc.getComponents();
		Dimension docSize = getDocumentSize();
		Rectangle clip = new Rectangle(10, 0, printSize.width, printSize.height);

		// Print loop
		int sy = 0;
		int page = 1;
		while ((sy < docSize.height) && !stopPrinting) {

			// nextPageTop gets the page top and the usable page height, and its result becomes the next
			// page top. The loop ends only when it returns values that reach the document height.
			int ry = doc.nextPageTop(sy, printSize.height + fix);
			Graphics g = job.getGraphics();
			clip.height = ry - sy;
			g.setClip(clip);
			// Moves document row sy to the top of the clip, 10 px from the left, offset by the
			// scroll position captured before printing.
			g.translate(10 + scrollPos.x, -sy + scrollPos.y);
			status.setText("Printing page " + page);
			doc.paintComponent(g);
			g.dispose();
			sy = ry;
			page++;
		}

		// Finish
		printing = false;
		// Lays out again for the screen now that printing is cleared.
		doc.doLayout();

		status.setText("Printing completed");
	}
	
	/*
	Manual scrolling
	*/	
	public void adjustmentValueChanged(AdjustmentEvent evt) {

		// Bar changes made while printing are not passed to the container.
		if (printing)
			return;
			
		// I'm not sure about possibility of non-manual adjustment events.
		doc.scrollTo(hScroll.getValue(), vScroll.getValue());
	}
	
	/*
	Mouse focus and manual key action scrolling
	*/	
	public void mouseReleased(MouseEvent evt) {}
	public void mousePressed(MouseEvent evt) {

		// A click in the container takes keyboard focus, so keyPressed receives the arrow and page
		// keys.
		requestFocus();
	}
	public void mouseClicked(MouseEvent evt) {}
	public void mouseEntered(MouseEvent evt) {}
	public void mouseExited(MouseEvent evt) {}
	//
	public void keyTyped(KeyEvent evt) {}
	public void keyReleased(KeyEvent evt) {}
	public void keyPressed(KeyEvent evt) {

		// Keyboard browsing
		Point p;
		switch(evt.getKeyCode()) {
			case KeyEvent.VK_DOWN:
				p = getScrollPosition();
				// Arrow keys move 20 px, the same as the bars' unit increment. Space and page keys
				// move one viewport height.
				setScrollPosition(p.x, p.y + 20);
				break;
			case KeyEvent.VK_UP:
				p = getScrollPosition();
				setScrollPosition(p.x, p.y - 20);
				break;
			case KeyEvent.VK_SPACE:
			case KeyEvent.VK_PAGE_DOWN:
				p = getScrollPosition();
				setScrollPosition(p.x, p.y + getViewportSize().height);
				break;
			case KeyEvent.VK_PAGE_UP:
				p = getScrollPosition();
				setScrollPosition(p.x, p.y - getViewportSize().height);
				break;
			case KeyEvent.VK_RIGHT:
				p = getScrollPosition();
				setScrollPosition(p.x + 20, p.y);
				break;
			case KeyEvent.VK_LEFT:
				p = getScrollPosition();
				setScrollPosition(p.x - 20, p.y);
				break;
			// Ctrl+C and Ctrl+X both only copy the selection; nothing is removed.
			case KeyEvent.VK_C:		// for copy cats
			case KeyEvent.VK_X:
				if (evt.isControlDown() == true) {

					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					StringSelection data = new StringSelection(getSelectedText());
					// The selection serves as its own clipboard owner.
					clipboard.setContents (data, data);
				}			
				break;
		}
	}
	/*
	Focus handling
	*/
	public void focusGained(FocusEvent evt) {

		// Gaining focus records this frame's FrameInfo in Document.frameSet.
		Document.frameSet = frameInfo;
	}
	public void focusLost(FocusEvent evt) {
	}
	public boolean isFocusTraversable() {

		return true;
	}

	public void doLayout() {

		// preset
		layoutValid = false;

		// compute phase
		if (scrollPane != null)
			doc.invalidate();
			
		super.doLayout();
	}

	boolean isLayoutValid() {

		return layoutValid;
	}

	int search(int startPos, String subject) {

		return doc.search(startPos, subject);
	}

	String getSelectedText () {

		return doc.getSelectedText();
	}

	Dimension getDocumentSize() {

		return doc.getDocumentSize();
	}

	Dimension getViewportSize() {

		if (scrollPane != null)
			return scrollPane.getViewportSize();
		else if (printing)
			return printSize;
		else
			return doc.getSize();
	}

	Point getScrollPosition() {

		if (scrollPane != null)
			return scrollPane.getScrollPosition();
		else
			return doc.getScrollPosition();
	}

	void setScrollPosition(int x, int y) {

		if (scrollPane == null) {

			// Prescroll
			hScroll.setValue(x);
			vScroll.setValue(y);

			// Postscroll
			doc.scrollTo(hScroll.getValue(), vScroll.getValue());
		}
		else {

			scrollPane.setScrollPosition(x, y);
			frameInfo.repaintDocument();
		}
	}

	void requestRepaint() {
		
		// Repaint requests made during printing are dropped, not deferred.
		if (printing)
			return;
			
		needsRepaint = true;
	}

	void updateScrollBars(int maxX, int maxY) {
		
		if (printing)
			return;			
		if (scrollPane != null)
			return;

		// After each update the next 100 calls are skipped
		if (skipUpdates > 0) {
			
			skipUpdates--;
			return;
		}
		// Throttle: one call updates the bars and the next 100 return early, so only every 101st
		// call has an effect.
		skipUpdates = 100;

		// Now start
		Dimension size = getViewportSize();
		Point offset = getScrollPosition();

		hScroll.setMaximum(maxX);
		hScroll.setVisibleAmount(size.width);
		hScroll.setBlockIncrement(size.width);
		hScroll.setValue(offset.x);

		vScroll.setMaximum(maxY);
		vScroll.setVisibleAmount(size.height);
		vScroll.setBlockIncrement(size.height);
		vScroll.setValue(offset.y);

		// Time to redraw?
		if (maxY >= offset.y + size.height) {

			if (needsRepaint) {

				needsRepaint = false;
				doc.repaint();
			}
		}
	}

	void layoutScrollBars(boolean completed) {

		// Are we printing?
		if (printing) {

			// During printing, layout only marks itself valid and leaves the bars alone.
			layoutValid = true;
			return;
		}

		// Prepare
		Dimension container = getDocumentSize();
		Dimension viewport = getViewportSize();
		boolean horizontalLayoutNeeded = false;
		boolean verticalLayoutNeeded = false;

		// Turn off
		if (scrollMode == 0) {
	
			// Hiding or showing one bar changes the viewport's other dimension by the bar's
			// thickness. The vertical test below uses that adjusted height: with a 400 px viewport
			// and a 16 px horizontal bar appearing, it compares against 384.
			if (container.width <= viewport.width) {
				if (hScroll.isVisible()) {

					// we may not get paint notify from document container later
					hScroll.setValue(0);
					hScroll.setVisible(false);
					viewport.height += hScroll.getSize().height;
					horizontalLayoutNeeded = true;
				}
			}
			// Turn on
			else {
				if (!hScroll.isVisible()) {

					hScroll.setVisible(true);
					viewport.height -= hScroll.getSize().height;
					horizontalLayoutNeeded = true;
				}
			}
	
			if (container.height <= viewport.height) {
				if (vScroll.isVisible()) {

					// we may not get paint notify from document container later
					vScroll.setValue(0);
					vScroll.setVisible(false);
					viewport.width += vScroll.getSize().width;
					verticalLayoutNeeded = true;
				}
			}
			else {
				if (!vScroll.isVisible()) {

					vScroll.setVisible(true);
					viewport.width -= vScroll.getSize().width;
					verticalLayoutNeeded = true;
				}
			}
		}

		if (horizontalLayoutNeeded || verticalLayoutNeeded) {

			// This is not good, since scroll ranges are not very predictive,
			// but vertical and horizontal bar interfere each other and we
			// should simulate viewable area after relayout
			revalidate();
		}

		// Reset all ranges
		Point offset = getScrollPosition();

		// An explicit pending scroll takes precedence and cancels any pending anchor. Only its y
		// value is used, on every layout until the document is complete.
		if (pendingScroll != null) {

			offset.y = pendingScroll.y;
			if (completed)
				pendingScroll = null;
			pendingAnchor = null;
		}

		if (pendingAnchor != null) {

			Point anchor = doc.getAnchorPosition(pendingAnchor);
			if (anchor != null)
				offset.y = anchor.y;

			// The anchor is looked up again on every layout until the document is complete, so its
			// position can be refined as content arrives.
			if (completed)
				pendingAnchor = null;
		}

		// && binds tighter than ||, so needsRepaint counts here only when completed is true. Any
		// bar toggle, or an offset that differs from the bars, also moves the container.
		if (completed && needsRepaint || verticalLayoutNeeded ||
				horizontalLayoutNeeded || offset.x != hScroll.getValue()  ||
				offset.y != vScroll.getValue()) {

			doc.setScrollPosition(offset.x, offset.y);

			needsRepaint = false;
		}

		if (needsRepaint) {
			doc.repaint();
			needsRepaint = false;
		}

		// The ranges are rebuilt from the document size on every layout.
		hScroll.setMaximum(container.width);
		hScroll.setValue(offset.x);
		hScroll.setBlockIncrement(viewport.width);
		hScroll.setVisibleAmount(viewport.width);
		
		vScroll.setMaximum(container.height);
		vScroll.setValue(offset.y);
		vScroll.setBlockIncrement(viewport.height);
		vScroll.setVisibleAmount(viewport.height);

		hScroll.setUnitIncrement(20);
		vScroll.setUnitIncrement(20);
		
		// Notify if layout is valid
		synchronized(this) {

			layoutValid = true;
			notifyAll();
		}
	}

	boolean isLoading() {

		return doc.isLoading();
	}
}
