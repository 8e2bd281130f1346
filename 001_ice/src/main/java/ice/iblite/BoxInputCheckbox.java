package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JCheckBox;

/**
 * A form entry shown as a checkbox. It submits its value only while checked.
 */
class BoxInputCheckbox extends Box implements FormEntry
{
	protected FormInfo form;
	protected JCheckBox checkbox;
	private String name;
	private String value;
	private boolean defaultSelected;

    /**
     * constructor. Create Swing component of checkbox in box constructor
     *
     * @param doc  document to draw box on
     * @param form parent FormInfo of this form entry
     * @param name name of which option was chosen, given to server
     * @param value value of option that was chosen, given to server
     * @param on default state of checkbox, checked or not
     */
	BoxInputCheckbox(DocContainer doc, FormInfo form, String name, String value, boolean on) {
        super(doc);
        this.form = form;
		this.name = name;
        // With no value given, a checked box submits "on".
        if (value == null) value = "on";
		this.value = value;
        defaultSelected = on;
        checkbox = new JCheckBox();
		checkbox.setSelected(on);
        this.doc.addWidget(this, checkbox);
        Dimension preferred = checkbox.getPreferredSize();
        resize(preferred.width, preferred.height);
        checkbox.setSize(preferred.width, preferred.height);
    }

	void paint(Graphics g) { checkbox.paint(g); }
    int getBaseline() { return height - 4; }

	public int getNumValues() { return 1; }
    public String getName(int i) { return name; }
	/**
	 * An unchecked box gives null for its single pair, so only the checked state decides whether
	 * the value is sent.
	 */
	public String getValue(int i) {
	return checkbox.isSelected() ? value : null; }
    /**
     * This restores the state given to the constructor, not the last state the user set.
     */
    public void reset() { checkbox.setSelected(defaultSelected); }
}
