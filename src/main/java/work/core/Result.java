package work.core;

public abstract class Result
{
	/**
	 * Shortcut for a success that carries no output data.
	 */
	public static Success success()
	{
		return new Success(CacheData.EMPTY);
	}
}
