package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTextField;

class BoxInputText extends Box implements FormEntry
{
    protected FormInfo form;
	protected JTextField textField;
	private String name;
	private String value;
	private int columns;
	private int maxLength;

    /**
     * constructor. Create Swing component of text in box constructor
     *
     * @param doc  document to draw box on
     * @param form parent FormInfo of this form entry
     * @param name name of which option was chosen, given to server
     * @param value value of option that was chosen, given to server
     * @param size number of columns to reserve in component
     * @param maxLength maximum length of the input
     */
	BoxInputText(DocContainer doc, FormInfo form, String name, String value, int size, int maxLength) {
        super(doc);
        this.form = form;
		this.name = name;
		this.value = value;
        if (size < 1) size = value != null ? value.length() : 20;
        this.columns = size;
        // maxLength is raised to at least the column count, e.g. size 10 and maxLength 5 stores
        // 10.
        if (maxLength < size) maxLength = size;
        this.maxLength = maxLength;
		// A size below 1 falls back to the initial value's length, or 20 with no value. E.g. size
		// 0 and value "abc" gives 3 columns.
		this.textField = new JTextField(value, columns);
        this.doc.addWidget(this, textField);
        Dimension preferred = textField.getPreferredSize();
        resize(preferred.width, preferred.height);
        textField.setSize(preferred.width, preferred.height);
    }

	int getBaseline() { return height - 4; }
	void paint(Graphics g) { textField.paint(g); }

    public int getNumValues() { return 1; }
	public String getName(int i) { return name; }
	/**
	 * This submits the current text. reset puts back the constructor value.
	 */
	public String getValue(int i) { return textField.getText(); }
    public void reset() { textField.setText(value); }
}
