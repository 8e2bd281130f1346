// Stand-in for the chart library jclass.chart (not served by Maven Central): the chart's legend.
package jclass.chart;

public class JCLegend
{
    private final JCChart chart;
    boolean showing;

    JCLegend(JCChart chart)
    {
        this.chart = chart;
    }

    public void setIsShowing(boolean showing)
    {
        this.showing = showing;
        chart.repaint();
    }
}
