package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.util.Vector;

/**
 * Internal. Flow layout of a chain of boxes (linked by next()): lines, alignment, floats,
 * list indents and baselines. Boxes are placed from 0,0; paint and the mouse members take
 * the offset the chain is shown at.
 */
class VisDocument
{
	// indent of one list level
	private static final int INDENT = 40;

	private Box first;
	private int count;
	private DocContainer doc;
	private Dimension size = new Dimension(0, 0);
	private VisControlPoint anchor;
	private int dragIndex = -1;

	// layout state
	private int width, containerWidth, y, indent, align, right;
	private Vector line = new Vector();
	private int lineWidth;
	private boolean lineStart;
	private Box bullet;
	private Vector floats = new Vector();
	private Vector pending = new Vector();

	// Min width (widest unbreakable run) in .width, max width (widest unbroken line) in .height.
	Dimension computeSize(Box first)
	{
		// run is the width of the current unbreakable run, lw the width of the current line, and
		// ind the indent.
		int min = 0, max = 0, run = 0, lw = 0, ind = 0;
		boolean bol = true;
		for (Box b = first; b != null; b = b.next()) {
			if (b instanceof BoxLineBreak) {
				if (max < ind + lw)
					max = ind + lw;
				lw = run = 0;
				bol = true;
				// An indent change applies from the next line on.
				ind = indentOf(b.getAttrib(), ind);
				if (!(b instanceof BoxListItem))
					continue;
				b.layout(0, true);
				// a hanging bullet sits in the indent
				if (b.getAttrib() == Box.LIST_BULLET && ind >= b.width)
					continue;
				run = lw = b.width;
				bol = false;
				continue;
			}
			int wmin, wmax;
			if (b instanceof BoxTable) {
				Dimension d = ((BoxTable)b).computeSize();
				wmin = d.width;
				wmax = d.height;
			} else {
				// A box may differ in width at line start and mid-line. The line-start width
				// counts toward min, the mid-line width toward max.
				b.layout(0, true);
				wmin = wmax = b.width;
				if (!bol) {
					b.layout(0, false);
					wmax = b.width;
				}
			}
			int attrib = b.getAttrib();
			if (attrib == Box.FLOAT_LEFT || attrib == Box.FLOAT_RIGHT) {
				// A float needs its min width beside the indent alone, but adds its full width to
				// the line.
				if (min < ind + wmin)
					min = ind + wmin;
				lw += wmax;
				continue;
			}
			// a box that allows no break joins the run before it
			if (b.isBreakBefore() || bol)
				run = wmin;
			else
				run += wmax;
			lw += wmax;
			bol = false;
			if (min < ind + run)
				min = ind + run;
			if (max < ind + lw)
				max = ind + lw;
		}
		if (max < ind + lw)
			max = ind + lw;
		// max is never below min.
		if (max < min)
			max = min;
		return new Dimension(min, max);
	}

	/**
	 * Lays out count boxes from first: lines are broken at width; containerWidth is the width the boxes
	 * themselves are given (percent widths, rules and breaks), less indent and floats.
	 */
	void doLayout(Box first, int count, int width, int containerWidth)
	{
		this.first = first;
		this.count = count;
		if (first != null)
			doc = first.doc;
		this.width = width;
		this.containerWidth = containerWidth;
		// Every layout starts from a clean state. right and y give the size.
		y = indent = right = 0;
		align = Box.ALIGN_LEFT;
		line.removeAllElements();
		floats.removeAllElements();
		pending.removeAllElements();
		lineWidth = 0;
		lineStart = true;
		bullet = null;
		int n = 0;
		for (Box b = first; b != null && n < count; b = b.next(), n++)
			place(b);
		endLine();
		// The height includes floats that hang below the last line.
		int h = y;
		for (int i = 0; i < floats.size(); i++) {
			Box f = (Box)floats.elementAt(i);
			h = Math.max(h, f.oy + f.height);
		}
		size = new Dimension(right, h);
	}

	Dimension getSize()
	{
		return new Dimension(size);
	}

