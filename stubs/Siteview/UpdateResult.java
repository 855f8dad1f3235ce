// Stand-in for the business-object API: the outcome of a save.
package Siteview;

public class UpdateResult
{
	private final String m_errorMessages;

	/**
	 * A null errorMessages means success.
	 */
	public UpdateResult(String errorMessages)
	{
		m_errorMessages = errorMessages;
	}

	public boolean get_Success()
	{
		return m_errorMessages == null;
	}

	public String get_ErrorMessages()
	{
		return m_errorMessages;
	}
}
