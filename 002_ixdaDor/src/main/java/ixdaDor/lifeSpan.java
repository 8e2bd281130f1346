package ixdaDor;

// When a thread was created and when it ended (milliseconds).
class lifeSpan
{
	/**
	 * Plain holder: values are stored as given, with no check between them.
	 */
	long created, ended;

	lifeSpan(long created, long ended)
	{
		this.created = created;
		this.ended = ended;
	}
}
