// Stand-in for the business-object API: the handle of one connection.
package Siteview.Api;

public interface ISiteviewApi
{
	SiteviewStore get_BusObService();

	SiteviewStore get_SettingsService();

	SiteviewStore get_LiveDefinitionLibrary();

	void Disconnect();
}
