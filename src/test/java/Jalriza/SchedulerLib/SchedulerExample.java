/*
 * Runs the scheduler library end to end the way its host service does. Publish exposes connection
 * settings on a TCP port, SeedJob writes ScheduledJob records, a JobManager on that port runs one
 * Schedule and Run pass, and Rows reads the records back. The test class imports these helpers
 * statically. PrintJob is the job class main seeds: it reports Running, prints its JobData and
 * reports Done, or only reports Suspended when its run status is already 5.
 */
package Jalriza.SchedulerLib;

import Siteview.Api.BusinessObject;
import Siteview.Api.ISiteviewApi;
import Siteview.Api.ISiteviewConnectionMgmt;
import Siteview.Api.SiteviewConnection;
import Siteview.Api.SiteviewConnectionSettings;
import Siteview.SiteviewQuery;
import Siteview.SiteviewValue;

import java.util.HashMap;
import java.util.Map;

import system.Collections.IEnumerator;
import system.Data.DataRow;
import system.DateTime;
import system.Runtime.Remoting.RemotingServices;

/**
 * Plays the scheduler service that calls the library: publishes the settings service, seeds jobs,
 * runs one scheduling pass and prints what the store holds afterwards.
 */
public class SchedulerExample
{
	/**
	 * A job that prints its JobData.
	 */
	public static class PrintJob extends ScheduledJobBase
	{
		public PrintJob(String siteviewSettingsServer, JobDetails jobDetails, DateTime actualTimeStamp,
				ThreadStatusEventHandler statusEventHandler, PreJobEventHandler preJobEventHandler,
				PostJobEventHandler postJobEventHandler)
		{
			super(siteviewSettingsServer, jobDetails, actualTimeStamp, statusEventHandler,
					preJobEventHandler, postJobEventHandler);
		}

		@Override
		public void Run()
		{
			try
			{
				// Returning here still runs the finally block, so Dispose follows every outcome.
				if(get_RunStatus() == 5)
				{
					SendEventStatus("Suspended");
					return;
				}
				// Reported before the work starts, so a job still working shows status 0.
				set_RunStatus(0);
				SendEventStatus("Running");
				DoWork(get_JobDetails().JobData);
				set_RunStatus(2);
				SendEventStatus("Done");
			}
			catch(system.Exception ex)
			{
				// Only system.Exception is caught; other throwables leave without a failure
				// report, though Dispose still runs.
				SignalFailedStatus("Failed", ex);
			}
			finally
			{
				Dispose();
			}
		}

		/**
		 * Overridable hook; any system.Exception it throws is reported as Failed.
		 */
		protected void DoWork(String jobData)
		{
			System.out.println("Job data: " + jobData);
		}
	}

	public static void Publish(String port, final String connectionName)
	{
		// The URL carries the port, and the returned settings name the connection, with user and
		// password both scheduler.
		RemotingServices.Marshal(new ISiteviewConnectionMgmt()
		{
			@Override
			public SiteviewConnectionSettings GetSiteviewConnectionSettings()
			{
				return new SiteviewConnectionSettings(connectionName, "scheduler", "scheduler");
			}
		}, "tcp://localhost:" + port + "/SiteviewConnectionMgmt");
	}

	public static ISiteviewApi Api(String connectionName)
	{
		// Uses the same credentials that Publish hands out.
		return SiteviewConnection.GetInstance(connectionName, "scheduler", "scheduler").GetAPIHandle();
	}

