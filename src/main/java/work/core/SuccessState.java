/*
 * State marker whose string form is SUCCESS.
 */
package work.core;

import util.reflect.ReflectionUtils;

final public class SuccessState extends ReflectionUtils
{
	@Override
	public final String toString()
	{
		return "SUCCESS";
	}
}
