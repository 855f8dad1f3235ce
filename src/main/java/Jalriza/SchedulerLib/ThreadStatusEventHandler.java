/*
 * Callback through which a job reports its id, status code and message.
 */
package Jalriza.SchedulerLib;

public interface ThreadStatusEventHandler 
{
	void handler(Integer threadId, int status, String msg);
}
