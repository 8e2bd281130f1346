package ixdaDor;

// One caller of a profiled method: the rank of the method it calls, its name and call count.
class invokerDetails
{
	/**
	 * All three are kept as the strings given, with nothing parsed.
	 */
	String rank, name, count;

	invokerDetails(String rank, String name, String count)
	{
		this.rank = rank;
		this.name = name;
		this.count = count;
	}
}
