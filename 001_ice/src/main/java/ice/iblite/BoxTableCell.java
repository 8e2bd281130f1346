/*
 * Holds the boxes of one table cell as a singly linked chain and delegates measuring, layout,
 * painting and mouse handling to its own VisDocument. translate shifts every box by the difference
 * between the new and the stored offset. The mouse methods add that offset back before passing
 * coordinates on, so events reach boxes in their shifted positions.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

class BoxTableCell
{
	private Box first;
	private Box last;
	private int count;

	private VisDocument visDocument = new VisDocument();
	private int width, height;
	int minWidth, maxWidth;
	private int offsetX, offsetY;

    /**
     * Forwards to every box in the chain that is an ActiveBox.
     */
    void activeShow() {
        for (Box c = first; c != null; c = c.next())
            if (c instanceof ActiveBox) ((ActiveBox)c).activeShow(); }

    void activeHide() {
        for (Box c = first; c != null; c = c.next())
            if (c instanceof ActiveBox) ((ActiveBox)c).activeHide(); }

    void activeInterrupt() {
        for (Box c = first; c != null; c = c.next())
            if (c instanceof ActiveBox) ((ActiveBox)c).activeInterrupt(); }

	/**
	 * The computed Dimension's width is taken as the minimum width and its height as the maximum
	 * width.
	 */
	void measure() {
		Dimension d = visDocument.computeSize(first);
		minWidth = d.width;
		maxWidth = d.height; }

	void layout(int availWidth, int containerWidth) {
		// Undoes any earlier translation so layout starts from unshifted origins.
		translate(0, 0);
		visDocument.doLayout(first, count, availWidth, containerWidth);
		width = visDocument.getSize().width;
		this.height = visDocument.getSize().height; }

	Dimension getSize() { return new Dimension(width, height); }

	void append(Box box) {
		if (first == null) {
			last = first = box; }
		else {
			// Links the box after the tail and counts it; count is passed to doLayout.
			last.setNext(box);
			last = box; }
		count++; }

	void translate(int x, int y) {
		for (Box c = first; c != null; c = c.next()) {
			Point p = c.getOrigin();
			// For example, moving the offset from 10 to 25 shifts each box by +15.
			c.setOrigin(p.x - offsetX + x, p.y - offsetY + y); }
		offsetX = x; offsetY = y; }

	void paint(Graphics g)
		{ visDocument.paint(g, offsetX, offsetY); }

	Box mouseClicked(int x, int y)
		{ return visDocument.mouseClicked(x + offsetX, y + offsetY, offsetY); }

	Box mouseMoved(int x, int y)
		{ return visDocument.mouseMoved(x + offsetX, y + offsetY, offsetY); }

	void mouseDragged(int x, int y)
		{ visDocument.mouseDragged(x + offsetX, y + offsetY, offsetY); }

    	void setSelectionAnchor(boolean atFirst) {
        	if (atFirst) visDocument.setSelectionAnchor(first);
        	else visDocument.setSelectionAnchor(last); }

    	void setAllSelected(boolean selected) {
        	for (Box c = first; c != null; c = c.next()) c.setSelected(selected); }

	Box findByName(String name) {
		Box found = null;
		// The search stops at the first non-null result from findAnchor.
		for (Box c = first; c != null && found == null; c = c.next())
			found = c.findAnchor(name);
		return found; }

	Box getFirst() { return first; }

        /* determine if single box is present in cell */
        boolean isSingle() { return first == last ? true : false; }
}
