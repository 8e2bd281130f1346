package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A form entry shown as a push button. It reports one name/value pair, which is its label.
 */
class BoxInputButton extends Box implements FormEntry {
	protected FormInfo form;
	protected JButton button;
	private String name;
	private String value;

    /**
     * constructor. Create Swing component of button in box constructor
     *
     * @param doc  document to draw box on
     * @param form parent FormInfo of this form entry
     * @param name name of which option was chosen, given to server
     * @param text value of option that was chosen, given to server
     */
	BoxInputButton(DocContainer doc, FormInfo form, String name, String text) {
        super(doc);
        this.form = form;
        this.name = name;
        // A null text falls back to the name, so the label and the submitted value are then the
        // same string.
        this.value = text == null ? name : text;
        this.button = new JButton(value);
        this.doc.addWidget(this, button);

        // The box takes the button's preferred size, and the button is sized to match.
        Dimension preferred = button.getPreferredSize();
        resize(preferred.width, preferred.height);
        button.setSize(preferred.width, preferred.height);
        button.setOpaque(true);
    }

    void paint(Graphics g) { button.paint(g); }
    int getBaseline() { return height - 4; }

    public int	getNumValues()		{ return 1; }
	public String	getName(int i)	{ return name; }
	public String	getValue(int i)	{ return value; }
	/**
	 * A plain button has no state to restore.
	 */
	public void	reset() { }
}
