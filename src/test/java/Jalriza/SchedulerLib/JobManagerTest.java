/*
 * Drives JobManager the way the scheduler service does, calling Schedule then Run against the
 * records of a connection name that each test publishes on its own port through
 * SchedulerExample.Publish. Jobs are seeded as ScheduledJob records whose JobClass is ScriptJob,
 * whose name scripts the status it reports, and the tests then read back ScheduledJob and
 * ScheduledJobHistory rows. A run can end after Run returns, so results are polled with Await
 * before being asserted. The static latch s_release is shared by every test that runs a job named
 * wait.
 */
package Jalriza.SchedulerLib;

import static Jalriza.SchedulerLib.SchedulerExample.*;
import static org.junit.jupiter.api.Assertions.*;

import Siteview.Api.BusinessObject;
import Siteview.SiteviewValue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import system.DateTime;
import system.Data.DataRow;

/**
 * Scheduling passes through JobManager as the scheduler service runs them, each test on its own
 * connection name and port.
 */
public class JobManagerTest
{
	/**
	 * Replaced by a fresh latch in each test that seeds a job named wait, before the job starts;
	 * volatile so a job's thread reads the latch the test just set. Counting it down lets a
	 * waiting ScriptJob go on to status 2.
	 */
	private static volatile CountDownLatch s_release = new CountDownLatch(1);

	/**
	 * Reports 0, then the status its JobName gives: "wait" blocks until released and ends with 2,
	 * "fail" signals failure.
	 */
	public static class ScriptJob extends ScheduledJobBase
	{
		public ScriptJob(String siteviewSettingsServer, JobDetails jobDetails, DateTime actualTimeStamp,
				ThreadStatusEventHandler statusEventHandler, PreJobEventHandler preJobEventHandler,
				PostJobEventHandler postJobEventHandler)
		{
			super(siteviewSettingsServer, jobDetails, actualTimeStamp, statusEventHandler,
					preJobEventHandler, postJobEventHandler);
		}

		@Override
		public void Run()
		{
			String name = get_JobDetails().JobName;
			try
			{
				LogMessage(Jalriza.Logging.LogLevel.DEBUG, "Starting " + name);
				// A run status of 5 already set on the job skips the scripted work, so only Ended
				// is reported.
				if(get_RunStatus() != 5)
				{
					set_RunStatus(0);
					SendEventStatus("Running");
					if(name.equals("fail"))
					{
						// Caught below and passed to SignalFailedStatus; the tests expect this to
						// be recorded as status 1 with message Failed-->boom.
						throw new system.Exception("boom");
					}
					// Only wait blocks, for up to 10 seconds; a zero timeout returns at once, so
					// other names never wait. A timed-out wait still goes on to status 2.
					s_release.await(name.equals("wait") ? 10 : 0, TimeUnit.SECONDS);
					// Example: a job named 4 sets status 4; names like wait or once, or a
					// two-digit name, set 2.
					set_RunStatus(name.matches("\\d") ? Integer.parseInt(name) : 2);
				}
				// Not reached when the wait is interrupted; that path sends no further status.
				SendEventStatus("Ended");
			}
			catch(system.Exception ex)
			{
				SignalFailedStatus("Failed", ex);
			}
			catch(InterruptedException ex)
			{
			}
			finally
			{
				Dispose();
			}
		}
	}

	/**
	 * A one-time job active all day, the shape most tests need; returns its RecId.
	 */
	private static String Seed(String conn, String jobName, String jobClass)
	{
		return SeedJob(conn, jobName, jobClass, false, 0, 0, DateTime.MinValue, DateTime.MaxValue);
	}

	/**
	 * Loads the record by RecId, sets one field and fails the test unless the save succeeds.
	 */
	private static void SetField(String conn, String busObName, String recId, String field, Object value)
	{
		BusinessObject obj = Api(conn).get_BusObService().GetBusinessObject(busObName, "RecId", recId);
		obj.GetField(field).SetValue(new SiteviewValue(value));
		assertTrue(obj.SaveObject(Api(conn), false, true).get_Success());
	}

