// Stand-in for the business-object API: a field value (text, DateTime, Boolean or Integer).
package Siteview;

public class SiteviewValue
{
	private final Object m_value;

	public SiteviewValue(Object value)
	{
		m_value = value;
	}

	public Object get_Value()
	{
		return m_value;
	}
}
