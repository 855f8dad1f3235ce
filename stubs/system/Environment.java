// Stand-in for the .NET runtime's Environment.
package system;

public class Environment
{
	public static void Exit(int exitCode)
	{
		System.exit(exitCode);
	}
}
