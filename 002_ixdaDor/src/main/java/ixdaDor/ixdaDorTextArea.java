package ixdaDor;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

// The run's output. runController appends from its own thread, so the caret follows every
// update and the newest line stays in view.
class ixdaDorTextArea extends JTextArea
{
	public ixdaDorTextArea()
	{
		// Only the run writes here, so the user cannot edit the output.
		setEditable(false);
		((DefaultCaret)getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	}
}
