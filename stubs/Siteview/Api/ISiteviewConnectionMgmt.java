// Stand-in for the business-object API: the settings service that names the connection to use.
package Siteview.Api;

public interface ISiteviewConnectionMgmt
{
	SiteviewConnectionSettings GetSiteviewConnectionSettings();
}
