// Stand-in for the business-object API: one record of a business object, with its fields.
package Siteview.Api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import Siteview.UpdateResult;

public class BusinessObject
{
	final String m_busObName;
	final Map<String, Object> m_fields = new LinkedHashMap<String, Object>();
	/** True until the object is first saved; a loaded copy is not new. */
	boolean m_isNew = true;

	/**
	 * A new top-level object with a fresh RecId.
	 */
	public BusinessObject(String busObName)
	{
		m_busObName = busObName;
		m_fields.put("RecId", UUID.randomUUID().toString().replace("-", "").toUpperCase());
	}

	BusinessObject Copy()
	{
		BusinessObject copy = new BusinessObject(m_busObName);
		copy.m_fields.putAll(m_fields);
		copy.m_isNew = m_isNew;
		return copy;
	}

	String get_RecId()
	{
		return (String)m_fields.get("RecId");
	}

	/**
	 * The store has no schema, so any field name is accepted.
	 */
	public Field GetField(String name)
	{
		return new Field(this, name);
	}

	public Relationship GetRelationship(String name)
	{
		return new Relationship();
	}

	/**
	 * Writes the fields into the connection's store, inserting or updating by RecId.
	 */
	public UpdateResult SaveObject(ISiteviewApi api, boolean saveChildren, boolean validate)
	{
		return api.get_BusObService().Save(this);
	}

	public class Relationship
	{
		/**
		 * A new object related to this one as its child: its ParentRecId field holds this RecId.
		 */
		public BusinessObject CreateNewObject(String busObName, boolean isTemporary)
		{
			BusinessObject child = new BusinessObject(busObName);
			child.m_fields.put("ParentRecId", get_RecId());
			return child;
		}
	}
}
