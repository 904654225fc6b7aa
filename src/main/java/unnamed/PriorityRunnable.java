/*
 * Runs subclass work after lowering the calling thread to background priority.
 */
package unnamed;

public abstract class PriorityRunnable implements Runnable
{
	protected abstract void doWork();

	public final void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		doWork();
	}
}
