/*
 * Draws a horizontal rule. layout gives it a line of its own: at least the container's width, and
 * the rule's thickness plus a margin above and below of a third of the font's line height. paint
 * works out the drawn width from pixels or a percent, aligns it, and centres it vertically in the
 * box.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Graphics;

/**
 * An HR: a line of its own, the rule width in pixels (> 0), percent (< 0) or the full width (0),
 * aligned left, center or right; flat grey with NOSHADE, else etched.
 */
class BoxHorRule extends Box
{
    private int ruleWidth;
    private int size;
    private boolean noshade;
    private int fontIdx;

    BoxHorRule(DocContainer doc, int width, int size, boolean noshade, int fontIdx)
    {
        super(doc);
        this.ruleWidth = width;
        this.size = size;
        this.noshade = noshade;
        this.fontIdx = fontIdx;
    }

    void layout(int containerWidth, boolean atLineStart)
    {
        // For example, a font line height of 15 gives a margin of 5, so a rule of size 2 makes a
        // box 12 pixels high.
        int margin = doc.getFontMetrics(fontIdx).getHeight() / 3;
        int w = ruleWidth > 0 ? ruleWidth : containerWidth;
        // The box is never narrower than the container, so nothing shares its line. A fixed width
        // wider than the container widens the box.
        resize(Math.max(containerWidth, w), size + 2 * margin);
    }

    void paint(Graphics g)
    {
        // A fixed width is clipped to the box, and a percent is capped at 100. For example, -50 in
        // a 600-pixel box draws 300 pixels.
        int w = ruleWidth > 0 ? Math.min(ruleWidth, width)
            : ruleWidth < 0 ? width * Math.min(-ruleWidth, 100) / 100 : width;
        int x = 0;
        // Any alignment other than left or right centres the rule: 300 pixels in 600 start at x =
        // 150.
        if (attrib == ALIGN_RIGHT)
            x += width - w;
        else if (attrib != ALIGN_LEFT)
            x += (width - w) / 2;
        int y = (height - size) / 2;
        if (noshade) {
            g.setColor(Color.gray);
            g.fillRect(x, y, w, size);
            return;
        }
        // The etched look uses darker top and left edges and brighter bottom and right edges,
        // taken from the background colour when one is set.
        Color base = backColor != null ? backColor : color;
        g.setColor(base.darker());
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + size - 1);
        g.setColor(base.brighter());
        g.drawLine(x, y + size - 1, x + w - 1, y + size - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + size - 1);
    }
}
