/*
 * Exposes a job as a ListenableFuture backed by a SettableFuture. The constructor creates the
 * inner future first, then passes this wrapper to the job inside a new e_2 object. Every other
 * method delegates to the inner future. isCancelled checks whether the future's stored value is a
 * Cancelled marker.
 */
package work.core;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import q4.i0_2;
import util.concurrent.Cancelled;
import util.concurrent.ListenableFuture;
import util.concurrent.SettableFuture;

final public class SettableFutureWrapper implements ListenableFuture
{
	public final SettableFuture future;

	@Override
	public final Object get() throws InterruptedException
	{
		return future.get();
	}

	@Override
	public final Object get(long timeout, final TimeUnit unit)
		throws InterruptedException, TimeoutException
	{
		return future.get(timeout, unit);
	}

	public SettableFutureWrapper(i0_2 job)
	{
		// Assigned before the job call, so the wrapper handed to the job already has its future.
		future = new SettableFuture();
		job.r(false, true, new kotlinx.coroutines.internal.e_2(4, this));
	}

	@Override
	public final void addListener(Runnable runnable, Executor executor)
	{
		future.addListener(runnable, executor);
	}

	@Override
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		return future.cancel(mayInterruptIfRunning);
	}

	@Override
	public final boolean isCancelled()
	{
		return future.value instanceof Cancelled;
	}

	@Override
	public final boolean isDone()
	{
		return future.isDone();
	}
}
