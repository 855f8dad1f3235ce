// Stand-in for the business-object API: a query of one business object, with its criteria.
package Siteview;

import system.Collections.ArrayList;
import system.Xml.XmlElement;

public class SiteviewQuery
{
	private String m_busObName;
	private XmlElement m_busObSearchCriteria;
	private final CriteriaBuilder m_criteriaBuilder = new CriteriaBuilder();

	/**
	 * The stand-in always returns every field and the count, whatever queryType asks for.
	 */
	public void AddBusObQuery(String busObName, int queryType)
	{
		m_busObName = busObName;
	}

	public String get_BusObName()
	{
		return m_busObName;
	}

	/**
	 * The stand-in returns every field, so the requested ones need no keeping.
	 */
	public void set_RequestedFields(ArrayList fields)
	{
	}

	public XmlElement get_BusObSearchCriteria()
	{
		return m_busObSearchCriteria;
	}

	public void set_BusObSearchCriteria(XmlElement value)
	{
		m_busObSearchCriteria = value;
	}

	public CriteriaBuilder get_CriteriaBuilder()
	{
		return m_criteriaBuilder;
	}

	/**
	 * Builds criteria elements: FieldAndValue (attributes Field, Operator, Value), And and Or.
	 */
	public static class CriteriaBuilder
	{
		public XmlElement FieldAndValueExpression(String field, Operators op, String value)
		{
			XmlElement expression = new XmlElement("FieldAndValue");
			expression.SetAttribute("Field", field);
			expression.SetAttribute("Operator", op.name());
			expression.SetAttribute("Value", value);
			return expression;
		}

		public XmlElement AndExpressions(XmlElement... expressions)
		{
			return Group("And", expressions);
		}

		public XmlElement OrExpressions(XmlElement... expressions)
		{
			return Group("Or", expressions);
		}

		private XmlElement Group(String name, XmlElement... expressions)
		{
			XmlElement group = new XmlElement(name);
			for(XmlElement expression : expressions)
			{
				group.AppendChild(expression);
			}
			return group;
		}
	}
}
