/*
 * A select form entry, shown as a combo box when size is 1 or less and as a scrolling list
 * otherwise. Options arrive in two steps: setPending stores an option's value and selected flag,
 * and the following addOption call supplies its label and commits the option. values, labels and
 * selectedIndexes are parallel records kept for submission and reset. finish must run once after
 * the last option to install the component in the document.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RepaintManager;

class BoxSelect extends Box implements FormEntry
{
	/**
	 * These hold the option begun by setPending until addOption gives it a label.
	 */
	private String pendingValue;
	private boolean pendingSelected = false;
	private boolean optionPending = false;
	protected FormInfo form;
	private JComboBox comboBox;
	private JList list;
	private JScrollPane scrollPane;
	private String name;
	private boolean multiple;
	/**
	 * Indexes into values of the options marked selected when added; finish and reset restore
	 * these.
	 */
	private Vector selectedIndexes;
	private Vector values;
	private Vector labels;

	BoxSelect(DocContainer doc, FormInfo form, String name, int size,
	boolean multiple)
    	{
        	super(doc);
       		this.form = form;
       		this.name = name;
	this.multiple = multiple;
	if (size > 1) {
	    list = new JList();
	    list.setVisibleRowCount(size);
	    list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
		: ListSelectionModel.SINGLE_SELECTION);
	    scrollPane = new JScrollPane(list);
	} else {
	    comboBox = new JComboBox(); }
	values = new Vector();
	selectedIndexes = new Vector();
	labels = new Vector();
    }

	void setPending(String value, boolean selected) {
		pendingValue = value;
		pendingSelected = selected;
		optionPending = true; }

	void addOption(String label)
    	{
	// A label without a preceding setPending is dropped.
	if (!optionPending) return;
	optionPending = false;
	label = label.trim().replace('\n', ' ');
	// With no value given, the cleaned label is submitted; for example the label " Red\n" gives
	// "Red".
	if (pendingValue == null) pendingValue = label;
		values.addElement(pendingValue);
	if (pendingSelected) {
	    Integer index = new Integer(values.size()-1);
	    // Without multiple, a later selected option replaces the earlier one, so only the last
	    // stays the default.
	    if (!multiple && selectedIndexes.size() >= 1)
		selectedIndexes.setElementAt(index, 0);
	    else selectedIndexes.addElement(index); }
        labels.addElement(label);
	if (comboBox != null) {
	    comboBox.addItem(label);
	    if (pendingSelected)
		comboBox.setSelectedIndex(values.size()-1); }
		// Cleared so the next option does not inherit this value or flag.
		pendingValue = null;
		pendingSelected = false; }

    /**
     * Call this after the last option. It is the only place the component is sized and passed to
     * doc.addWidget, and where the list gets its labels and default selection.
     */
    void finish()
    {
	JComponent comp = null;
        if (comboBox != null) comp = comboBox;
        if (scrollPane != null) {
	    comp = scrollPane;
	    list.setListData(labels);
	    if (selectedIndexes.size() > 0) {
		int indices[] = new int[selectedIndexes.size()];
		for (int i = 0; i < selectedIndexes.size(); ++i) {
		    indices[i] = ((Integer)selectedIndexes.elementAt(i)).
			intValue(); }
		list.setSelectedIndices(indices);
	    }
	}
	if (comp == null) return;
    	comp.setSize(comp.getPreferredSize());
        doc.addWidget(this, comp);
	comp.revalidate();
	Dimension d = comp.getSize();
        resize(d.width, d.height);
    }

    void paint(Graphics g) 
    {
    	if (comboBox != null) comboBox.paint(g);
    	else {
            RepaintManager.currentManager(scrollPane).markCompletelyDirty(scrollPane);
	scrollPane.paint(g); }
    }
    int getBaseline() { return height - 4; }

    /**
     * For a multiple list the count equals the selected rows, possibly 0, so nothing is submitted
     * when none is chosen.
     */
    public int getNumValues() {
	if (list != null && multiple)
	    return list.getSelectedIndices().length;
	return 1; }

    public String getName(int i) { return name; }

    public String getValue(int i) {
	int idx = -1;
	if (list != null) {
	    if (multiple) {
		int indices[] = list.getSelectedIndices();
		if (i < 0 || i >= indices.length) return null;
		idx = indices[i]; }
	    else idx = list.getSelectedIndex(); 
	} else if (comboBox != null) {
	    idx = comboBox.getSelectedIndex(); }
	// Covers no selection (-1) and an index out of range, returning null.
	if (idx < 0 || idx >= values.size()) return null;
	return (String)values.elementAt(idx); }

    public void reset() {
	if (list != null) { 
	    list.clearSelection();
	    if (selectedIndexes.size() > 0) {
		int indices[] = new int[selectedIndexes.size()];
		for (int i = 0; i < selectedIndexes.size(); ++i) {
		    indices[i] = ((Integer)selectedIndexes.elementAt(i)).
			intValue(); }
		list.setSelectedIndices(indices);
	    }
	} else if (selectedIndexes.size() > 0) {
	    // A combo box keeps one default, the first stored index.
	    comboBox.setSelectedIndex((Integer)selectedIndexes.elementAt(0));
	}
    }
}
