// Stand-in for the chart library jclass.chart (not served by Maven Central): the data view a
// JCChart draws: its chart type, axes, pie format and a copy of its data source's values.
package jclass.chart;

import java.util.Vector;

public class ChartDataView
{
    private final JCChart chart;
    final JCAxis xAxis, yAxis;
    final JCPieChartFormat pieFormat;
    int chartType;
    Vector xData;
    Vector[] yData;
    String[] pointLabels, seriesLabels;
    String name;

    ChartDataView(JCChart chart)
    {
        this.chart = chart;
        xAxis = new JCAxis(chart);
        yAxis = new JCAxis(chart);
        pieFormat = new JCPieChartFormat(chart);
    }

    public JCAxis getXAxis()
    {
        return xAxis;
    }

    public JCAxis getYAxis()
    {
        return yAxis;
    }

    public JCPieChartFormat getPieChartFormat()
    {
        return pieFormat;
    }

    // 0 line, 9 bar, 11 pie
    public void setChartType(int type)
    {
        chartType = type;
        chart.repaint();
    }

    // The values are read once here; series labels (the pie's slice names) only for a pie.
    public void setDataSource(Chartable source)
    {
        int rows = source.getNumRows();
        xData = rows > 0 ? source.getRow(0) : new Vector();
        yData = new Vector[Math.max(rows - 1, 0)];
        seriesLabels = new String[yData.length];
        for (int s = 0; s < yData.length; s++) {
            yData[s] = source.getRow(s + 1);
            if (chartType == JCChart.PIE)
                seriesLabels[s] = source.getSeriesLabel(s);
        }
        pointLabels = source.getPointLabels();
        name = source.getName();
        chart.repaint();
    }
}
