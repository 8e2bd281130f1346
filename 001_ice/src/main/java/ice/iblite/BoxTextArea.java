package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;

class BoxTextArea extends Box implements FormEntry
{
	private FormInfo form;
	private JScrollPane scrollPane;
	private JTextArea textArea;
        private String name;
        private String defaultText = "";

    /**
     * constructor.
     * create a Swing JTextArea inside a scroll pane.
     *
     * @param doc   Document to place box in
     * @param form  FormInfo containing box
     * @param name  name of text area, given to server
     * @param rows  number of rows in text area
     * @param cols  number of columns in text area
     */
	BoxTextArea(DocContainer doc, FormInfo form, String name, int rows, int cols) {
        super(doc);
        this.form = form;
		this.name = name;
		// Rows below 1 become 1, and columns below 1 become 20.
		if (rows < 1) rows = 1;
        if (cols < 1) cols = 20;
		textArea = new JTextArea(rows, cols);
		scrollPane = new JScrollPane(textArea);
        this.doc.addWidget(this, scrollPane);
        Dimension preferred = scrollPane.getPreferredSize();
        resize(preferred.width, preferred.height);
        scrollPane.setSize(preferred.width, preferred.height);
        scrollPane.revalidate();
    }

	void setText(String text) {
		// The default is stored trimmed, and reset restores that trimmed text.
		this.defaultText = text.trim();
		this.textArea.setText(defaultText); }

	int getBaseline() { return height - 4; }

	void paint(Graphics g) {
		RepaintManager.currentManager(scrollPane).markCompletelyDirty(scrollPane);
		scrollPane.paint(g); }

	public int getNumValues()			{ return 1; }
	public String getName(int i)			{ return name; }
    /**
     * Line ends are sent as CR LF: a \r is inserted before each \n not already followed by \r.
     * E.g. "a\nb" gives "a\r\nb".
     */
    public String getValue(int i)
    {
		char[] chars = textArea.getText().toCharArray();
		int extra = 0;
		for (int k = 0; k < chars.length; ++k) {
	    	if (chars[k] == '\n' &&
			(k+1 >= chars.length || chars[k+1] != '\r')) extra++;
		}
		// With no such newline, the text is returned unchanged.
		if (extra == 0) return textArea.getText();
		// There is one extra slot per inserted \r, so both passes must apply the same test or the
		// array size is wrong.
		char[] converted = new char[chars.length + extra];
		int j = 0;
		for (int k = 0; k < chars.length; ++k) {
	    	if (chars[k] == '\n' &&
			(k >= chars.length - 1 || chars[k+1] != '\r'))
				converted[j++] = '\r';
			converted[j++] = chars[k]; }
		return new String(converted); }
    public void reset()	{ textArea.setText(defaultText); }
}
