// Stand-in for the .NET runtime's System.Exception: an unchecked exception.
package system;

public class Exception extends RuntimeException
{
	public Exception(String message)
	{
		super(message);
	}

	public Exception(String message, Throwable cause)
	{
		super(message, cause);
	}
}
