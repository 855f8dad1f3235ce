// Stand-in for the business-object API: one field of a business object.
package Siteview.Api;

import Siteview.SiteviewValue;

public class Field
{
	private final BusinessObject m_owner;
	private final String m_name;

	Field(BusinessObject owner, String name)
	{
		m_owner = owner;
		m_name = name;
	}

	public String GetString()
	{
		Object value = m_owner.m_fields.get(m_name);
		return value == null ? "" : value.toString();
	}

	public void SetValue(SiteviewValue value)
	{
		m_owner.m_fields.put(m_name, value.get_Value());
	}
}
