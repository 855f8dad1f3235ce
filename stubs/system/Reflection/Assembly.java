// Stand-in for the .NET runtime's Assembly: a jar or class folder, and the class loader over it.
package system.Reflection;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import system.Type;

public class Assembly
{
	private final String m_name;
	private final ClassLoader m_loader;

	private Assembly(String name, ClassLoader loader)
	{
		m_name = name;
		m_loader = loader;
	}

	/**
	 * The jar or class folder that holds the calling code.
	 */
	public static Assembly GetExecutingAssembly()
	{
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		String path = caller.getProtectionDomain().getCodeSource().getLocation().getPath();
		String name = new File(path).getName().replaceFirst("\\.jar$", "");
		return new Assembly(name, caller.getClassLoader());
	}

	public AssemblyName GetName()
	{
		return new AssemblyName(m_name, "1.0.0.0");
	}

	/**
	 * Loads "<simple name>.jar" from the working directory, the application's base folder.
	 */
	public static Assembly Load(String assemblyString)
	{
		String name = assemblyString.split(",")[0].trim();
		File jar = new File(System.getProperty("user.dir"), name + ".jar");
		if(!jar.isFile())
		{
			throw new system.Exception("Could not load file or assembly '" + assemblyString + "'");
		}
		try
		{
			return new Assembly(name, new URLClassLoader(new URL[] {jar.toURI().toURL()},
				Assembly.class.getClassLoader()));
		}
		catch(MalformedURLException ex)
		{
			throw new system.Exception("Could not load file or assembly '" + assemblyString + "'", ex);
		}
	}

	/**
	 * The class of that name in this assembly, or null.
	 */
	public Type GetType(String name)
	{
		try
		{
			return new Type(Class.forName(name, true, m_loader));
		}
		catch(ClassNotFoundException ex)
		{
			return null;
		}
	}
}
