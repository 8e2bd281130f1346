/*
 * A form button that calls form.reset() on its owning form when pressed; sizing and name/value
 * reporting come from BoxInputButton.
 */
package ice.iblite;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BoxInputReset extends BoxInputButton implements ActionListener
{
	BoxInputReset(DocContainer doc, FormInfo form, String name, String text)
    {
	super(doc, form, name, text);
	button.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e)
        { form.reset(); }
}
