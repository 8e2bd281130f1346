/*
 * A break box that always stretches to the container width at layout; its height stays as the
 * constructor set it unless negative.
 */
package ice.iblite;

class BoxLineBreak extends Box
{
    private int kind;
    protected int font_idx;

    BoxLineBreak(DocContainer doc, int kind, int font_idx)
    {
        super(doc);
        this.kind = kind;
	this.font_idx = font_idx;
        // kind 2 takes its height from the font at layout time
        if (kind == 2) height = -1;
	else height = 0;
    }

    int getKind()
        { return kind; }

    void layout(int containerWidth, boolean atLineStart)
    {
        // Negative height means not yet measured; once set, later layouts reuse it.
        if (height < 0) {
            doc.font(font_idx);
    	    height = doc.getFontMetrics(font_idx).getHeight() + 2; }
	resize(containerWidth, height);
    }
}
