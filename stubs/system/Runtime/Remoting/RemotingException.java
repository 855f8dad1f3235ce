// Stand-in for the .NET runtime's RemotingException: a remote object could not be reached.
package system.Runtime.Remoting;

public class RemotingException extends system.Exception
{
	public RemotingException(String message)
	{
		super(message);
	}
}
