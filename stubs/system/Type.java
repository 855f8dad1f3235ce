// Stand-in for the .NET runtime's Type, on java.lang.Class.
package system;

import java.lang.reflect.Method;

public class Type
{
	private final Class<?> m_class;

	public Type(Class<?> cls)
	{
		m_class = cls;
	}

	/**
	 * The type of that class name, or null when there is none.
	 */
	public static Type GetType(String typeName)
	{
		try
		{
			return new Type(Class.forName(typeName));
		}
		catch(ClassNotFoundException ex)
		{
			return null;
		}
	}

	public Class<?> get_Class()
	{
		return m_class;
	}

	public String get_FullName()
	{
		return m_class.getName();
	}

	/**
	 * The public method of that name, or null.
	 */
	public Method GetMethod(String name)
	{
		for(Method method : m_class.getMethods())
		{
			if(method.getName().equals(name))
			{
				return method;
			}
		}
		return null;
	}
}
