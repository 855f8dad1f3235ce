/*
 * Contract for a runnable scheduled job exposing its id, run instance, details and timestamp.
 */
package Jalriza.SchedulerLib;

import system.DateTime;

public interface IScheduledJob {
 Integer get_Id();
 ScheduledJobInstance get_ScheduledJobInstance();
 JobDetails get_JobDetails();
 DateTime get_TimeStamp();

 void Run();
}
