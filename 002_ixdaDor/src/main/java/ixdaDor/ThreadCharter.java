package ixdaDor;

public final class ThreadCharter extends ChartMaster
{
	// ThreadCharter contains all chart-making information for Thread profiling; live thread
	// counts are sampled between the run's start and end.
	public ThreadCharter(long start, long end)
	{
		// This relative path is resolved against the process's working directory.
		super("./ThreadCharter.prop", start, end);
	}

	protected String getTag()
	{
		// Each point is labelled with its thread's name.
		return "thread_name";
	}
}