	/**
	 * Seeds an enabled job, due now, active all day and until MaxValue; returns its RecId.
	 */
	public static String SeedJob(String connectionName, String jobName, String jobClass, boolean isRecurring,
			int freqType, int freqInterval, DateTime activeStartTime, DateTime activeEndTime)
	{
		BusinessObject job = new BusinessObject("ScheduledJob");
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("JobName", jobName);
		fields.put("JobClass", jobClass);
		// JobType is set to the job name and JobData to "data of " plus the name; the tests rely
		// on both.
		fields.put("JobType", jobName);
		// Always enabled, due now and with ActiveEndDate MaxValue; callers change these with a
		// separate save when a test needs otherwise.
		fields.put("IsEnabled", true);
		fields.put("JobData", "data of " + jobName);
		fields.put("ActiveEndDate", DateTime.MaxValue);
		fields.put("ActiveStartTime", activeStartTime);
		fields.put("ActiveEndTime", activeEndTime);
		fields.put("IsRecurring", isRecurring);
		fields.put("FreqType", freqType);
		fields.put("FreqInterval", freqInterval);
		fields.put("NextRunTime", DateTime.get_Now());
		fields.forEach((name, value) -> job.GetField(name).SetValue(new SiteviewValue(value)));
		job.SaveObject(Api(connectionName), true, true);
		// Returns the RecId as text, the key for later lookups and for the ParentRecId of history
		// records.
		return job.GetField("RecId").GetString();
	}

	/**
	 * The stored records of busObName, each as its row of BusOb.Field columns.
	 */
	public static java.util.List<DataRow> Rows(String connectionName, String busObName)
	{
		SiteviewQuery query = new SiteviewQuery();
		// Query type 1 with no criteria set, so every record of busObName is expected back.
		query.AddBusObQuery(busObName, 1);
		java.util.List<DataRow> rows = new java.util.ArrayList<DataRow>();
		// Resolved through JobDataAdapter, the same path the library uses, on a connection opened
		// by name.
		IEnumerator e = new JobDataAdapter(SiteviewConnection.GetInstance(connectionName, "scheduler", "scheduler"))
				.ResolveQuery(query).get_Rows().GetEnumerator();
		// Copied into a list so callers can stream, sort and index the rows.
		while(e.MoveNext())
		{
			rows.add((DataRow)e.get_Current());
		}
		return rows;
	}

	/**
	 * Waits, at most 10 seconds, until the condition holds.
	 */
	public static void Await(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Example: the condition is checked up to 100 times with 100 ms sleeps, about 10 seconds.
		// A true condition returns at once, and a timeout returns quietly, so callers assert
		// afterwards.
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		// The port comes from the port system property, or 8085 when it is unset.
		String port = System.getProperty("port", "8085");
		Publish(port, "Example");
		// Recurring with FreqType 1 and interval 5, which the tests show moves NextRunTime 5
		// minutes ahead; OneTime runs once.
		SeedJob("Example", "Recurring", PrintJob.class.getName(), true, 1, 5, DateTime.MinValue, DateTime.MaxValue);
		SeedJob("Example", "OneTime", PrintJob.class.getName(), false, 0, 0, DateTime.MinValue, DateTime.MaxValue);

		// The stop handler only prints, so the example carries on if the manager asks to stop.
		JobManager manager = new JobManager(DateTime.get_Now(), port, () -> System.out.println("Stop requested"));
		manager.Schedule();
		manager.Run();
		// Waits until no history record is at 0 or 6
		Await(() -> Rows("Example", "ScheduledJobHistory").stream().noneMatch(
				r -> r.get_Item("ScheduledJobHistory.run_status").toString().matches("[06]")));

		// Maps RecId to JobName, filled while listing jobs, so each history row below can be named
		// by its ParentRecId.
		Map<Object, Object> jobNames = new HashMap<Object, Object>();
		for(DataRow job : Rows("Example", "ScheduledJob"))
		{
			jobNames.put(job.get_Item("ScheduledJob.RecId"), job.get_Item("ScheduledJob.JobName"));
			System.out.printf("ScheduledJob %s: NextRunTime %s, IsEnabled %s%n", job.get_Item("ScheduledJob.JobName"),
					job.get_Item("ScheduledJob.NextRunTime"), job.get_Item("ScheduledJob.IsEnabled"));
		}
		for(DataRow history : Rows("Example", "ScheduledJobHistory"))
		{
			System.out.printf("ScheduledJobHistory of %s: run_status %s, Message \"%s\", RunDateTime %s%n",
					jobNames.get(history.get_Item("ScheduledJobHistory.ParentRecId")),
					history.get_Item("ScheduledJobHistory.run_status"), history.get_Item("ScheduledJobHistory.Message"),
					history.get_Item("ScheduledJobHistory.RunDateTime"));
		}
	}
}
