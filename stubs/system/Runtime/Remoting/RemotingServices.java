// Stand-in for the .NET runtime's RemotingServices: publishes objects at urls within this process.
package system.Runtime.Remoting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemotingServices
{
	private static final Map<String, Object> m_published = new ConcurrentHashMap<String, Object>();

	public static void Marshal(Object obj, String url)
	{
		m_published.put(url, obj);
	}

	/**
	 * The object published at url; throws RemotingException when nothing is published there.
	 */
	public static Object Connect(String url)
	{
		Object obj = m_published.get(url);
		if(obj == null)
		{
			throw new RemotingException("No connection could be made to " + url);
		}
		return obj;
	}
}
