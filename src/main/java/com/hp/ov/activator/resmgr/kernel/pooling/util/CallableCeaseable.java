package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.UnexpectedFailureException;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The purpose of CallableCeaseable is to allow a 'smoother' cessation of a
 * Callable that can be incorporated into an {@link ExecutorService}. A local
 * get method allows the container to better manage an early cessation of an
 * otherwise unavoidably blocking call to {@link Future#get()}.
 * @param <V> The type of value returned by this task.
 */
public abstract class CallableCeaseable<V> implements Callable<V>
{
	//---------------------------------------------------------------------------------------------
	// Attributes
	//---------------------------------------------------------------------------------------------
	/**
	 * Internal mutex to handle all strong synchronization issues.
	 * <p>The mutex is also the only guard used with all wait()/notify() constructs.
	 */
	private Object cessationMutex = new Object();
	/**
	 * Cease mutator marks if cease has been called. Volatile, as isCeased() reads it without the
	 * mutex.
	 */
	private volatile boolean ceased = false;
	/**
	 * Has the task finished?
	 */
	private boolean isFinished = false;
	/** The exception in case of failed work in the task. */
	private Exception fail;
	/** The resulting value of a successful task. */
	private V ret;

	//---------------------------------------------------------------------------------------------
	// Internal tools
	//---------------------------------------------------------------------------------------------

	/**
	 * Allows disposing of any resources that the client work harbors once the
	 * task has been ceased.
	 * <p>
	 * Not called within cessationMutex.
	 * @param value The result of the call if it finished succesfully.
	 */
	protected abstract void manageCessation(V value);

	/**
	 * Allows disposing of any resources harbored by an exception the task may
	 * throw once the task has been ceased.
	 * <p>
	 * Not called within cessationMutex.
	 * @param exception The reason that made the task stop
	 */
	protected void manageCessation(Exception exception)
	{
	}

	/**
	 * Invoked in case of interruption while waiting for local resources.
	 */
	protected abstract void manageInterruption();

	//---------------------------------------------------------------------------------------------
	/**
	 * The task to be implemented by subclasses
	 * @return The result of the call
	 * @throws Exception When something is wrong for the call to be processed
	 * @see Callable#call()
	 */
	protected abstract V ceaseableCall() throws Exception;

	/**
	 * Tool for users.
	 * @return If {@link #cease(boolean)} has been called
	 * @see #cease(boolean)
	 */
	public boolean isCeased()
	{
		return ceased;
	}

	//---------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------
	/**
	 * An exception that tells the user that the executed task has neither
	 * finished nor been ceased yet.
	 */
	private static class AlreadyRunningException extends IllegalStateException
	{
		private static final long serialVersionUID = -4650147980730930646L;

		public AlreadyRunningException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Encapsulates the protocol to get the returning value in normal or
	 * cancelled conditions.
	 * @throws ExecutionException if the computation threw an exception
	 * @throws CancellationException if the task has been ceased
	 * @throws AlreadyRunningException if the task has not finished or is
	 * not in Cancelled mode
	 */
	private V localGet() throws ExecutionException, CancellationException, AlreadyRunningException
	{
		// Order matters: a ceased task reports CancellationException before any value or failure
		// is looked at.
		V ret;

		synchronized(cessationMutex)
		{
			if(ceased)
			{
				throw new CancellationException();
			}
			else if(!isFinished)
			{
				throw new AlreadyRunningException("The task has not Finished or been Cancelled/Interrupted/Ceased.");
			}
			else if(fail != null)
			{
				throw new ExecutionException(fail);
			}
			else
			{
				ret = this.ret;
			}
		}

		return ret;
	}

	/**
	 * Fire and forget cessation request. Mark the call as ceased. Return
	 * immediately.
	 * <p>
	 * Future calls to {@link #isCeased()} and sub-chained Callables can be made
	 * to return a value and do their cleaning the way they want.
	 * @param notifySignal Whether {@link #signalCessation()} is to be invoked.
	 * @return True if the execution has been successfully ceased by this
	 * invocation of cease(), false if the execution has previously been ceased
	 * or has already finished.
	 */
	public boolean cease(boolean notifySignal)
	{
		// Returns true at most once per task: only the first cease before completion sets the
		// flag; later calls only wake waiters.
		boolean ceasedNow = false;
		synchronized(cessationMutex)
		{
			if(!isFinished && !ceased)
			{
				ceased = true;
				ceasedNow = true;
				if(notifySignal)
				{
					// Runs while holding cessationMutex, so an override must not wait on anything
					// that needs that mutex.
					signalCessation();
				}
			}

			/*
			 * Notify all is necessary to have a replicable move on task, be it
			 * normal or abnormal.
			 */
			cessationMutex.notifyAll();
		}

		return ceasedNow;
	}

	/**
	 * Waits only once: if neither flag is set on waking, it reports a timeout. Per Object.wait, 0
	 * ms with 0 ns waits without limit, and nanos must be within 0 to 999999.
	 */
	private V get(long timeout, int nanos) throws InterruptedException, ExecutionException, TimeoutException,
			CancellationException
	{
		synchronized(cessationMutex)
		{
			if(!isFinished && !ceased)
			{
				cessationMutex.wait(timeout, nanos);
				if(!isFinished && !ceased)
				{
					throw new TimeoutException();
				}
			}
		}

		return localGet();
	}

	/**
	 * Tell what to do in case the task has to cease.
	 * <p>
	 * Called from within the synchronized block.
	 */
	protected void signalCessation()
	{
	}

	@Override
	public V call() throws Exception
	{
		try
		{
			// ret and fail are written outside the mutex; releasing the mutex below makes them
			// visible to threads that later lock it in localGet.
			ret = ceaseableCall();
		}
		catch(InterruptedException e)
		{
			/*
			 * Mark the Callable as ceased so that the localGet() method has a
			 * chance to return nothing.
			 */
			cease(false);
			// A failure of manageInterruption is only logged, so the InterruptedException still
			// reaches the executor and the task stays ceased, never finished.
			try
			{
				manageInterruption();
			}
			catch(Throwable t)
			{
				String msg = MessageFormat.format("Client failed during Interruption managment \"{0}\": ", t.getMessage());
				System.err.println(msg);
				t.printStackTrace(System.err);
			}
			// Rule of thumb... Let not the Throwable kill you.

			throw e;
		}
		catch(Exception e)
		{
			// Held back until cessation is handled, so a ceased task's failure goes to
			// manageCessation instead of the caller.
			fail = e;
		}

		synchronized(cessationMutex)
		{
			// ceased and isFinished are never both true: cease() needs !isFinished, and a ceased
			// task is never marked finished, so localGet keeps throwing CancellationException for
			// it.
			if(!isCeased()) isFinished = true;
			/*
			 * Notify all is necessary to have a replicable move on task, be it
			 * normal or abnormal.
			 */
			cessationMutex.notifyAll();
		}

		// Once ceased, no caller will read the outcome, so it goes to manageCessation and is then
		// dropped; call() then returns null and throws nothing. A null result gets no
		// manageCessation(V) call.
		if(isCeased() && ((ret != null) || (fail != null)))
		{
			try
			{
				if(ret != null)
				{
					manageCessation(ret);
				}

				if(fail != null)
				{
					manageCessation(fail);
				}
			}
			catch(Throwable t)
			{
				String msg = MsgHandler.getString("499", "Client failed during Cessation managment \"{0}\": ");
				msg = MessageFormat.format(msg, t.getMessage());
				System.err.println(msg);
				t.printStackTrace(System.err);
			}
			// Rule of thumb... Let not the Throwable kill you.

			// Acknowledge the client may have reclaimed these values.
			ret = null;
			fail = null;
		}

		// Rethrown to the executor, whose Future wraps it in an ExecutionException.
		if(fail != null) throw fail;

		return ret;
	}

	//---------------------------------------------------------------------------------------------
	// Static Methods
	//---------------------------------------------------------------------------------------------
	/**
	 * Allows to run a callable and manage ceased calls from another thread.
	 * <p>
	 * The callable is submitted to the executor and its result is awaited. If
	 * the wait is interrupted or times out, the task is cancelled and ceased;
	 * if it finished in the meantime, its result is returned, otherwise the
	 * interruption or timeout is rethrown.
	 * <p>
	 * Non-interruptible calls cannot be ceased: CPU-bound or blocking work has
	 * to check {@link #isCeased()} by itself.
	 * @param executor The executor to run the current Callable.
	 * @param ceaseable The Callable that can be ceased and has inputs and
	 * outputs.
	 * @param timeout If zero, run until reach result, else run until the
	 * timeout duration.
	 * @param unit If timeout is non-zero, the time unit of the timeout.
	 * @return The result of the Callable if it has already been returned.
	 * @throws InterruptedException If the waiting thread has been interrupted.
	 * @throws ExecutionException If the task has thrown an Exception.
	 * @throws TimeoutException If the task was not ready within the timeout.
	 */
	public static <V> V run(ExecutorService executor, CallableCeaseable<V> ceaseable, long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException
	{
		return run(executor.submit(ceaseable), ceaseable, timeout, unit);
	}

	/**
	 * Allows to query the result of the Future of a Callable within a given
	 * timeframe and manage ceased calls from another thread.
	 * @param future The future of the current Callable.
	 * @param ceaseable The Callable that can be ceased and has inputs and
	 * outputs.
	 * @param timeout If 0, run until reach result, else run until the timeout
	 * duration.
	 * @param unit If timeout is non-zero, the time unit of the timeout.
	 * @return The result of the Callable if it has already been returned.
	 * @throws InterruptedException If the waiting thread has been interrupted.
	 * @throws TimeoutException If the task was not ready within the timeout.
	 * @throws ExecutionException If the task has thrown an Exception.
	 */
	public static <V> V run(Future<V> future, CallableCeaseable<V> ceaseable, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException, CancellationException
	{
		try
		{
			// A timeout of 0 waits without limit; unit is then never read.
			return (timeout == 0) ? future.get() : future.get(timeout, unit);
		}
		catch(InterruptedException e)
		{
			// Only interruption and timeout lead to cessation; ExecutionException and
			// CancellationException from get reach the caller directly.
			return ceaseCall(future, ceaseable, e);
		}
		catch(TimeoutException e)
		{
			return ceaseCall(future, ceaseable, e);
		}
	}

	/**
	 * Allows to try a cease of a call following a
	 * {@link Future#get(long, TimeUnit)} or an {@link Future#get()}.
	 * @param future The future of the current Callable.
	 * @param ceaseable The Callable that can be ceased and has inputs and
	 * outputs.
	 * @param ceased The exception leading to cancellation of the task.
	 * @return The result of the task if it finished before it could be ceased.
	 * @throws TimeoutException If ceased is a TimeoutException.
	 * @throws InterruptedException If ceased is an InterruptedException.
	 * @throws ExecutionException If the finished task has thrown an Exception.
	 */
	private static <V> V ceaseCall(Future<V> future, CallableCeaseable<V> ceaseable, Exception ceased) throws InterruptedException, TimeoutException,
			ExecutionException
	{
		/*
		 * If cancel() returns false, the future has already completed.
		 */
		if(!future.cancel(true))
		{
			// cancel(true) returned false, so the task completed or was cancelled earlier. get
			// returns its value or throws ExecutionException; an earlier cancellation gives back
			// the original timeout or interrupt.
			try
			{
				return future.get();
			}
			catch(CancellationException e)
			{
				rethrow(ceased);
				// rethrow always throws; this line only satisfies the compiler.
				throw new UnexpectedFailureException("An exception was expected.");
			}
		}

		// Cancel succeeded; now mark the task ceased and run signalCessation. false means it
		// finished or was ceased first, so its own outcome is returned.
		if(!ceaseable.cease(true))
		{
			try
			{
				/*
				 * The task either finished or had already been ceased.
				 */
				return ceaseable.localGet();
			}
			catch(CancellationException e)
			{
				rethrow(ceased);
				throw new UnexpectedFailureException("An exception was expected.");
			}
		}

		// This call ceased the task, so the caller gets the timeout or interrupt that caused it.
		rethrow(ceased);
		throw new UnexpectedFailureException("An exception was expected.");
	}

	/**
	 * Rethrows a TimedOut or Interrupted exception; any other reason is unexpected.
	 * @param ceased The exception leading to cancellation of the task.
	 */
	private static void rethrow(Exception ceased) throws TimeoutException, InterruptedException
	{
		if(ceased instanceof TimeoutException)
		{
			throw (TimeoutException) ceased;
		}
		else if(ceased instanceof InterruptedException)
		{
			// Restore the interrupted status of the current thread.
			Thread.currentThread().interrupt();
			throw (InterruptedException) ceased;
		}
		else
		{
			// run only ever passes a timeout or an interruption here.
			throw new UnexpectedFailureException("Invalid task cessation reason: " + ceased.getClass().getName() + ": " + ceased.getMessage());
		}
	}

}
