// Stand-in for the .NET runtime's DataRow: named columns; an empty or missing one is DBNull.Value.
package system.Data;

import java.util.Map;

import system.DBNull;

public class DataRow
{
	private final Map<String, Object> m_columns;

	public DataRow(Map<String, Object> columns)
	{
		m_columns = columns;
	}

	public Object get_Item(String column)
	{
		Object value = m_columns.get(column);
		return value == null ? DBNull.Value : value;
	}
}
