/*
 * A JClass chart whose data view type is set by setType and whose data comes from map. setType
 * must run before map, because map reads the recorded graph type to choose its path. On the pie
 * path it shows a transformed clone of the data with a legend; otherwise it shows the data as
 * given and hides the legend. A resize listener keeps the preferred size equal to the parent
 * container's size.
 */
package ixdaDor;

import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import jclass.chart.EventTrigger;
import jclass.chart.JCAxis;
import jclass.chart.JCAxisTitle;
import jclass.chart.JCChart;
import jclass.chart.JCPieChartFormat;

/**
 * Chart produces a chart with the given datasource.
 */
class Chart extends JCChart {
    private static final int LINE_TYPE = 0;
    private static final int BAR_TYPE = 1;
    private static final int PIE_TYPE = 2;
    /**
     * Starts as LINE_TYPE and changes only through setType; map reads it to choose between the pie
     * and non-pie paths.
     */
    private int graphType = LINE_TYPE;
    
    /**
     * Default constructor.
     */
    public Chart() {
        super();
        setTrigger(0, new EventTrigger(1, 1));
        setTrigger(1, new EventTrigger(2, 2));
        setTrigger(2, new EventTrigger(0, 4));
        // On every resize the parent's current size becomes the preferred size, so layouts that
        // honor preferred size keep the chart filling its parent.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e)
            {
            	setPreferredSize(e.getComponent().getParent().getSize());
            }
        });
    }

    /**
     * Maps the supplied datasource into the chart.
     * @param d   DataSourceTemplate containing elements to be graphed
     */
    public void map(DataSourceTemplate d) {
        JCAxis xAxis = getDataView(0).getXAxis();
        JCAxis yAxis = getDataView(0).getYAxis();
        JCAxisTitle xTitle = new JCAxisTitle(d.getXName());
        xTitle.setFont(new Font("Serif", Font.BOLD, 16));
        JCAxisTitle yTitle = new JCAxisTitle(d.getYName());
        yTitle.setFont(new Font("Serif", Font.BOLD, 16));
        yTitle.setPlacement(16);
		xAxis.setTitle(xTitle);
		yAxis.setTitle(yTitle);
    	if (graphType == PIE_TYPE) {
        	// The pie path works on a clone. clone copies the outer row vector, so the rows that
        	// transform removes and adds change only the copy and leave d's rows intact.
        	DataSourceTemplate pie = (DataSourceTemplate)d.clone();
        	pie.transform();
    		getDataView(0).setDataSource(pie);
        	getLegend().setIsShowing(true);
    	} else {
        	getLegend().setIsShowing(false);
			getDataView(0).setDataSource(d);
        }
            
    }
    
    /**
     * Sets the type of the chart
     * @param type   "LINE", "BAR" or "PIE"
     */
    public void setType(String type) {
        
        // A string other than the three handled ones changes nothing, leaving both the chart type
        // and graphType as they were.
        if(type.equals("LINE")) {
            getDataView(0).setChartType(0);
            graphType = LINE_TYPE;
        }
        
        else if (type.equals("BAR")) {
            getDataView(0).setChartType(9);
            graphType = BAR_TYPE;
        }
        
        else if(type.equals("PIE")) {
            getDataView(0).setChartType(11);
            
            // The pie format is configured each time PIE is chosen, before graphType records the
            // choice.
            JCPieChartFormat pieFormat = getDataView(0).getPieChartFormat();
            pieFormat.setThresholdMethod(1);
            pieFormat.setThresholdValue(30.0);
            pieFormat.setMinSlices(8);
            graphType = PIE_TYPE;
        }
    }
}
