/*
 * An image that acts as a form entry: a click records the pointer position and submits the form,
 * and during that submit the entry reports three name/value pairs, its own and then x and y,
 * instead of one.
 */
package ice.iblite;

class BoxInputImage extends BoxImage implements FormEntry
{
	protected FormInfo form;
	private String name;
	private String value;
    /**
     * -1 marks that no click is in progress; getNumValues checks only clickX.
     */
    transient int clickX = -1;
    transient int clickY;

    BoxInputImage(DocContainer doc, FormInfo form, String name,
	String value, String src, int w, int h) {
    super(doc, src, w, h);
        this.form = form;
		this.name = name;
		this.value = value;
    }

    public int getNumValues() { return clickX != -1 ? 3 : 1; }
	public String getName(int i) {
	if (i == 1) return name == null ? "x" : name + ".x";
	if (i == 2) return name == null ? "y" : name + ".y";
	return name; }
	public String getValue(int i) {
	if (i == 1) return String.valueOf(clickX);
	if (i == 2) return String.valueOf(clickY);
	return value; }
    public void reset() { }
	
    /**
     * The coordinates are visible only while form.submit() runs, and are cleared afterwards.
     */
    Box mouseClicked(int x, int y)
        { clickX = x; clickY = y; form.submit();  clickX = -1; return null; }

    Box mouseMoved(int x, int y)
	{ return null; }
}