	private void place(Box b)
	{
		int attrib = b.getAttrib();
		if (b instanceof BoxLineBreak) {
			endLine();
			// An unspecified alignment ends with a paragraph break (kind 2), not with a line break
			if (attrib >= Box.ALIGN_LEFT && attrib <= Box.ALIGN_RIGHT)
				align = attrib;
			else if (attrib == Box.ALIGN_NONE && ((BoxLineBreak)b).getKind() == 2)
				align = Box.ALIGN_LEFT;
			else if (attrib >= Box.CLEAR_LEFT && attrib <= Box.CLEAR_ALL)
				y = clear(attrib);
			indent = indentOf(attrib, indent);
			// The break is laid out with the width after its new indent.
			b.layout(boxWidth(), true);
			if (b instanceof BoxListItem) {
				// a hanging bullet goes into the indent left of the line
				if (attrib == Box.LIST_BULLET && indent >= b.width)
					bullet = b;
				else
					add(b);
				return;
			}
			b.setOrigin(left(y) + indent, y);
			extend(b);
			y += b.height;
			return;
		}
		if (attrib == Box.FLOAT_LEFT || attrib == Box.FLOAT_RIGHT) {
			layoutBox(b, false);
			// a float that does not fit beside the line waits for the next line
			if (line.size() == 0 || lineWidth + b.width <= avail())
				placeFloat(b);
			else
				pending.addElement(b);
			return;
		}
		layoutBox(b, lineStart);
		if (lineStart) {
			// drop below floats until the box fits
			while (b.width > avail() && nextBottom() > y) {
				y = nextBottom();
				layoutBox(b, true);
			}
		} else if (lineWidth + b.width > avail()) {
			int k = line.size();
			if (!b.isBreakBefore())
				// move back to the last box that allows a break
				for (k--; k > 0 && !((Box)line.elementAt(k)).isBreakBefore(); k--)
					;
			if (k > 0) {
				Vector tail = new Vector();
				while (line.size() > k) {
					Box t = (Box)line.elementAt(k);
					line.removeElementAt(k);
					lineWidth -= t.width;
					tail.addElement(t);
				}
				endLine();
				for (int i = 0; i < tail.size(); i++) {
					Box t = (Box)tail.elementAt(i);
					// Only the first moved box is laid out again as a line start.
					if (i == 0)
						layoutBox(t, true);
					add(t);
				}
				if (tail.size() == 0)
					layoutBox(b, true);
			}
		}
		add(b);
	}

	private void add(Box b)
	{
		line.addElement(b);
		lineWidth += b.width;
		lineStart = false;
	}

	private void layoutBox(Box b, boolean bol)
	{
		// BoxTable takes true as "height change only"
		b.layout(boxWidth(), bol && !(b instanceof BoxTable));
	}

	// The width a box is given: containerWidth less indent and floats.
	private int boxWidth()
	{
		// For example, width 600, containerWidth 580 and avail 500 give 480.
		return Math.max(0, avail() + containerWidth - width);
	}

	// Places the current line at y, aligned, on a common baseline.
	private void endLine()
	{
		if (line.size() > 0 || bullet != null) {
			// The line height is the largest ascent plus the largest descent. For example, boxes
			// of height 20 with baseline 15 and height 12 with baseline 10 give 15+5=20.
			int base = 0, desc = 0;
			if (bullet != null)
				line.insertElementAt(bullet, 0);
			int lineAlign = align;
			for (int i = 0; i < line.size(); i++) {
				Box b = (Box)line.elementAt(i);
				int bl = b.getBaseline();
				base = Math.max(base, bl);
				desc = Math.max(desc, b.height - bl);
				// An alignment on a box in the line overrides the paragraph's, and the last one
				// wins.
				if (b != bullet && b.getAttrib() >= Box.ALIGN_LEFT && b.getAttrib() <= Box.ALIGN_RIGHT)
					lineAlign = b.getAttrib();
			}
			int l = left(y) + indent;
			int free = Math.max(0, avail() - lineWidth);
			// For example, avail 500 and lineWidth 300 leave 200 free, so a centred line starts
			// 100 in.
			int x = l + (lineAlign == Box.ALIGN_CENTER ? free / 2 : lineAlign == Box.ALIGN_RIGHT ? free : 0);
			for (int i = 0; i < line.size(); i++) {
				Box b = (Box)line.elementAt(i);
				if (b == bullet) {
					// The bullet's right edge meets the text's left edge, inside the indent.
					b.setOrigin(l - b.width, y + base - b.getBaseline());
				} else {
					b.setOrigin(x, y + base - b.getBaseline());
					x += b.width;
				}
				extend(b);
			}
			y += base + desc;
		}
		line.removeAllElements();
		lineWidth = 0;
		lineStart = true;
		bullet = null;
		// Floats held back go in after the line, at the new y.
		while (pending.size() > 0) {
			placeFloat((Box)pending.elementAt(0));
			pending.removeElementAt(0);
		}
	}

