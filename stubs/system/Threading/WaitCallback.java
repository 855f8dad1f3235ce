// Stand-in for the .NET runtime's WaitCallback: a static method that takes the work item's state.
package system.Threading;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WaitCallback
{
	private final Method m_method;

	public WaitCallback(Method method)
	{
		m_method = method;
	}

	public void Invoke(Object state)
	{
		try
		{
			m_method.invoke(null, state);
		}
		catch(InvocationTargetException ex)
		{
			throw new system.Exception(m_method.getName() + " failed", ex.getCause());
		}
		catch(IllegalAccessException ex)
		{
			throw new system.Exception("Cannot call " + m_method.getName(), ex);
		}
	}
}
