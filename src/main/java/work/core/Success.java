/*
 * Successful work result whose equality and hash depend only on its output data.
 */
package work.core;

import androidx.work.Data;

final public class Success extends Result
{
	public final Data outputData;

	public Success(Data cacheData)
	{
		this.outputData = cacheData;
	}

	@Override
	public final boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || Success.class != o.getClass()) return false;

		Success success = (Success)o;

		return outputData.equals(success.outputData);
	}

	@Override
	public final int hashCode()
	{
		// The class-name hash times 31 plus the data hash gives equal Success objects the same
		// hash, matching equals.
		return Success.class.getName().hashCode()*31 + outputData.hashCode();
	}

	@Override
	public final String toString()
	{
		return "Success {mOutputData=" + outputData + "}";
	}
}
