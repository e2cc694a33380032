/*
 * Holds the Throwable of a failed run. For a Throwable whose message is "timeout", toString gives
 * FAILURE (timeout).
 */
package work.core;

import util.reflect.ReflectionUtils;

public final class FailedState extends ReflectionUtils
{
	public final Throwable throwable;

	public FailedState(Throwable throwable)
	{
		this.throwable = throwable;
	}

	@Override
	public final String toString()
	{
		return String.format("FAILURE (%s)", throwable.getMessage());
	}
}
