/*
 * Work request built from an OverwritingRequestBuilder's id, work spec and tags.
 */
package work.core;

public final class OverwritingWorkRequest extends WorkRequest
{
	public OverwritingWorkRequest(OverwritingRequestBuilder builder)
	{
		super(builder.id, builder.workSpec, builder.tags);
	}
}
