// Stand-in for the server behind the business-object API, which can't be had here: an in-memory
// store of business objects that serves as the business-object service, the query resolver, the
// settings service and the definition library of one connection.
package Siteview.Api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import Siteview.IQueryResult;
import Siteview.SiteviewQuery;
import Siteview.UpdateResult;

import system.Convert;
import system.Data.DataRow;
import system.Data.DataTable;
import system.Xml.XmlElement;

public class SiteviewStore
{
	private final Map<String, BusinessObject> m_objects = new LinkedHashMap<String, BusinessObject>();

	/**
	 * A working copy of the first stored object whose field equals value, or null.
	 */
	public synchronized BusinessObject GetBusinessObject(String busObName, String fieldName, String value)
	{
		for(BusinessObject obj : m_objects.values())
		{
			if(obj.m_busObName.equals(busObName) && Matches(obj.m_fields.get(fieldName), value))
			{
				return obj.Copy();
			}
		}
		return null;
	}

	public synchronized void DeleteBusinessObject(String busObName, String recId)
	{
		BusinessObject obj = m_objects.get(recId);
		if(obj != null && obj.m_busObName.equals(busObName))
		{
			m_objects.remove(recId);
		}
	}

	synchronized UpdateResult Save(BusinessObject obj)
	{
		if(!obj.m_isNew && !m_objects.containsKey(obj.get_RecId()))
		{
			return new UpdateResult(obj.m_busObName + " " + obj.get_RecId() + " is no longer stored");
		}
		obj.m_isNew = false;
		m_objects.put(obj.get_RecId(), obj.Copy());
		return new UpdateResult(null);
	}

	public SiteviewStore get_SimpleQueryResolver()
	{
		return this;
	}

	/**
	 * Finds the objects of the query's business object that meet its criteria. Every stored field
	 * is returned, as a column named BusOb.Field.
	 */
	public synchronized IQueryResult ResolveQuery(SiteviewQuery query)
	{
		final String busObName = query.get_BusObName();
		final DataTable table = new DataTable();
		for(BusinessObject obj : m_objects.values())
		{
			if(obj.m_busObName.equals(busObName) && Matches(obj, query.get_BusObSearchCriteria()))
			{
				Map<String, Object> columns = new HashMap<String, Object>();
				obj.m_fields.forEach((name, value) -> columns.put(busObName + "." + name, value));
				table.get_Rows().Add(new DataRow(columns));
			}
		}
		return new IQueryResult()
		{
			@Override
			public int get_Found()
			{
				return table.get_Rows().get_Count();
			}

			@Override
			public DataTable get_BusObDataTable()
			{
				return table;
			}

			@Override
			public String get_RecIdColumn()
			{
				return busObName + ".RecId";
			}
		};
	}

	/**
	 * A field of another business object matches when any of obj's children of that name match.
	 */
	private boolean Matches(BusinessObject obj, XmlElement criteria)
	{
		if(criteria == null)
		{
			return true;
		}
		if(criteria.get_Name().equals("And"))
		{
			return criteria.get_ChildNodes().stream().allMatch(c -> Matches(obj, c));
		}
		if(criteria.get_Name().equals("Or"))
		{
			return criteria.get_ChildNodes().stream().anyMatch(c -> Matches(obj, c));
		}
		String[] field = criteria.GetAttribute("Field").split("\\.", 2);
		String value = criteria.GetAttribute("Value");
		if(field[0].equals(obj.m_busObName))
		{
			return Matches(obj.m_fields.get(field[1]), value);
		}
		for(BusinessObject child : m_objects.values())
		{
			if(child.m_busObName.equals(field[0]) && obj.get_RecId().equals(child.m_fields.get("ParentRecId"))
					&& Matches(child.m_fields.get(field[1]), value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Values compare as text, but a stored Boolean or number compares with "true" or "false" by
	 * its truth.
	 */
	private static boolean Matches(Object stored, String value)
	{
		if((stored instanceof Boolean || stored instanceof Number)
				&& ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)))
		{
			return Convert.ToBoolean(stored) == Boolean.parseBoolean(value);
		}
		return stored != null && stored.toString().equals(value);
	}

	/**
	 * The store caches no settings, so there is nothing to clear.
	 */
	public void ClearSettingsCache()
	{
	}

	/**
	 * The store caches no definitions, so there is nothing to clear.
	 */
	public void ClearAdrCache(int definitionType, String scope, String className)
	{
	}
}
