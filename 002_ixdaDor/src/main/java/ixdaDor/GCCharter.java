package ixdaDor;

import java.util.Vector;

public final class GCCharter extends ChartMaster
{
	// GCCharter contains all chart-making information for GC profiling
	public GCCharter()
	{
		// Chart types are read from a file relative to the working directory.
		super("./GCCharter.prop");
	}
	
	// Returns all of the chart types available for GC profiling
	public Vector getChartTypes()
	{
		return super.getChartTypes();
	}
	
	protected String getTag()
	{
		// Without a tag, points get no labels.
		return null;
	}
	
}
