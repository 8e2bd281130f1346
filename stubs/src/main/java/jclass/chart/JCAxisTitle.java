// Stand-in for the chart library jclass.chart (not served by Maven Central): an axis title with
// its font and placement.
package jclass.chart;

import java.awt.Font;

public class JCAxisTitle
{
    String text;
    Font font;
    int placement;

    public JCAxisTitle(String text)
    {
        this.text = text;
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    // 16: beside the middle of the axis; otherwise at the axis' far end.
    public void setPlacement(int placement)
    {
        this.placement = placement;
    }
}
