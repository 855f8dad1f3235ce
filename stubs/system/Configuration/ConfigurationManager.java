// Stand-in for the .NET runtime's ConfigurationManager: app settings are Java system properties.
package system.Configuration;

public class ConfigurationManager
{
	public static class AppSettings
	{
		/**
		 * The setting's value, or null when it is unset.
		 */
		public String get_Item(String name)
		{
			return System.getProperty(name);
		}
	}

	public static AppSettings get_AppSettings()
	{
		return new AppSettings();
	}
}
