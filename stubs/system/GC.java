// Stand-in for the .NET runtime's GC. Java objects have no finalizer to suppress, so this does nothing.
package system;

public class GC
{
	public static void SuppressFinalize(Object obj)
	{
	}
}