	/**
	 * Adds a ScheduledJobHistory record under the job through the relationship, so its ParentRecId
	 * is the job's RecId. No Message is set, so History lists it as the job name, the status and a
	 * trailing space.
	 */
	private static void AddHistory(String conn, String jobRecId, String runStatus)
	{
		BusinessObject history = Api(conn).get_BusObService().GetBusinessObject("ScheduledJob", "RecId", jobRecId)
				.GetRelationship("ScheduledJobAssociatedScheduledJobHistory").CreateNewObject("ScheduledJobHistory", true);
		history.GetField("run_status").SetValue(new SiteviewValue(runStatus));
		history.SaveObject(Api(conn), false, false);
	}

	/**
	 * Keyed by JobName; toMap throws IllegalStateException on a duplicate name, so job names
	 * within one connection must differ.
	 */
	private static Map<String, DataRow> Jobs(String conn)
	{
		return Rows(conn, "ScheduledJob").stream().collect(
				Collectors.toMap(r -> r.get_Item("ScheduledJob.JobName").toString(), r -> r));
	}

	/**
	 * Each history record as "job status message", sorted.
	 */
	private static List<String> History(String conn)
	{
		// Maps each job RecId to its name so history rows, linked by ParentRecId, can be shown by
		// job; a row whose parent is gone shows null.
		Map<Object, Object> names = new HashMap<Object, Object>();
		Jobs(conn).forEach((name, row) -> names.put(row.get_Item("ScheduledJob.RecId"), name));
		// Sorting makes the list independent of the order in which job runs finished.
		return Rows(conn, "ScheduledJobHistory").stream()
				.map(r -> names.get(r.get_Item("ScheduledJobHistory.ParentRecId")) + " "
						+ r.get_Item("ScheduledJobHistory.run_status") + " " + r.get_Item("ScheduledJobHistory.Message"))
				.sorted().collect(Collectors.toList());
	}

	private static void AwaitHistory(String conn, List<String> expected) throws InterruptedException
	{
		// Await gives up silently after about 10 seconds; the assert then fails with both lists
		// shown.
		Await(() -> History(conn).equals(expected));
		assertEquals(expected, History(conn));
	}

	private static boolean Pass(String port)
	{
		// A fresh manager per pass; its stop handler fails the test if the manager ever asks to
		// stop.
		return Pass(new JobManager(DateTime.get_Now(), port, () -> fail("stop handler called")));
	}

	private static boolean Pass(JobManager manager)
	{
		// Schedule comes first, and its result is what the helper returns.
		boolean scheduled = manager.Schedule();
		manager.Run();
		return scheduled;
	}

	private static DateTime Field(DataRow row, String field)
	{
		return (DateTime)row.get_Item("ScheduledJob." + field);
	}

