/*
 * Tests VisDocument line layout on hand-built chains of boxes with no page or parser. A
 * DocContainer around a Document gives the boxes their context. Helpers make words and line breaks
 * and link them with setNext. doLayout takes the first box, the number of boxes and two widths.
 * Results are read from each box's origin and size after layout.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Dimension;
import org.junit.Before;
import org.junit.Test;

public class VisDocumentTest {

	private DocContainer dc;
	private VisDocument vd = new VisDocument();

	@Before
	public void setUp() {
		Document doc = new Document();
		dc = new DocContainer(new FrameInfo(doc, "t"), null);
	}

	private BoxWord word(String s, boolean space) {
		// The boolean marks a word that has a leading space.
		return new BoxWord(dc, 2, s, space);
	}

	private BoxLineBreak br(int kind, int attrib) {
		BoxLineBreak b = new BoxLineBreak(dc, kind, 2);
		b.setAttrib(attrib);
		return b;
	}

	/**
	 * Links each box to the next and returns the head of the chain.
	 */
	private static Box chain(Box... bs) {
		for (int i = 0; i + 1 < bs.length; i++)
			bs[i].setNext(bs[i + 1]);
		return bs[0];
	}

	private static int width(BoxWord w, boolean bol) {
		// Lays the word out at a line start (bol true) or after other text; a line start drops the
		// leading space, so the width differs.
		w.layout(0, bol);
		return w.getSize().width;
	}

	@Test
	public void breaksLinesAtWidthWithoutLeadingSpace() {
		BoxWord[] w = new BoxWord[4];
		for (int i = 0; i < 4; i++)
			w[i] = word("word", i > 0);
		int bare = width(w[3], true), spaced = width(w[3], false);
		Box f = chain(w[0], w[1], w[2], w[3]);
		// The width fits exactly w0 bare plus w1 and w2 with their spaces, so w3 must wrap.
		vd.doLayout(f, 4, bare + 2 * spaced, bare + 2 * spaced);
		int h = w[0].getSize().height;
		assertEquals(0, w[2].getOrigin().y);
		assertEquals(bare + spaced, w[2].getOrigin().x);
		// the fourth word starts the next line and drops its leading space
		assertEquals(new java.awt.Point(0, h), w[3].getOrigin());
		assertEquals(bare, w[3].getSize().width);
		assertEquals(2 * h, vd.getSize().height);
	}

	@Test
	public void gluedWordsMoveTogetherAndSetMinWidth() {
		BoxWord a = word("alpha", false), b = word("beta", true), c = word("gamma", false);
		// Clearing break-before glues gamma to beta, so the two can only move as one unit.
		c.setBreakBefore(false);
		int wa = width(a, true), wb = width(b, true), wbs = width(b, false), wc = width(c, false);
		Box f = chain(a, b, c);
		Dimension d = vd.computeSize(f);
		// The width is the widest unbreakable run: alpha, or beta plus gamma with beta's space
		// dropped at a line start.
		assertEquals(Math.max(wa, wb + wc), d.width);
		// The height field holds the width of all three words on one line, with beta's space.
		assertEquals(wa + wbs + wc, d.height);
		// beta fits after alpha, gamma does not: beta goes down with it
		vd.doLayout(f, 3, wa + wbs + wc - 1, wa + wbs + wc - 1);
		assertEquals(0, b.getOrigin().x);
		assertEquals(a.getSize().height, b.getOrigin().y);
		assertEquals(wb, c.getOrigin().x);
	}

	@Test
	public void alignKeptAcrossLineBreaksEndsAtParagraph() {
		BoxWord a = word("one", false), b = word("two", true), c = word("three", true), d = word("four", true);
		// Break attrib 2 centres, 0 keeps the current alignment, and 3 right-aligns; the kind 2
		// break with attrib 0 ends the alignment.
		Box f = chain(br(1, 2), a, br(1, 0), b, br(1, 3), c, br(2, 0), d);
		vd.doLayout(f, 8, 300, 300);
		// Centred in 300: x = (300 - width) / 2.
		assertEquals((300 - a.getSize().width) / 2, a.getOrigin().x);
		assertEquals((300 - b.getSize().width) / 2, b.getOrigin().x);
		assertEquals(300 - c.getSize().width, c.getOrigin().x);
		// a paragraph break without alignment goes back to the left
		assertEquals(0, d.getOrigin().x);
	}

	@Test
	public void floatLeftPushesTextAndClearGoesBelow() {
		BoxImage img = new BoxImage(dc, "x.gif", 50, 40);
		// A 50-pixel-wide, 40-pixel-high image floated left; text beside it starts at x = 50.
		img.setAttrib(Box.FLOAT_LEFT);
		BoxWord a = word("beside", false), b = word("below", true);
		Box f = chain(img, a, br(1, 8), b);
		Dimension d = vd.computeSize(f);
		// The one-line width counts the floated image's 50 pixels plus the word.
		assertEquals(50 + width(a, true), d.height);
		vd.doLayout(f, 4, 300, 300);
		assertEquals(new java.awt.Point(0, 0), img.getOrigin());
		assertEquals(50, a.getOrigin().x);
		// The break with attrib 8 sends below under the image, at y 40.
		assertEquals(new java.awt.Point(0, 40), b.getOrigin());
		assertEquals(40 + b.getSize().height, vd.getSize().height);
	}

	@Test
	public void hangingBulletSitsInListIndent() {
		BoxListItem li = new BoxListItem(dc, 2, 1, 0, 1);
		BoxWord a = word("item", true), m = word("more", true), b = word("out", true);
		// The breaks with attrib 9 and 10 open and close the list indent, as m inside it and b
		// back at 0 show.
		Box f = chain(br(1, 9), li, a, br(1, 0), m, br(1, 10), b);
		vd.doLayout(f, 7, 300, 300);
		// the item text lines up with the indented line below; the bullet ends where it starts
		int x = m.getOrigin().x;
		assertTrue(x > 0);
		assertEquals(x, a.getOrigin().x);
		assertEquals(x, li.getOrigin().x + li.getSize().width);
		assertEquals(0, b.getOrigin().x);
	}

	@Test
	public void dragSelectsFromAnchorAndClicksAskTheBox() {
		BoxWord[] w = new BoxWord[4];
		for (int i = 0; i < 4; i++)
			w[i] = word("w" + i, i > 0);
		w[2].setLink("x.html", null);
		Box f = chain(w[0], w[1], w[2], w[3]);
		vd.doLayout(f, 4, 300, 300);
		// The drag anchor is w1. Every drag selects from the anchor to the word under the pointer,
		// in either direction, with both ends included.
		vd.setSelectionAnchor(w[1]);
		vd.mouseDragged(w[3].getOrigin().x + 1, 1, 0);
		assertFalse(w[0].isSelected());
		assertTrue(w[1].isSelected() && w[2].isSelected() && w[3].isSelected());
		vd.mouseDragged(w[0].getOrigin().x + 1, 1, 0);
		assertTrue(w[0].isSelected() && w[1].isSelected());
		assertFalse(w[2].isSelected() || w[3].isSelected());
		// A click returns the box only when it has a link; the plain word w1 gives null.
		assertSame(w[2], vd.mouseClicked(w[2].getOrigin().x + 1, 1, 0));
		assertNull(vd.mouseClicked(w[1].getOrigin().x + 1, 1, 0));
	}
}
