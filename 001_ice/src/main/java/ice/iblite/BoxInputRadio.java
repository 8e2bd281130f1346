package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JRadioButton;

class BoxInputRadio extends Box implements FormEntry
{
	protected FormInfo form;
	protected JRadioButton radioButton;
	private String name;
	private String value;
	private boolean defaultSelected;

    /**
     * constructor. Create Swing component of radio in box constructor
     *
     * @param doc  document to draw box on
     * @param form parent FormInfo of this form entry
     * @param name name of which option was chosen, given to server
     * @param value value of option that was chosen, given to server
     * @param on state of radio, checked or not
     */
	BoxInputRadio(DocContainer doc, FormInfo form, String name, String value, boolean on) {
        super(doc);
        this.form = form;
		this.name = name;
		// Unlike the checkbox, a null value is kept as null.
		this.value = value;
        defaultSelected = on;
        radioButton = new JRadioButton();
		radioButton.setSelected(on);
        this.doc.addWidget(this, radioButton);
        Dimension preferred = radioButton.getPreferredSize();
        resize(preferred.width, preferred.height);
        radioButton.setSize(preferred.width, preferred.height);
        // The button is added to what form.getButtonGroup returns for this name, so radios with the same name
        // share that object.
        form.getButtonGroup(name).add(radioButton);
    }

	void paint(Graphics g) { radioButton.paint(g); }
    int getBaseline() { return height - 4; }

	public int getNumValues() { return 1; }
    public String getName(int i) { return name; }
	/**
	 * Only a selected radio contributes its value. Otherwise the pair's value is null.
	 */
	public String getValue(int i) {
	return radioButton.isSelected() ? value : null; }
    /**
     * This restores the state given to the constructor.
     */
    public void reset() { radioButton.setSelected(defaultSelected); }
}