	@Test
	public void ScheduleAppliesSkipRulesAndFrequencyTypes() throws InterruptedException
	{
		String conn = "Schedule", job = ScriptJob.class.getName();
		Publish("9101", conn);
		// Recurring jobs with frequency types 1, 2 and 3; the asserts below show these step
		// NextRunTime by minutes, hours and days times FreqInterval.
		SeedJob(conn, "minutes", job, true, 1, 5, DateTime.MinValue, DateTime.MaxValue);
		SeedJob(conn, "hours", job, true, 2, 3, DateTime.MinValue, DateTime.MaxValue);
		SeedJob(conn, "days", job, true, 3, 2, DateTime.MinValue, DateTime.MaxValue);
		Seed(conn, "once", job);
		// Each of these four jobs breaks one rule and must not run: disabled, due an hour from
		// now, end date yesterday, and an active window from MaxValue to MinValue.
		SetField(conn, "ScheduledJob", Seed(conn, "disabled", job), "IsEnabled", 0);
		SetField(conn, "ScheduledJob", Seed(conn, "notDue", job), "NextRunTime", DateTime.get_Now().AddHours(1));
		SetField(conn, "ScheduledJob", Seed(conn, "ended", job), "ActiveEndDate", DateTime.get_Today().AddDays(-1));
		SeedJob(conn, "outsideWindow", job, false, 0, 0, DateTime.MaxValue, DateTime.MinValue);
		// Null active times do not stop a job; noTimes is expected to run.
		SeedJob(conn, "noTimes", job, false, 0, 0, null, null);

		// before and after bracket the pass, so each new NextRunTime must fall in the same span
		// shifted by the interval.
		DateTime before = DateTime.get_Now();
		assertTrue(Pass("9101"));
		DateTime after = DateTime.get_Now();
		List<String> ran = List.of("days 2 Ended: 状态 2", "hours 2 Ended: 状态 2", "minutes 2 Ended: 状态 2",
				"noTimes 2 Ended: 状态 2", "once 2 Ended: 状态 2");
		AwaitHistory(conn, ran);

		Map<String, DataRow> jobs = Jobs(conn);
		// Example: minutes has FreqInterval 5, so its NextRunTime lies between before plus 5
		// minutes and after plus 5 minutes; hours and days follow with 3 hours and 2 days.
		assertTrue(Field(jobs.get("minutes"), "NextRunTime").CompareTo(before.AddMinutes(5)) >= 0);
		assertTrue(Field(jobs.get("minutes"), "NextRunTime").CompareTo(after.AddMinutes(5)) <= 0);
		assertTrue(Field(jobs.get("hours"), "NextRunTime").CompareTo(before.AddHours(3)) >= 0);
		assertTrue(Field(jobs.get("hours"), "NextRunTime").CompareTo(after.AddHours(3)) <= 0);
		assertTrue(Field(jobs.get("days"), "NextRunTime").CompareTo(before.AddDays(2)) >= 0);
		assertTrue(Field(jobs.get("days"), "NextRunTime").CompareTo(after.AddDays(2)) <= 0);
		// minutes keeps the Boolean true it was seeded with, while once below is expected to hold
		// the integer 0 written by the pass.
		assertEquals(true, jobs.get("minutes").get_Item("ScheduledJob.IsEnabled"));
		// A one-time job is expected to get NextRunTime MaxValue and be disabled after its run.
		assertEquals(0, Field(jobs.get("once"), "NextRunTime").CompareTo(DateTime.MaxValue));
		assertEquals(0, jobs.get("once").get_Item("ScheduledJob.IsEnabled"));
		// notDue keeps its time an hour ahead, still after the pass.
		assertTrue(Field(jobs.get("notDue"), "NextRunTime").CompareTo(after) > 0);

		// The next pass skips a job of unknown frequency type and goes on to later jobs.
		SeedJob(conn, "unknown", job, true, 9, 1, DateTime.MinValue, DateTime.MaxValue);
		Seed(conn, "afterUnknown", job);
		// Jobs from the first pass add no history here: once is disabled and the recurring ones
		// are not due again yet.
		assertTrue(Pass("9101"));
		AwaitHistory(conn, List.of("afterUnknown 2 Ended: 状态 2", "days 2 Ended: 状态 2", "hours 2 Ended: 状态 2",
				"minutes 2 Ended: 状态 2", "noTimes 2 Ended: 状态 2", "once 2 Ended: 状态 2"));
	}

	@Test
	public void RunRecordsEachReportedStatus() throws InterruptedException
	{
		String conn = "Run", job = ScriptJob.class.getName();
		Publish("9102", conn);
		s_release = new CountDownLatch(1);
		// Each name scripts one outcome: status 2, status 4, a thrown failure and a blocked wait.
		for(String name : new String[] {"2", "4", "fail", "wait"})
		{
			Seed(conn, name, job);
		}
		// Kept in a variable so the second pass below goes through the same manager.
		JobManager manager = new JobManager(DateTime.get_Now(), "9102", () -> fail("stop handler called"));
		Pass(manager);
		// A job setting 4 is expected to be stored as run_status 3 while its message keeps 4; fail
		// is stored as 1; wait is caught mid-run at 0.
		AwaitHistory(conn, List.of("2 2 Ended: 状态 2", "4 3 Ended: 状态 4", "fail 1 Failed-->boom: 状态 1",
				"wait 0 Running: 状态 0"));
		// A second pass of the same manager, while "wait" still runs, keeps its report tracked.
		Pass(manager);
		// Released only after the second pass, so wait is still running during it; its existing
		// record is expected to move to 2 rather than a new record appearing.
		s_release.countDown();
		AwaitHistory(conn, List.of("2 2 Ended: 状态 2", "4 3 Ended: 状态 4", "fail 1 Failed-->boom: 状态 1",
				"wait 2 Ended: 状态 2"));
	}

