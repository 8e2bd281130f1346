package ixdaDor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChartPanel extends JSplitPane implements ListSelectionListener, ActionListener
{
    private JPanel leftPane = new JPanel(); // this will be the pane on the left half of the screen
    private JPanel rightPane = new JPanel();	// this pane on the right half
    private JPanel controlPanel = new JPanel(); // panel on which query selection occurs
    private RBP rbp = new RBP();			// panel on which graph type is selected
    private JList elementsAvailableList;	// lists available profile elements from file
    private JList typesOfChartList;				// lists types of charts for selected element
    private JButton displayButton;		// displays the selected chart
    private JScrollPane elementScroll;			// holds list of elements
    private JScrollPane chartScroll;			// holds list of chart types
    private String start, end;
    private Hashtable templates = new Hashtable();
    private Hashtable modules = new Hashtable();
    private String filename = null;
    private Chart chart = new Chart();
    private ChartParser elementParser;
    private Vector attributeList = new Vector();
    private Vector elementsInFile = new Vector();
    private Vector elementsShown = new Vector();
    private String attributeContained = new String();
    private ThreadCharter threadCharter;
    private GCCharter gcCharter;
    private MethodCharter methodCharter;
    
    public ChartPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT, false);   // split the chart panel screen in half
        elementsAvailableList= new JList();
        typesOfChartList = new JList();
        displayButton = new JButton("Display");
        elementScroll = new JScrollPane();
        chartScroll = new JScrollPane();
        setDisplay();       // set up the display for the panel
        leftPane.setMinimumSize(new Dimension(0, 0)); // minimum size of left pane
        rightPane.setMinimumSize(new Dimension(0,0)); // minimum size of right pane
        this.setLeftComponent(leftPane);              // split pane on left side
        this.setRightComponent(rightPane);
    }
    
    
    public void actionPerformed(ActionEvent e) {
        // The chart type is applied before map, since map reads it to choose pie handling.
        chart.setType(rbp.getChartType());
        String key = (String)typesOfChartList.getSelectedValue();
        // Templates are cached by element and chart type; neither name can hold a comma (.prop
        // records are split at commas).
        String cacheKey = elementsAvailableList.getSelectedValue() + "," + key;
        if (key == null) {
            JOptionPane.showMessageDialog(null, "Please select a chart type.",
                "ixdaDor", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (templates.get(cacheKey) == null) {
            // This compares references, not contents; a value equal but not identical to the
            // cached one causes a reparse.
            if (attributeContained != elementsAvailableList.getSelectedValue()) {
                // Reparsing the whole file collects every occurrence of the selected element with
                // its attributes.
                elementParser = new ChartParser(filename, (String)elementsAvailableList.getSelectedValue());
                attributeList = elementParser.getElements();
                attributeContained = (String)elementsAvailableList.getSelectedValue();
            }
            templates.put(cacheKey, ((ChartMaster)modules.get(elementsAvailableList.getSelectedValue())).createTemplate(key, attributeList));
        }
        DataSourceTemplate ds = (DataSourceTemplate)templates.get(cacheKey);
        chart.map(ds);
    }
    
    public void addNewModule(String key, ChartMaster c) {	
        modules.put(key, c);
        // A module appears in the list only when its key also occurs in the loaded file.
        if (elementsInFile.contains(key)) {
            elementsShown.add(key);
            elementsAvailableList.setListData(elementsShown);
        }
    }
    
    /**
     * Matches file elements against registered modules; a file that does not parse is reported
     * and its elements read before the fault are kept.
     */
    private Vector findElements(String filename) {
        ChartParser parser = new ChartParser(filename);
        if (parser.error != null)
            JOptionPane.showMessageDialog(null, "Cannot read " + filename + ".xml: " + parser.error,
                "ixdaDor", JOptionPane.ERROR_MESSAGE);
        elementsShown.removeAllElements();
        start = parser.start;
        end = parser.end;
        elementsInFile = parser.getElements();
        for (int i = 0; i < elementsInFile.size(); i++)
            if (modules.get(elementsInFile.elementAt(i)) != null)
                    elementsShown.add(elementsInFile.elementAt(i));
        return elementsShown;
    }
    
    
    public long getEnd() {
        // start and end come from the header and trailer attributes; a file without them leaves
        // them null and parsing fails.
        return new Long(end).longValue();
    }
    
    public long getStart() {
        return new Long(start).longValue();
    }
    
    public void removeModule(String key) {
        modules.remove(key);
        elementsShown.removeElement(key);
        elementsAvailableList.setListData(elementsShown);
    }
    
    private void setDisplay() {
        controlPanel.setLayout(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(10, 10, 10, 10);
        
        elementScroll.getViewport().setView (elementsAvailableList);
        chartScroll.getViewport().setView(typesOfChartList);
        elementsAvailableList.addListSelectionListener(this);
        typesOfChartList.addListSelectionListener(this);
        displayButton.addActionListener(this);
        
        g.gridx = 1;
        g.gridy = 1;
        g.gridwidth = 2;
        g.gridheight = 1;
        g.weighty = 0.0;
        g.weightx = 0.0;
        controlPanel.add(rbp, g);
        
        g.gridx = 1;
        g.gridy = 2;
        g.gridwidth = 1;
        g.gridheight = 1;
        controlPanel.add(elementScroll, g);
        
        g.gridx = 2;
        g.gridy = 2;
        g.gridwidth = 1;
        g.gridheight = 1;
        controlPanel.add(chartScroll, g);
        
        g.gridx = 1;
        g.gridy = 3;
        g.gridwidth = 2;
        g.gridheight = 1;
        controlPanel.add(displayButton, g);
        
        leftPane.add(controlPanel);
        rightPane.add(chart);
    }
    
    public void setSource(String filename) {
        this.filename = filename;
        templates.clear();               // templates and attributes of the previous file
        attributeContained = null;
        elementsAvailableList.setListData(findElements(this.filename));
    }
    
    public void valueChanged(ListSelectionEvent le) {
        // the selection is cleared whenever the list data is replaced
        if (le.getSource() == elementsAvailableList && elementsAvailableList.getSelectedValue() != null) {
            typesOfChartList.setListData(((ChartMaster)modules.get(elementsAvailableList.getSelectedValue())).getChartTypes());
        } else if (le.getSource() == elementsAvailableList) {
            typesOfChartList.setListData(new Vector());     // no element, no chart types
        }
    }
}
