/*
 * Plain holder for one scheduled job's record fields and its plan, filled by JobDataAdapter; a job
 * counts as on-demand when its name starts with "OnDemand".
 */
package Jalriza.SchedulerLib;

public class JobDetails {
    public String JobClass;
    public String JobData;
    public String JobDescription;
    public Boolean JobIsEnabled = false;
    public String JobName;
    public String JobQueryGroup;
    public String JobRecID;
    public String JobType;
    public ScheduledJobPlan ScheduledJobPlan;

    public Boolean get_IsOnDemandJob() {
        return JobName != null && JobName.startsWith("OnDemand");
    }
}
