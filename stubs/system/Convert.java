// Stand-in for the .NET runtime's Convert.
package system;

public class Convert
{
	public static boolean ToBoolean(Object value)
	{
		if(value instanceof Boolean)
		{
			return (Boolean)value;
		}
		if(value instanceof Number)
		{
			return ((Number)value).doubleValue() != 0;
		}
		// A null value becomes "null" here and throws, unlike .NET, which returns false.
		String text = String.valueOf(value).trim();
		if(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
		{
			return Boolean.parseBoolean(text);
		}
		throw new Exception("String was not recognized as a valid Boolean: " + text);
	}

	public static int ToInt32(Object value)
	{
		if(value instanceof Number)
		{
			// intValue truncates and wraps; .NET rounds and throws on overflow.
			return ((Number)value).intValue();
		}
		try
		{
			return Integer.parseInt(String.valueOf(value).trim());
		}
		catch(NumberFormatException ex)
		{
			throw new Exception("Input string was not in a correct format: " + value, ex);
		}
	}

	/**
	 * Null gives MinValue; any value but a DateTime, a number too, is an invalid cast.
	 */
	public static DateTime ToDateTime(Object value)
	{
		if(value == null)
		{
			return DateTime.MinValue;
		}
		if(value instanceof DateTime)
		{
			return (DateTime)value;
		}
		throw new Exception("Unable to cast " + value.getClass().getName() + " to DateTime");
	}
}
