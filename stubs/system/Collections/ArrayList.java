// Stand-in for the .NET runtime's ArrayList, on java.util.ArrayList.
package system.Collections;

import java.util.Arrays;

/**
 * Unlike .NET, this list's enumerator does not throw when the list changes during enumeration.
 */
public class ArrayList
{
	private final java.util.ArrayList<Object> m_items;

	public ArrayList()
	{
		m_items = new java.util.ArrayList<Object>();
	}

	public ArrayList(int capacity)
	{
		m_items = new java.util.ArrayList<Object>(capacity);
	}

	public ArrayList(Object[] items)
	{
		m_items = new java.util.ArrayList<Object>(Arrays.asList(items));
	}

	public void Add(Object item)
	{
		m_items.add(item);
	}

	public void Clear()
	{
		m_items.clear();
	}

	public int get_Count()
	{
		return m_items.size();
	}

	public IEnumerator GetEnumerator()
	{
		return new IEnumerator()
		{
			private int m_index = -1;

			@Override
			public boolean MoveNext()
			{
				return ++m_index < m_items.size();
			}

			@Override
			public Object get_Current()
			{
				return m_items.get(m_index);
			}
		};
	}
}
