// Stand-in for the chart library jclass.chart (not served by Maven Central): a Swing component
// drawing its data view with JFreeChart (chart type 0 line, 9 bar, 11 pie).
package jclass.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLabelLocation;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.general.DefaultPieDataset;

public class JCChart extends JComponent
{
    static final int BAR = 9, PIE = 11;
    private final ChartDataView view = new ChartDataView(this);
    private final JCLegend legend = new JCLegend(this);
    private final Map<Integer, EventTrigger> triggers = new HashMap<Integer, EventTrigger>();

    public JCChart()
    {
        setPreferredSize(new Dimension(600, 450));
    }

    /**
     * Triggers are only stored in this stub and never acted on, whereas in JClass Chart a trigger
     * binds a mouse action such as zoom or rotate to its modifier keys.
     */
    public void setTrigger(int index, EventTrigger trigger)
    {
        triggers.put(index, trigger);
    }

    /**
     * The index is ignored in this stub, so every index gives the one data view, whereas JClass
     * Chart keeps a list of data views and returns the one at that index.
     */
    public ChartDataView getDataView(int index)
    {
        return view;
    }

    public JCLegend getLegend()
    {
        return legend;
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (view.xData != null)
            build().draw((Graphics2D) g, new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
    }

    private JFreeChart build()
    {
        if (view.chartType == PIE) {
            DefaultPieDataset<String> all = new DefaultPieDataset<String>();
            for (int s = 0; s < view.yData.length; s++) {
                Number n = number(view.yData[s], 0);
                if (n != null)
                    all.setValue(unique(all.getKeys(), view.seriesLabels[s] != null ? view.seriesLabels[s] : String.valueOf(view.xData.get(s)), s), n);
            }
            JFreeChart c = ChartFactory.createPieChart(null, group(all, view.pieFormat), legend.showing, true, false);
            ((PiePlot) c.getPlot()).setLabelGenerator(null);   // the legend names the slices
            return c;
        }
        Vector<String> categories = new Vector<String>();
        for (int j = 0; j < view.xData.size(); j++) {
            String[] pl = view.pointLabels;
            categories.add(unique(categories, pl != null && j < pl.length && pl[j] != null ? pl[j] : String.valueOf(view.xData.get(j)), j));
        }
        DefaultCategoryDataset data = new DefaultCategoryDataset();
        for (int s = 0; s < view.yData.length; s++)
            for (int j = 0; j < categories.size(); j++)
                data.addValue(number(view.yData[s], j), view.name + " " + (s + 1), categories.get(j));
        JFreeChart c = view.chartType == BAR
            ? ChartFactory.createBarChart(null, null, null, data, PlotOrientation.VERTICAL, legend.showing, true, false)
            : ChartFactory.createLineChart(null, null, null, data, PlotOrientation.VERTICAL, legend.showing, true, false);
        CategoryPlot plot = c.getCategoryPlot();
        plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        title(plot.getDomainAxis(), view.xAxis.title);
        title(plot.getRangeAxis(), view.yAxis.title);
        return c;
    }

    private static void title(Axis axis, JCAxisTitle t)
    {
        if (t == null)
            return;
        axis.setLabel(t.text);
        if (t.font != null)
            axis.setLabelFont(t.font);
        axis.setLabelLocation(t.placement == 16 ? AxisLabelLocation.MIDDLE : AxisLabelLocation.HIGH_END);
    }

    // Slices below the threshold percentage go into "Other", but the minSlices largest stay.
    private static DefaultPieDataset<String> group(DefaultPieDataset<String> all, JCPieChartFormat f)
    {
        if (f.thresholdMethod != 1)
            return all;
        double total = DatasetUtils.calculatePieDatasetTotal(all), other = 0;
        DefaultPieDataset<String> kept = new DefaultPieDataset<String>();
        for (String k : all.getKeys()) {
            double v = all.getValue(k).doubleValue();
            int larger = 0;
            for (String o : all.getKeys())
                if (all.getValue(o).doubleValue() > v)
                    larger++;
            if (larger >= f.minSlices && v * 100 < f.thresholdValue * total)
                other += v;
            else
                kept.setValue(k, v);
        }
        if (other > 0)
            kept.setValue("Other", other);
        return kept;
    }

    private static String unique(java.util.List<String> keys, String key, int index)
    {
        return keys.contains(key) ? key + " (" + (index + 1) + ")" : key;
    }

    private static Number number(Vector row, int index)
    {
        Object o = row != null && index < row.size() ? row.get(index) : null;
        if (o instanceof Number || o == null)
            return (Number) o;
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
