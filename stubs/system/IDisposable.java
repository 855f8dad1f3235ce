// Stand-in for the .NET runtime's IDisposable.
package system;

public interface IDisposable
{
	void Dispose();
}
