package ice.iblite;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BoxInputSubmit extends BoxInputButton implements ActionListener
{
	private boolean clicked = false;

    BoxInputSubmit(DocContainer doc, FormInfo form, String name, String text)
    {
	super(doc, form, name, text);
	button.addActionListener(this);
	button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * clicked is true only while form.submit() runs, so this button reports its value only when it
     * was the one pressed.
     */
    public void actionPerformed(ActionEvent e)
        {clicked = true;  form.submit(); clicked = false; }
	public String getValue(int i)
	{return(!clicked)?null:super.getValue(i);}
}
