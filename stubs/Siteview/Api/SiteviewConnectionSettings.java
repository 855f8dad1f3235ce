// Stand-in for the business-object API: a connection's name and credentials.
package Siteview.Api;

public class SiteviewConnectionSettings
{
	private final String m_connectionName;
	private final String m_userName;
	private final String m_password;

	public SiteviewConnectionSettings(String connectionName, String userName, String password)
	{
		m_connectionName = connectionName;
		m_userName = userName;
		m_password = password;
	}

	public String get_ConnectionName()
	{
		return m_connectionName;
	}

	public String get_UserName()
	{
		return m_userName;
	}

	public String get_Password()
	{
		return m_password;
	}
}
