// Stand-in for the .NET runtime's XmlElement: a name, attributes and child elements.
package system.Xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlElement
{
	private final String m_name;
	private final Map<String, String> m_attributes = new HashMap<String, String>();
	private final List<XmlElement> m_childNodes = new ArrayList<XmlElement>();

	public XmlElement(String name)
	{
		m_name = name;
	}

	public String get_Name()
	{
		return m_name;
	}

	public String GetAttribute(String name)
	{
		// A missing attribute gives null here, unlike .NET, which returns an empty string.
		return m_attributes.get(name);
	}

	public void SetAttribute(String name, String value)
	{
		m_attributes.put(name, value);
	}

	public List<XmlElement> get_ChildNodes()
	{
		return m_childNodes;
	}

	public void AppendChild(XmlElement child)
	{
		m_childNodes.add(child);
	}
}
