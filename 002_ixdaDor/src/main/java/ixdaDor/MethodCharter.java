package ixdaDor;

import java.util.Vector;

public final class MethodCharter extends ChartMaster
{
	// MethodCharter contains all chart-making information for Method profiling
	public MethodCharter()
	{
		// Chart types come from this file in the working directory.
		super("./MethodCharter.prop");
	}
	
	// Returns all of the chart types available for Method profiling
	public Vector getChartTypes()
	{
		return super.getChartTypes();
	}
	
	protected String getTag()
	{
		// Each point is labelled with its "name" attribute.
		return "name";
	}
	
}
