/*
 * Draws the marker of a list item: a disc, circle or square for unordered lists, or a text label
 * such as "3. ", "AB. " or "iv. " for ordered ones. The label is built once in the constructor
 * from the item number and style. layout then measures it with the item's font and sets the width,
 * height and baseline that paint uses.
 */
package ice.iblite;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintGraphics;

class BoxListItem extends BoxLineBreak
{
    private int listType;
    private int style;
    private String label;
    private int baseline;
    private Font font;

    BoxListItem(DocContainer doc, int font_idx, int listType, int style, int num)
    {
        // Kind 0 starts the height at 0. This subclass sets its own height in layout.
        super(doc, 0, font_idx);
        setAttrib(LIST_BULLET);
        this.listType = listType;
        this.style = style;
        // listType 1: ordered; style 1/2: upper/lower letters, 3/4: upper/lower roman
        if (this.listType == ListInfo.ORDERED) {
            if (this.style == ListInfo.OL_A ||
	        this.style == ListInfo.OL_a) {
                // Bijective base-26: decrementing before each digit makes 1 give A, 26 give Z and
                // 27 give AA. For num=28: num becomes 27, c='B', num=1; then num becomes 0, c='A',
                // num=0; the label is "AB".
                while (num > 0) {
                    num--;
                    char c = (char)('A' + (num%26));
		    num = num / 26;
                    String s = String.valueOf(c);
                    if (label != null) label = s + label;
                    else label = s; }
            } else if (this.style == ListInfo.OL_I ||
	               this.style == ListInfo.OL_i) {
		label = toRoman(num);
            } else {
                label = String.valueOf(num); }
            if (this.style == ListInfo.OL_a ||
        	this.style == ListInfo.OL_i)
                label = label.toLowerCase();
            label += ". "; }
    }

    void paint(Graphics g)
    {
        g.setColor(color);
        if (listType == ListInfo.UNORDERED) {
            // The marker is centred in the box; for width=height=20 the shape starts at (6,6).
            int cx = width/2 - 4;
            int cy = height/2 - 4;
            int diameter = 7;
            if (style == ListInfo.UL_DISC)
                g.fillOval(cx, cy, diameter, diameter);
            else if (style == ListInfo.UL_CIRCLE) {
                diameter = 8;
                // When printing, the circle is drawn as a filled square.
                if (g instanceof PrintGraphics)
                    g.fillRect(cx, cy, diameter, diameter);
                else
                    g.drawOval(cx, cy, diameter, diameter);}
            else
                g.fillRect(cx, cy, 8, 8);
        } else if (listType == ListInfo.ORDERED) {
            g.setFont(font);
            g.drawString(label, 0, baseline); }
    }

    int getBaseline()
        { return baseline; }

    void layout(int containerWidth, boolean atLineStart)
    {
        font = doc.font(font_idx);
	FontMetrics fm = doc.getFontMetrics(font);
	height = fm.getHeight() + 2;
        // Ordered items are as wide as their label; unordered ones are a square as wide and tall
        // as the line height.
        if (listType == ListInfo.ORDERED) {
            baseline = fm.getHeight() - fm.getDescent();
	    width = fm.stringWidth(label); }
	else
	    width = baseline = height;
    }

    private String toRoman(int num)
    {
	String s;
	// Each decimal digit, from the ones upward, is mapped by digit with its own symbol triple; for
	// example 1994 gives M + CM + XC + IV = MCMXCIV.
	s = digit(num%10, "I", "V", "X");
	num = num / 10;
	s = digit(num%10, "X", "L", "C") + s;
	num = num / 10;
	s = digit(num%10, "C", "D", "M") + s;
	num = num / 10;
	s = digit(num%10, "M", "H", " ") + s;
	num = num / 10;
        return s; 
    }

    private String digit(int num, String low, String med, String high)
    {
	// 4 and 9 use subtractive pairs, low before med or high; 0 gives an empty string.
	switch(num) {
	case 1:
	    return low;
	case 2:
	    return low + low;
	case 3:
	    return low + low + low;
	case 5:
	    return med;
	case 6:
	    return med + low;
	case 7:
	    return med + low + low;
	case 8:
	    return med + low + low + low;
	case 4:
	    return low + med;
	case 9:
	    return low + high;
	default:
	    return "";
	}
    }
}