	@Test
	public void SuspendedJobIsReenabledAtItsTimeStamp() throws InterruptedException
	{
		String conn = "Suspend";
		Publish("9103", conn);
		// With no jobs stored, Schedule is expected to return false.
		assertFalse(Pass("9103"));
		String recId = Seed(conn, "2", ScriptJob.class.getName());
		// The history record at 6 is added after seeding, before the pass that is to act on it.
		AddHistory(conn, recId, "6");

		DateTime before = DateTime.get_Now();
		Pass("9103");
		// Compares against the Integer 1, so the wait ends only once the pass has written the
		// field; the seeded Boolean true never equals 1.
		Await(() -> Jobs(conn).get("2").get_Item("ScheduledJob.IsEnabled").equals(1));
		DataRow stored = Jobs(conn).get("2");
		assertEquals(1, stored.get_Item("ScheduledJob.IsEnabled"));
		// The new NextRunTime must lie between the start of the pass and now.
		assertTrue(Field(stored, "NextRunTime").CompareTo(before) >= 0);
		assertTrue(Field(stored, "NextRunTime").CompareTo(DateTime.get_Now()) <= 0);
		// Only the added record exists, unchanged, so the job was re-enabled without running; a
		// run of job 2 would have added a 2 Ended entry.
		assertEquals(List.of("2 6 "), History(conn));
	}

	@Test
	public void JobClassIsLoadedFromItsJarAndUnknownTypeIsSkipped() throws Exception
	{
		String conn = "Jar";
		Publish("9104", conn);
		// Written into the working directory under the name that the second job's JobClass refers
		// to after its comma.
		File jar = new File(System.getProperty("user.dir"), "SchedulerTestJobs.jar");
		// Class-file path inside the jar; for this nested class that is
		// Jalriza/SchedulerLib/JobManagerTest$ScriptJob.class.
		String entry = ScriptJob.class.getName().replace('.', '/') + ".class";
		try(JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry(entry));
			// Copies the compiled class bytes as found on the test classpath.
			out.write(ScriptJob.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
		}
		try
		{
			// Three JobClass forms: an unknown name, the class in SchedulerTestJobs, and the class
			// in a jar name with no file; only the second is expected to run.
			Seed(conn, "unknown", "No.Such.Job");
			Seed(conn, "2", ScriptJob.class.getName() + ", SchedulerTestJobs");
			Seed(conn, "4", ScriptJob.class.getName() + ", MissingJobs");
			Pass("9104");
			// Job 4 would have left a record at 3, and unknown one at 2, so this single entry
			// shows both were skipped.
			AwaitHistory(conn, List.of("2 2 Ended: 状态 2"));
		}
		finally
		{
			// Deleted even when the test fails, so a later run writes a fresh jar.
			jar.delete();
		}
	}

	@Test
	public void ConnectionFailuresCallTheStopHandlerAfterTheRetries()
	{
		// With 3 retries the test expects two failed Schedule calls to leave the stop handler
		// alone and the third to call it once; the property stays set for later tests in this JVM.
		System.setProperty("SiteviewConnectionRetries", "3");
		AtomicInteger stops = new AtomicInteger();
		// Nothing is published on port 9105, so every Schedule call fails to reach the connection
		// settings.
		JobManager manager = new JobManager(DateTime.get_Now(), "9105", stops::incrementAndGet);
		assertFalse(manager.Schedule());
		assertFalse(manager.Schedule());
		assertEquals(0, stops.get());
		assertFalse(manager.Schedule());
		assertEquals(1, stops.get());
	}