	private void placeFloat(Box b)
	{
		int fy = y;
		while (b.width > avail(fy) && nextBottom(fy) > fy)
			fy = nextBottom(fy);
		if (b.getAttrib() == Box.FLOAT_LEFT)
			b.setOrigin(left(fy) + indent, fy);
		else
			b.setOrigin(rightEdge(fy) - b.width, fy);
		floats.addElement(b);
		extend(b);
	}

	private void extend(Box b)
	{
		if (right < b.ox + b.width)
			right = b.ox + b.width;
	}

	private static int indentOf(int attrib, int ind)
	{
		if (attrib == Box.INDENT_IN)
			return ind + INDENT;
		if (attrib == Box.INDENT_OUT)
			return Math.max(0, ind - INDENT);
		return ind;
	}

	// Left edge of the line at y past left floats.
	private int left(int y)
	{
		int l = 0;
		for (int i = 0; i < floats.size(); i++) {
			Box f = (Box)floats.elementAt(i);
			// A float covers oy up to, but not including, oy+height.
			if (f.getAttrib() == Box.FLOAT_LEFT && f.oy <= y && y < f.oy + f.height)
				l = Math.max(l, f.ox + f.width);
		}
		return l;
	}

	private int rightEdge(int y)
	{
		int r = width;
		for (int i = 0; i < floats.size(); i++) {
			Box f = (Box)floats.elementAt(i);
			if (f.getAttrib() == Box.FLOAT_RIGHT && f.oy <= y && y < f.oy + f.height)
				r = Math.min(r, f.ox);
		}
		return r;
	}

	private int avail()
	{
		return avail(y);
	}

	private int avail(int y)
	{
		return rightEdge(y) - left(y) - indent;
	}

	private int nextBottom()
	{
		return nextBottom(y);
	}

	// Nearest bottom of a float below y, or y when none.
	private int nextBottom(int y)
	{
		int nb = y;
		for (int i = 0; i < floats.size(); i++) {
			Box f = (Box)floats.elementAt(i);
			int fb = f.oy + f.height;
			// nb == y means no bottom has been found yet.
			if (fb > y && (nb == y || fb < nb))
				nb = fb;
		}
		return nb;
	}

	// y below the floats a clear code (6 left, 7 right, 8 all) asks to pass.
	private int clear(int attrib)
	{
		int cy = y;
		for (int i = 0; i < floats.size(); i++) {
			Box f = (Box)floats.elementAt(i);
			// For CLEAR_RIGHT the test takes every float that is not left.
			if (attrib == Box.CLEAR_ALL || (attrib == Box.CLEAR_LEFT) == (f.getAttrib() == Box.FLOAT_LEFT))
				cy = Math.max(cy, f.oy + f.height);
		}
		return cy;
	}

	// Paints the boxes inside the clip; offX, offY is the chain position at g's origin.
	void paint(Graphics g, int offX, int offY)
	{
		Rectangle clip = g.getClipBounds();
		int n = 0;
		for (Box b = first; b != null && n < count; b = b.next(), n++) {
			int bx = b.ox - offX, by = b.oy - offY;
			// Boxes fully outside the clip are skipped. A null clip paints all.
			if (clip != null && (bx > clip.x + clip.width || by > clip.y + clip.height
			    || bx + b.width < clip.x || by + b.height < clip.y))
				continue;
			if (b instanceof BoxWord) {
				// A word paints at its own chain coordinates, so only the offset is applied. Other
				// boxes paint from their origin.
				g.translate(-offX, -offY);
				((BoxWord)b).paint(g, this);
				g.translate(offX, offY);
			} else {
				g.translate(bx, by);
				b.paint(g);
				g.translate(-bx, -by);
			}
		}
	}

