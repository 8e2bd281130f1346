package ice.iblite;

import java.awt.Graphics;

/* this is used for math content, which is not supported */

class BoxMath extends Box
{
    /**
     * The font and text are ignored, so the box keeps no content and paints nothing.
     */
    BoxMath(DocContainer doc, int font_idx, String text)
    {
        super(doc);
    }


    public void paint(Graphics g)
    {
    }
}
