// Stand-in for the .NET runtime's DataTable: a list of DataRow.
package system.Data;

import system.Collections.ArrayList;

public class DataTable
{
	private final ArrayList m_rows = new ArrayList();

	public ArrayList get_Rows()
	{
		return m_rows;
	}
}
