// Stand-in for the .NET runtime's AssemblyName: an assembly's name and version.
package system.Reflection;

public class AssemblyName
{
	private String m_name;
	private final String m_version;

	public AssemblyName(String name, String version)
	{
		m_name = name;
		m_version = version;
	}

	public Object Clone()
	{
		return new AssemblyName(m_name, m_version);
	}

	public void set_Name(String value)
	{
		m_name = value;
	}

	public String get_FullName()
	{
		return m_name + ", Version=" + m_version + ", Culture=neutral, PublicKeyToken=null";
	}
}
