// Stand-in for the chart library jclass.chart (not served by Maven Central): an axis of the
// data view, holding its title.
package jclass.chart;

public class JCAxis
{
    private final JCChart chart;
    JCAxisTitle title;

    JCAxis(JCChart chart)
    {
        this.chart = chart;
    }

    public void setTitle(JCAxisTitle title)
    {
        this.title = title;
        chart.repaint();
    }
}
