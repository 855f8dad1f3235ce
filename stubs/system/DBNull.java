// Stand-in for the .NET runtime's DBNull: the value of an empty data column.
package system;

public final class DBNull
{
	public static final DBNull Value = new DBNull();

	private DBNull()
	{
	}

	@Override
	public String toString()
	{
		return "";
	}
}
