// Stand-in for the .NET runtime's Thread: sleeping and each thread's principal.
package system.Threading;

import system.AppDomain;

public class Thread
{
	private static final ThreadLocal<Object> m_currentPrincipal = new ThreadLocal<Object>();

	public static void Sleep(int millisecondsTimeout)
	{
		try
		{
			java.lang.Thread.sleep(millisecondsTimeout);
		}
		catch(InterruptedException ex)
		{
			java.lang.Thread.currentThread().interrupt();
		}
	}

	/**
	 * The principal set on this thread, else the domain's default.
	 */
	public static Object get_CurrentPrincipal()
	{
		Object principal = m_currentPrincipal.get();
		return principal != null ? principal : AppDomain.get_CurrentDomain().get_ThreadPrincipal();
	}

	public static void set_CurrentPrincipal(Object principal)
	{
		m_currentPrincipal.set(principal);
	}
}
