// Stand-in for the .NET runtime's DateTime, on java.time.LocalDateTime.
package system;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTime
{
	public static final DateTime MinValue = new DateTime();
	public static final DateTime MaxValue = new DateTime(LocalDateTime.of(9999, 12, 31, 23, 59, 59, 999999900));

	private LocalDateTime m_value;

	public DateTime()
	{
		m_value = LocalDateTime.of(1, 1, 1, 0, 0);
	}

	private DateTime(LocalDateTime value)
	{
		m_value = value;
	}

	public void __Ctor__(int year, int month, int day, int hour, int minute, int second)
	{
		m_value = LocalDateTime.of(year, month, day, hour, minute, second);
	}

	public static DateTime get_Now()
	{
		return new DateTime(LocalDateTime.now());
	}

	public static DateTime get_Today()
	{
		return new DateTime(LocalDate.now().atStartOfDay());
	}

	public int CompareTo(DateTime other)
	{
		return m_value.compareTo(other.m_value);
	}

	/**
	 * Whole minutes only; .NET's AddMinutes takes a double and adds fractions too.
	 */
	public DateTime AddMinutes(long value)
	{
		return new DateTime(m_value.plusMinutes(value));
	}

	public DateTime AddHours(long value)
	{
		return new DateTime(m_value.plusHours(value));
	}

	public DateTime AddDays(long value)
	{
		return new DateTime(m_value.plusDays(value));
	}

	public int get_Year()
	{
		return m_value.getYear();
	}

	public int get_Month()
	{
		return m_value.getMonthValue();
	}

	public int get_Day()
	{
		return m_value.getDayOfMonth();
	}

	public int get_Hour()
	{
		return m_value.getHour();
	}

	public int get_Minute()
	{
		return m_value.getMinute();
	}

	public int get_Second()
	{
		return m_value.getSecond();
	}

	@Override
	public String toString()
	{
		// Always this fixed pattern, unlike .NET, whose ToString follows the current culture's
		// format.
		return m_value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
