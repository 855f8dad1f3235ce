// Stand-in for the business-object API: what a query found.
package Siteview;

import system.Data.DataTable;

public interface IQueryResult
{
	int get_Found();

	DataTable get_BusObDataTable();

	String get_RecIdColumn();
}
