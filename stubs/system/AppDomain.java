// Stand-in for the .NET runtime's AppDomain: the process, with its default thread principal.
package system;

public class AppDomain
{
	private static final AppDomain m_currentDomain = new AppDomain();
	private boolean m_isPrincipalSet;
	private Object m_threadPrincipal;

	public static AppDomain get_CurrentDomain()
	{
		return m_currentDomain;
	}

	public synchronized void SetThreadPrincipal(Object principal)
	{
		if(m_isPrincipalSet)
		{
			throw new Exception("Default principal object cannot be set twice.");
		}
		m_threadPrincipal = principal;
		m_isPrincipalSet = true;
	}

	public synchronized Object get_ThreadPrincipal()
	{
		return m_threadPrincipal;
	}
}
