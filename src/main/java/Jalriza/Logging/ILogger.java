/*
 * Contract for logging a message at a severity, an exception, or both.
 */
package Jalriza.Logging;

/**
 * A named logger.
 */
public interface ILogger
{
	void LogMsg(LogLevel level, String msg);

	void LogMsg(LogLevel level, String msg, Throwable ex);

	void LogMsg(Throwable ex);
}
