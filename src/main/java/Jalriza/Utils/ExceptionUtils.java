package Jalriza.Utils;

/**
 * Helpers for reporting exceptions.
 */
public class ExceptionUtils
{
	/**
	 * The message of the exception and of each of its causes, in one line.
	 */
	public static String GetErrorMsgs(Throwable ex)
	{
		StringBuilder msgs = new StringBuilder();
		for(Throwable e = ex; e != null; e = e.getCause())
		{
			if(msgs.length() > 0)
			{
				msgs.append(" --> ");
			}
			msgs.append(e.getMessage());
		}
		return msgs.toString();
	}
}
