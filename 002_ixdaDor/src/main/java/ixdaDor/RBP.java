package ixdaDor;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

// Radio buttons choosing the graph type of the chart panel.
class RBP extends JPanel
{
	private ButtonGroup group = new ButtonGroup();

	public RBP()
	{
		addButton("LINE", true);
		addButton("BAR", false);
		addButton("PIE", false);
	}

	private void addButton(String type, boolean selected)
	{
		JRadioButton b = new JRadioButton(type, selected);
		// getChartType reads this action command back from the selected model.
		b.setActionCommand(type);
		group.add(b);
		add(b);
	}

	// Answers "LINE", "BAR" or "PIE".
	public String getChartType()
	{
		// LINE starts selected and a group offers no way to deselect, so getSelection is not null.
		return group.getSelection().getActionCommand();
	}
}
