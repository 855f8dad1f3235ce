package Jalriza.Logging;

/**
 * Severity of a log message.
 */
public enum LogLevel
{
	DEBUG,
	WARN,
	ERROR,
	FATAL
}