	private int indexAt(int x, int y, int offY, boolean hit)
	{
		int n = 0, before = 0;
		for (Box b = first; b != null && n < count; b = b.next(), n++) {
			// offY is the top of the visible part; boxes above it are never under the pointer.
			// Plain line breaks only make space.
			if (b.oy + b.height < offY || (b instanceof BoxLineBreak && !(b instanceof BoxListItem)))
				continue;
			if (x >= b.ox && x < b.ox + b.width && y >= b.oy && y < b.oy + b.height)
				return n;
			// The last box above the point, or left of it on its row, is the fallback for a drag
			// over a gap.
			if (b.oy + b.height <= y || (b.oy <= y && b.ox <= x))
				before = n;
		}
		// With hit, nothing under the point gives -1. Without it, the nearest box before is
		// returned, or 0 when none.
		return hit ? -1 : before;
	}

	private Box boxAt(int i)
	{
		Box b = first;
		// An index past the end gives null.
		while (i-- > 0 && b != null)
			b = b.next();
		return b;
	}

	// A click or move ends a drag selection.
	Box mouseClicked(int x, int y, int offY)
	{
		anchor = null;
		int i = indexAt(x, y, offY, true);
		if (i < 0)
			return null;
		Box b = boxAt(i);
		return b.mouseClicked(x - b.ox, y - b.oy);
	}

	Box mouseMoved(int x, int y, int offY)
	{
		anchor = null;
		int i = indexAt(x, y, offY, true);
		if (i < 0)
			return null;
		Box b = boxAt(i);
		return b.mouseMoved(x - b.ox, y - b.oy);
	}

	// Selects the boxes from the anchor to the one under the point; a table there gets the drag.
	Box mouseDragged(int x, int y, int offY)
	{
		if (first == null)
			return null;
		int i = indexAt(x, y, offY, false);
		if (anchor == null) {
			// The first drag event anchors the selection at the box under the point.
			anchor = new VisControlPoint(boxAt(i), i);
			dragIndex = -1;
		}
		int anchorIndex = anchor.getIndex();
		int n = 0;
		Box hit = null;
		for (Box b = first; b != null && n < count; b = b.next(), n++) {
			if (n == i)
				hit = b;
			if (n == i && b instanceof BoxTable) {
				// a drag entering the table starts at the edge it comes from
				if (dragIndex != i && anchorIndex != i)
					((BoxTable)b).focusCell(anchorIndex > i);
				((BoxTable)b).mouseDragged(x - b.ox, y - b.oy);
			} else
				b.setSelected(n >= Math.min(anchorIndex, i) && n <= Math.max(anchorIndex, i));
		}
		// Remembering the last index lets entering a table be detected once.
		dragIndex = i;
		return hit;
	}

	// Sets the selection anchor (null: the next drag sets it).
	void setSelectionAnchor(Box b)
	{
		anchor = null;
		int n = 0;
		for (Box c = first; c != null && n < count; c = c.next(), n++)
			if (c == b)
				anchor = new VisControlPoint(b, n);
	}

	void drawText(Graphics g, String s, Font f, Color c, int x, int y, int width,
	    boolean underline, boolean overline, boolean selected)
	{
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics(f);
		if (selected) {
			g.setColor(doc != null ? doc.getSelectionColor() : SystemColor.textHighlight);
			// The highlight spans ascent plus descent around the baseline y.
			g.fillRect(x, y - fm.getAscent(), width, fm.getAscent() + fm.getDescent());
		}
		g.setColor(c);
		g.drawString(s, x, y);
		if (underline)
			g.drawLine(x, y + 1, x + width, y + 1);
		// overline is the strike-through line, drawn through the middle of the lower case
		if (overline)
			g.drawLine(x, y - fm.getAscent() / 3, x + width, y - fm.getAscent() / 3);
	}
}
