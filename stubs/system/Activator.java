// Stand-in for the .NET runtime's Activator: creates objects and reaches published remote objects.
package system;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import system.Runtime.Remoting.RemotingServices;

public class Activator
{
	/**
	 * Calls the public constructor whose parameters fit args; a null fits any reference parameter.
	 */
	public static Object CreateInstance(Type type, Object[] args)
	{
		for(Constructor<?> ctor : type.get_Class().getConstructors())
		{
			Class<?>[] params = ctor.getParameterTypes();
			boolean fits = params.length == args.length;
			for(int i = 0; fits && i < args.length; i++)
			{
				fits = args[i] == null ? !params[i].isPrimitive() : params[i].isInstance(args[i]);
			}
			if(!fits)
			{
				continue;
			}
			try
			{
				return ctor.newInstance(args);
			}
			catch(InvocationTargetException ex)
			{
				if(ex.getCause() instanceof RuntimeException)
				{
					throw (RuntimeException)ex.getCause();
				}
				throw new Exception("Constructor of " + type.get_FullName() + " failed", ex.getCause());
			}
			catch(ReflectiveOperationException ex)
			{
				throw new Exception("Cannot create " + type.get_FullName(), ex);
			}
		}
		throw new Exception("No constructor of " + type.get_FullName() + " fits the arguments");
	}

	/**
	 * The object published at url; throws RemotingException when nothing is published there.
	 */
	public static Object GetObject(Type type, String url)
	{
		return type.get_Class().cast(RemotingServices.Connect(url));
	}
}
