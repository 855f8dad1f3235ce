/*
 * No-argument callback kept in ScheduledJobBase's post-job handler list.
 */
package Jalriza.SchedulerLib;

public interface PostJobEventHandler 
{
	void handler();
}
