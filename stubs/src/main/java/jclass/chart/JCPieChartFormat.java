// Stand-in for the chart library jclass.chart (not served by Maven Central): the pie threshold.
// Method 1: slices under value percent of the total are grouped into one "Other" slice, except
// that the minSlices largest slices are always kept.
package jclass.chart;

public class JCPieChartFormat
{
    private final JCChart chart;
    int thresholdMethod, minSlices;
    double thresholdValue;

    JCPieChartFormat(JCChart chart)
    {
        this.chart = chart;
    }

    public void setThresholdMethod(int method)
    {
        thresholdMethod = method;
        chart.repaint();
    }

    public void setThresholdValue(double value)
    {
        thresholdValue = value;
        chart.repaint();
    }

    public void setMinSlices(int n)
    {
        minSlices = n;
        chart.repaint();
    }
}
