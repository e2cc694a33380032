/*
 * Base for work outcomes; success() returns a Success that carries empty output data.
 */
package work.core;

import androidx.work.Data;

public abstract class Result
{
	public static Success success()
	{
		return new Success(Data.EMPTY);
	}
}
