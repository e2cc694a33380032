package work.core;

import androidx.work.Data;

/**
 * outputData is always the empty Data, so any two instances are equal and share one hash
 * code.
 */
final public class Failure extends Result
{
	public final Data outputData;

	public Failure()
	{
		outputData = Data.EMPTY;
	}

	@Override
	public final boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || Failure.class != o.getClass()) return false;

		Failure failure = (Failure)o;

		return outputData.equals(failure.outputData);
	}

	@Override
	public final int hashCode()
	{
		return Failure.class.getName().hashCode()*31 + outputData.hashCode();
	}

	@Override
	public final String toString()
	{
		return "Failure {mOutputData=" + outputData + "}";
	}
}
