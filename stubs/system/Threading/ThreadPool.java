// Stand-in for the .NET runtime's ThreadPool, on a cached executor of daemon threads.
package system.Threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool
{
	private static final ExecutorService m_pool = Executors.newCachedThreadPool(r -> {
		java.lang.Thread thread = new java.lang.Thread(r);
		thread.setDaemon(true);
		return thread;
	});

	public static boolean QueueUserWorkItem(final WaitCallback callBack, final Object state)
	{
		m_pool.execute(() -> callBack.Invoke(state));
		return true;
	}
}
