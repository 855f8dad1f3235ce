// Stand-in for the business-object API: the comparison operators of a query.
package Siteview;

public enum Operators
{
	Equals
}
