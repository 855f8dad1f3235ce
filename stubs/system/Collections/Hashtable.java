// Stand-in for the .NET runtime's Hashtable: a synchronized map that refuses a key already there.
package system.Collections;

import java.util.HashMap;

public class Hashtable
{
	private final HashMap<Object, Object> m_items = new HashMap<Object, Object>();

	/**
	 * Every stand-in table is synchronized already, so the table itself serves as its wrapper.
	 */
	public static Hashtable Synchronized(Hashtable table)
	{
		return table;
	}

	public synchronized void Add(Object key, Object value)
	{
		if(m_items.containsKey(key))
		{
			throw new system.Exception("An item with the same key has already been added: " + key);
		}
		m_items.put(key, value);
	}

	public synchronized Object get_Item(Object key)
	{
		return m_items.get(key);
	}

	public synchronized void Remove(Object key)
	{
		m_items.remove(key);
	}
}
