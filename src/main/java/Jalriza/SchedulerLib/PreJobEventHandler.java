/*
 * No-argument callback kept in ScheduledJobBase's pre-job handler list.
 */
package Jalriza.SchedulerLib;

public interface PreJobEventHandler 
{
	void handler();
}
