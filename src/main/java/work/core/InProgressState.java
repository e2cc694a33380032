/*
 * State marker whose string form is IN_PROGRESS.
 */
package work.core;

import util.reflect.ReflectionUtils;

final public class InProgressState extends ReflectionUtils
{
	@Override
	public final String toString()
	{
		return "IN_PROGRESS";
	}
}
