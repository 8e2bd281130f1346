// Stand-in for the chart library jclass.chart (not served by Maven Central): the data source
// interface, with the members the stand-in JCChart reads.
package jclass.chart;

import java.util.Vector;

public interface Chartable
{
    // Row 0 holds the X values, each later row one series of Y values.
    int getNumRows();

    Vector getRow(int row);

    String[] getPointLabels();

    String getSeriesLabel(int series);

    String getName();
}
