// Stand-in for the business-object API: a connection to the in-memory store of its name. The
// store stands in for the server, which can't be had here; credentials are not checked.
package Siteview.Api;

import java.util.HashMap;
import java.util.Map;

public class SiteviewConnection implements ISiteviewApi
{
	private static final Map<String, SiteviewConnection> m_connections = new HashMap<String, SiteviewConnection>();
	private final SiteviewStore m_store = new SiteviewStore();

	/**
	 * The connection of that name, created with an empty store on first use.
	 */
	public static synchronized SiteviewConnection GetInstance(String connectionName, String userName, String password)
	{
		return m_connections.computeIfAbsent(connectionName, name -> new SiteviewConnection());
	}

	public ISiteviewApi GetAPIHandle()
	{
		return this;
	}

	@Override
	public SiteviewStore get_BusObService()
	{
		return m_store;
	}

	@Override
	public SiteviewStore get_SettingsService()
	{
		return m_store;
	}

	@Override
	public SiteviewStore get_LiveDefinitionLibrary()
	{
		return m_store;
	}

	/**
	 * The connection is shared by every caller of GetInstance, so it stays open.
	 */
	@Override
	public void Disconnect()
	{
	}
}
