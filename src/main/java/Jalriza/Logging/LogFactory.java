/*
 * Wraps a java.util.logging Logger, named by the type's full name, in an ILogger. The two shorter
 * LogMsg overloads forward to the three-argument one, which maps the severity through ToLevel.
 */
package Jalriza.Logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import system.Type;

/**
 * Hands out loggers named after a type; they write through java.util.logging.
 */
public class LogFactory
{
	public static ILogger GetLog(Type type)
	{
		final Logger logger = Logger.getLogger(type.get_FullName());
		return new ILogger()
		{
			@Override
			public void LogMsg(LogLevel level, String msg)
			{
				LogMsg(level, msg, null);
			}

			@Override
			public void LogMsg(LogLevel level, String msg, Throwable ex)
			{
				logger.log(ToLevel(level), msg, ex);
			}

			@Override
			public void LogMsg(Throwable ex)
			{
				LogMsg(LogLevel.ERROR, ex.getMessage(), ex);
			}
		};
	}

	/**
	 * ERROR, FATAL and any other value map to SEVERE; a null level throws NullPointerException at
	 * the switch.
	 */
	private static Level ToLevel(LogLevel level)
	{
		switch(level)
		{
			case DEBUG:
				return Level.FINE;
			case WARN:
				return Level.WARNING;
			default:
				return Level.SEVERE;
		}
	}
}