	@Test
	public void FirstConnectionAbortsStartedHistory()
	{
		String conn = "Abort";
		Publish("9106", conn);
		String recId = Seed(conn, "job", ScriptJob.class.getName());
		// Disabled so the pass runs nothing and adds no history of its own.
		SetField(conn, "ScheduledJob", recId, "IsEnabled", false);
		// Records at 0, 4 and 6 are expected to become 1 on the first connection while 2 stays:
		// sorted, that is three job 1 entries, then job 2.
		for(String status : new String[] {"0", "2", "4", "6"})
		{
			AddHistory(conn, recId, status);
		}
		assertFalse(Pass("9106"));
		assertEquals(List.of("job 1 ", "job 1 ", "job 1 ", "job 2 "), History(conn));
	}

	@Test
	public void JobDataAdapterServesTheJobsOwnCalls() throws InterruptedException
	{
		String conn = "Adapter";
		Publish("9107", conn);
		// Fresh latch so wait stays at status 0 while the adapter is queried.
		s_release = new CountDownLatch(1);
		String recId = Seed(conn, "wait", ScriptJob.class.getName());
		Pass("9107");
		AwaitHistory(conn, List.of("wait 0 Running: 状态 0"));

		// A separate adapter opened by the same connection name, so it reads the records the pass
		// and the job wrote.
		JobDataAdapter adapter = new JobDataAdapter(Siteview.Api.SiteviewConnection.GetInstance(conn, "", ""));
		String historyId = Rows(conn, "ScheduledJobHistory").get(0).get_Item("ScheduledJobHistory.RecId").toString();
		// SeedJob sets JobType to the job name, so wait is found by type; it counts as active
		// while its history is at 0.
		assertEquals(1, adapter.GetActiveJobsByJobType("wait"));
		system.Collections.IEnumerator data = adapter.GetJobDataFromActiveJobsByType("wait").get_Rows().GetEnumerator();
		assertTrue(data.MoveNext());
		assertEquals("data of wait", ((DataRow)data.get_Current()).get_Item("ScheduledJob.JobData"));
		assertTrue(adapter.HasActiveJobClassJobs(ScriptJob.class.getName()));
		adapter.SetScheduledJobEnabledState(recId, true);
		assertEquals(true, Jobs(conn).get("wait").get_Item("ScheduledJob.IsEnabled"));
		// With its history at 2 the job no longer counts as active, by type or by class.
		adapter.SetScheduledJobHistoryRunStatus(historyId, "2");
		assertEquals(0, adapter.GetActiveJobsByJobType("wait"));
		assertFalse(adapter.HasActiveJobClassJobs(ScriptJob.class.getName()));
		adapter.DeleteScheduledJobHistory(historyId);
		assertEquals(List.of(), History(conn));
		// Lets the blocked job thread finish instead of holding for the full 10 seconds.
		s_release.countDown();
	}

	@Test
	public void SmallRulesOfJobCode()
	{
		ScheduledJobInstance instance = new ScheduledJobInstance(DateTime.get_Now());
		instance.set_SetRunStatusFromString("2");
		assertEquals(2, instance.get_RunStatus());
		// Text that is not a number sets 3; null also sets 3, replacing the 2 set just before.
		instance.set_SetRunStatusFromString("abc");
		assertEquals(3, instance.get_RunStatus());
		instance.set_SetRunStatusFromString("2");
		instance.set_SetRunStatusFromString(null);
		assertEquals(3, instance.get_RunStatus());

		JobDetails details = new JobDetails();
		// The test expects only the exact case OnDemandReport to count; a default JobDetails and
		// ondemandReport do not.
		assertFalse(details.get_IsOnDemandJob());
		details.JobName = "ondemandReport";
		assertFalse(details.get_IsOnDemandJob());
		details.JobName = "OnDemandReport";
		assertTrue(details.get_IsOnDemandJob());
	}
}
