// Stand-in for the chart library jclass.chart (not served by Maven Central): a mouse trigger
// (modifier keys, action), kept as given.
package jclass.chart;

public class EventTrigger
{
    int modifiers, action;

    public EventTrigger(int modifiers, int action)
    {
        this.modifiers = modifiers;
        this.action = action;
    }
}
