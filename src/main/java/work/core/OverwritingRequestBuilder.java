/*
 * Request builder whose work spec merges inputs with OverwritingInputMerger, set once at
 * construction.
 */
package work.core;

import androidx.work.OverwritingInputMerger;

final public class OverwritingRequestBuilder extends WorkRequestBuilder
{
	public OverwritingRequestBuilder(Class workerClass)
	{
		super(workerClass);
		workSpec.inputMergerClassName = OverwritingInputMerger.class.getName();
	}	
}
