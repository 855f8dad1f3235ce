// Stand-in for the business-object API: the definition class of query groups.
package Siteview;

public class QueryGroupDef
{
	public static String get_ClassName()
	{
		return "QueryGroupDef";
	}
}
