/*
 * Picks the jobs that are due from the Siteview job store on each pass, runs them on the thread
 * pool and tracks their status reports. Schedule must run first. It connects through a remoting
 * endpoint on localhost and filters the job list by enablement, end date, next run time and daily
 * active window. It then advances and saves each due job's next run time, resolves its type and
 * creates it into a pending list. Run moves every pending job into a synchronized table keyed by
 * job id and queues it, and jobs report back through OnThreadStatusEvent, which updates their
 * history through the adapter Schedule set up. Connection failures are counted across all
 * instances, and the service is stopped once the configured retry limit is reached.
 */
package Jalriza.SchedulerLib;

import Jalriza.Logging.ILogger;
import Jalriza.Logging.LogFactory;
import Jalriza.Logging.LogLevel;
import Jalriza.Utils.ExceptionUtils;

import Siteview.Api.ISiteviewConnectionMgmt;
import Siteview.Api.SiteviewConnection;
import Siteview.Api.SiteviewConnectionSettings;

import java.util.List;
import java.util.Vector;

import system.Activator;
import system.Collections.ArrayList;
import system.Collections.Hashtable;
import system.Collections.IEnumerator;
import system.Configuration.ConfigurationManager;
import system.DateTime;
import system.Environment;
import system.Reflection.Assembly;
import system.Reflection.AssemblyName;
import system.Runtime.Remoting.RemotingException;
import system.Threading.ThreadPool;
import system.Threading.WaitCallback;
import system.Type;

public class JobManager
{
	/**
	 * oTimeStamp is the instant that every due-time and active-window test in Schedule is measured
	 * against. asyncStopEventHandler is called to stop the service after connection retries run
	 * out.
	 */
	public JobManager(DateTime oTimeStamp,
		String remotingPort,  AsyncStopEventHandler asyncStopEventHandler)
	{
		m_oTimeStamp = oTimeStamp;
		
		m_settingsConnection = "tcp://localhost:" + remotingPort 
										+ "/SiteviewConnectionMgmt";
		m_asyncStopEventHandler = asyncStopEventHandler;
		m_scheduledThreads = new ArrayList(1);
		// Synchronized because job threads reach this table through OnThreadStatusEvent while Run
		// adds to it.
		m_htActiveThreads = Hashtable.Synchronized(new Hashtable());
	}
	
	/**
	 * Creates the job object and parks it in the pending list for Run. The argument array must
	 * match a constructor of jobType taking (String, JobDetails, DateTime,
	 * ThreadStatusEventHandler, PreJobEventHandler, PostJobEventHandler), as ScheduledJobBase's
	 * first constructor does. Pre- and post-job handlers are passed as null, and the job's
	 * timestamp is the moment of creation, not m_oTimeStamp. A failure here reaches Schedule's
	 * catch and ends the rest of that pass.
	 */
	private void AddJob(Type jobType, JobDetails jobDetails) 
	{
		// Routes every status report from the job back into this manager's OnThreadStatusEvent.
		ThreadStatusEventHandler h 
			= new ThreadStatusEventHandler()
		{
			@Override
			public void handler(Integer threadId, int status, String msg) {
				OnThreadStatusEvent(threadId, status, msg);
			}
		};
		
		Object[] args = {m_settingsConnection, jobDetails, DateTime.get_Now(), h, null, null};
		IScheduledJob jobToSchedule = (IScheduledJob)Activator.CreateInstance(jobType, args);

		m_scheduledThreads.Add(jobToSchedule);
	}
		
	/**
	 * Returns a tested adapter, or null if the remote management object is missing or any step
	 * throws. On the first success for a given connection name it also marks that store's started
	 * jobs as aborted. Each failure raises the shared attempt counter; when it reaches
	 * m_connectionRetries the stop handler is called, and if that throws the process exits with
	 * -1.
	 */
	private JobDataAdapter InitializeSiteviewConnection()
	{
		JobDataAdapter scheduledJobAdapter = null;
		SiteviewConnectionSettings siteviewConnectionSettings = null;
		try
		{
			// Remoting proxy to the management object at m_settingsConnection, which supplies the
			// connection name and credentials.
			ISiteviewConnectionMgmt siteviewConnectionMgmt 
								= (ISiteviewConnectionMgmt)Activator.GetObject(
									Type.GetType(ISiteviewConnectionMgmt.class.getName()), 
									m_settingsConnection);
			
			if(siteviewConnectionMgmt == null)
			{
				return scheduledJobAdapter;
			}
			
			siteviewConnectionSettings 
										= siteviewConnectionMgmt.GetSiteviewConnectionSettings();
			
			SiteviewConnection connection = SiteviewConnection.GetInstance(
														siteviewConnectionSettings.get_ConnectionName(), 
														siteviewConnectionSettings.get_UserName(),
														siteviewConnectionSettings.get_Password());

			scheduledJobAdapter = new JobDataAdapter(connection);
				
			
			// Tested before the name is recorded, so a failed test leaves the name unrecorded and
			// the abort reset is tried again on a later success.
			scheduledJobAdapter.TestConnection();
			
			if(!m_dbConnectionList.contains(siteviewConnectionSettings.get_ConnectionName()))
			{
				m_dbConnectionList.add(siteviewConnectionSettings.get_ConnectionName());
				scheduledJobAdapter.SetSatusOfStartedJobsToAborted();
			}
		}
		catch(system.Exception ex)
		{
			scheduledJobAdapter = null;
			
			// The retry limit is read from the SiteviewConnectionRetries app setting only on the
			// first failure; a missing or non-numeric value leaves the default of 20.
			if(!m_isInitialized)
			{
				try
				{
					Object obj = ConfigurationManager.get_AppSettings().get_Item("SiteviewConnectionRetries");
					m_connectionRetries = Integer.valueOf((String)obj);
				}
				catch(Exception e)
				{}
				
				m_isInitialized = true;
			}
			
			system.Threading.Thread.set_CurrentPrincipal(null);
			synchronized (this) 
			{
				m_connectionAttemptCount++;
			}
			
			// Settings are still null if the failure came before they were fetched.
			String connectionName = (siteviewConnectionSettings != null) ?
				siteviewConnectionSettings.get_ConnectionName() : "'undefined'";
				
			// E.g. with the default limit of 20, the third failure logs 17 retries left.
			m_log.LogMsg(LogLevel.WARN, 
				String.format("Unable to connect to %s, %s retries left: %s", 
							connectionName, 
							(m_connectionRetries.intValue() - m_connectionAttemptCount),
							ExceptionUtils.GetErrorMsgs(ex)));

			// Stop the service once all retries are used up
			if(m_connectionAttemptCount >= m_connectionRetries.intValue())
			{
				// With limit 20 this fires on the 20th failure and on every failure after it.
				m_log.LogMsg(LogLevel.FATAL, 
							String.format("Unable to connect to %s after %s attempts. " 
							+ "Stopping the service.", connectionName, m_connectionAttemptCount), ex);
				
				try
				{
					m_asyncStopEventHandler.handle();
				}
				catch(system.Exception e)
				{
					m_log.LogMsg(e);
					Environment.Exit(-1);
				}
			}
		}
		
		return scheduledJobAdapter;
	}
	
	/**
	 * Resolves a JobClass of the form "type name, assembly name, ..." by loading the named
	 * assembly with the executing assembly's version and other identity fields, then looking the
	 * type up in it. E.g. "Jobs.Purge, PurgeJobs" loads PurgeJobs and asks it for Jobs.Purge;
	 * parts after the second are ignored. Every failure is logged at ERROR and yields null.
	 */
	private Type LoadAssembly(JobDetails jobDetails)
	{
		Type loadedType = null;
		
		try
		{
			String[] assemblyAndType = jobDetails.JobClass.split(",");
		
			// A bare type name gives no assembly to load.
			if(assemblyAndType.length < 2)
			{
				m_log.LogMsg(LogLevel.ERROR, String.format(
						"JobClass %s is not a fully qualified type definition.", 
						jobDetails.JobClass));
				return loadedType;
			}
			
			Assembly assembly = null;
			String asmWithVesion = assemblyAndType[1].trim();
			
			try
			{
				// Renaming a clone of the executing assembly's name keeps its version, culture and
				// key, so FullName gives Assembly.Load a complete display name.
				AssemblyName name =
						  (AssemblyName)(Assembly.GetExecutingAssembly().GetName().Clone());
				name.set_Name(asmWithVesion);
				asmWithVesion = name.get_FullName();
				
				assembly = Assembly.Load(asmWithVesion);
			}
			catch(system.Exception ex)
			{
				m_log.LogMsg(LogLevel.ERROR, 
							 String.format("JobManager failed to load assembly %s: %s.", 
					         assemblyAndType[0], ex.getMessage()));
				
				return loadedType;
			}
			
			try
			{
				if(assembly != null)
				{
					// Returns null when the assembly has no such type, which Schedule treats as
					// unresolvable.
					loadedType = assembly.GetType(assemblyAndType[0].trim());
				}
			}
			catch(system.Exception eex)
			{
				m_log.LogMsg(LogLevel.ERROR, 
						String.format(
								"JobManager was unable to get type %s in assembly %s: %s.", 
								assemblyAndType[0], asmWithVesion, eex.getMessage()));
			}
		}
		catch(system.Exception aex)
		{
			m_log.LogMsg(LogLevel.ERROR, "JobManager.LoadAssembly failed.", aex);
		}
		return loadedType;
	}

	/**
	 * Applies a job's status report to its history record. Statuses 1, 2 and any unlisted code,
	 * recorded as 3, end tracking of the job, while 0 keeps it tracked.
	 */
	public void OnThreadStatusEvent(Integer thId, int status, String msg)
    {
       m_log.LogMsg(LogLevel.DEBUG, String.format("ThreadEvent -> %s", msg));

		try
		{
			// Finds the reporting job by the id Run registered it under.
			IScheduledJob scheduledThread = (IScheduledJob)m_htActiveThreads.get_Item(thId);
			ScheduledJobInstance scheduledJobInstance = scheduledThread.get_ScheduledJobInstance();
			
			switch(status)
			{
				// An interim report: message and status are stored and the job stays tracked.
				case 0:
					scheduledJobInstance.set_Message(msg);
					scheduledJobInstance.set_RunStatus(status);
					break;
					
				case 1:
					scheduledJobInstance.set_Message(msg);
					scheduledJobInstance.set_RunStatus(status);
					m_htActiveThreads.Remove(thId);
					break;
					
				case 2:
					scheduledJobInstance.set_Message(msg);
					scheduledJobInstance.set_RunStatus(status);
					m_htActiveThreads.Remove(thId);
					break;

				// Status 5 is what a job gets when another instance of it was active at
				// construction, and its constructor created no history row. So instead of a
				// history update, the job is re-enabled with its next run time set back to its own
				// timestamp and saved, which makes it due again on the next pass.
				case 5:
					m_htActiveThreads.Remove(thId);
					JobDetails jobDets = scheduledThread.get_JobDetails();
					jobDets.ScheduledJobPlan.set_NextRunTime(scheduledThread.get_TimeStamp());
					jobDets.JobIsEnabled = true;
					m_jobDataAdapter.UpdateNextRunTime(jobDets, true);
					return;
				
				// Any other code, including the initial 6, is stored as 3.
				default:
					scheduledJobInstance.set_RunStatus(3);
					m_htActiveThreads.Remove(thId);
					scheduledJobInstance.set_Message(msg);
					break;
			}

			// Saves the status and message for statuses 0, 1, 2 and the default case.
			m_jobDataAdapter.UpdateJobHistoryInstance(scheduledJobInstance);
		}
		catch(system.Exception ex)
		{
			// On failure the job is still dropped so it does not stay tracked.
			m_htActiveThreads.Remove(thId);
			m_log.LogMsg(LogLevel.ERROR, "OnThreadStatusEvent: ", ex);
		}
    }	
	
	/**
	 * Starts every job Schedule added, then empties the pending list, so calling Run again without
	 * Schedule queues nothing. Each job enters m_htActiveThreads before it is queued so its first
	 * status report can find it. A job whose id is already in the table or whose queue request
	 * fails is logged and skipped, and the rest still start.
	 */
	public void Run()
	{
		IEnumerator threads = m_scheduledThreads.GetEnumerator();
		while(threads.MoveNext())
		{
			IScheduledJob scheduledThread = 
				(IScheduledJob)threads.get_Current();
			
			try
			{
				m_htActiveThreads.Add(scheduledThread.get_Id(),scheduledThread);

				// ThreadProc is found by reflection by name, so renaming it breaks queuing; the
				// job itself is passed as the state object.
				boolean threadWasStarted = ThreadPool.QueueUserWorkItem(
						new WaitCallback(
							Type.GetType(JobManager.class.getName()).GetMethod("ThreadProc")),
									  scheduledThread);
								  
				if(!threadWasStarted)
				{
					throw new system.Exception("Unable to queue ThreadPool request");
				}
				
				// stagger thread starts by a small amount of time
				system.Threading.Thread.Sleep(100);
			}
			catch(system.Exception ex)
			{
				m_log.LogMsg(LogLevel.WARN, "Exception in JobManager.Run method", ex);
			}
		}

		m_scheduledThreads.Clear();
	}

	/**
	 * Fills the pending list for Run with the jobs due at m_oTimeStamp. Returns false if there is
	 * no connection or no job list, and true otherwise, even when every job is filtered out or a
	 * later exception is logged. It replaces m_jobDataAdapter, which OnThreadStatusEvent also
	 * uses.
	 */
	public Boolean Schedule()
	{
		Boolean bSuccess = false;
		
		try
		{   
			m_jobDataAdapter = InitializeSiteviewConnection();
			if(m_jobDataAdapter == null)
			{
				return bSuccess;
			}

			m_jobList = m_jobDataAdapter.GetJobs(true);
			if((m_jobList == null) || (m_jobList.get_Count() == 0))
			{
				return bSuccess;
			}

			bSuccess = true;
			Boolean cacheCleared = false;  // cache is cleared at most once per pass
			IEnumerator jobs = m_jobList.GetEnumerator();
			while (jobs.MoveNext())
			{
				JobDetails oJobDetails = (JobDetails)jobs.get_Current();

				// The end date is compared against today's date, so a job is still
				// active on its end date.
				if ((!oJobDetails.JobIsEnabled)
						|| (oJobDetails.ScheduledJobPlan.get_ActiveEndDate().CompareTo(
							DateTime.get_Today()) < 0)
						|| (oJobDetails.ScheduledJobPlan.get_NextRunTime().CompareTo(
							m_oTimeStamp) > 0))
				{
					continue;
				}

				// Today's date combined with only the hour, minute and second of the plan's start
				// time.
				DateTime oActiveStartTime = new DateTime();
				oActiveStartTime.__Ctor__(DateTime.get_Now().get_Year(),
										  DateTime.get_Now().get_Month(),
										  DateTime.get_Now().get_Day(),
										  oJobDetails.ScheduledJobPlan.get_ActiveStartTime().get_Hour(),
										  oJobDetails.ScheduledJobPlan.get_ActiveStartTime().get_Minute(),
										  oJobDetails.ScheduledJobPlan.get_ActiveStartTime().get_Second());

				DateTime oActiveEndTime = new DateTime();
				oActiveEndTime.__Ctor__(DateTime.get_Now().get_Year(),
										  DateTime.get_Now().get_Month(),
										  DateTime.get_Now().get_Day(),
										  oJobDetails.ScheduledJobPlan.get_ActiveEndTime().get_Hour(),
										  oJobDetails.ScheduledJobPlan.get_ActiveEndTime().get_Minute(),
										  oJobDetails.ScheduledJobPlan.get_ActiveEndTime().get_Second());

				// The window is inclusive at both ends: with start 08:00 and end 18:00, a 07:59
				// timestamp skips the job while exactly 18:00:00 still runs it.
				if(!(m_oTimeStamp.CompareTo(oActiveStartTime) >= 0) 
						|| !(m_oTimeStamp.CompareTo(oActiveEndTime) <= 0))
				{
					continue;
				}

				if(oJobDetails.ScheduledJobPlan.get_IsRecurring())
				{
					// Counted from the current clock, not from the previous next run time; e.g.
					// FreqType 2 with interval 3 at 09:15 gives 12:15.
					DateTime oNewNextRunTime = DateTime.get_Now();
					if(oJobDetails.ScheduledJobPlan.get_FreqType().intValue() == 1)
					{
						oJobDetails.ScheduledJobPlan.set_NextRunTime(
									oNewNextRunTime.AddMinutes(
														oJobDetails.ScheduledJobPlan.get_FreqInterval().intValue()));
					}
					else if(oJobDetails.ScheduledJobPlan.get_FreqType().intValue() == 2)
					{
						oJobDetails.ScheduledJobPlan.set_NextRunTime(
									oNewNextRunTime.AddHours(
														oJobDetails.ScheduledJobPlan.get_FreqInterval().intValue()));
					}
					else if(oJobDetails.ScheduledJobPlan.get_FreqType().intValue() == 3)
					{
						oJobDetails.ScheduledJobPlan.set_NextRunTime(
									oNewNextRunTime.AddDays(
														oJobDetails.ScheduledJobPlan.get_FreqInterval().intValue()));
					}
					else
					{
						m_log.LogMsg(LogLevel.WARN, 
							String.format("JobManager.Schedule: unknown frequency type %s in job %s", 
								oJobDetails.ScheduledJobPlan.get_FreqType(),  oJobDetails.JobName));
						// Only this job is skipped; the remaining jobs in the list are still examined.
						continue;
					}
				}
				else
				{
					// Clear a one-time job's next run time before it is queued
					oJobDetails.ScheduledJobPlan.set_NextRunTime(DateTime.MaxValue);
				}
				
				// Saved before the type is resolved, so a job whose class cannot be found still
				// has its next run time advanced and waits until then.
				m_jobDataAdapter.UpdateNextRunTime(oJobDetails, false);

				// Schedule job to run
				Type oJobType = Type.GetType(oJobDetails.JobClass);

				// JobClass may be a full type definition string in the form of 
				// <type name>, <assembly name>, ...
				if(oJobType == null)
				{
					oJobType = LoadAssembly(oJobDetails);
					if(oJobType == null)
					{
						m_log.LogMsg(LogLevel.WARN, "Unable to find type --> " + oJobDetails.JobClass);
						continue;
					}
				}
				
				// clear the cache once, before the first job is added
				if(!cacheCleared)
				{
					// Runs only if at least one job reaches AddJob in this pass.
					m_jobDataAdapter.ClearCache();
					cacheCleared = true;
				}
				
				AddJob(oJobType, oJobDetails);
			}
		}
		catch(RemotingException rex)
		{
			m_log.LogMsg(LogLevel.WARN, "Remoting Exception", rex);
		}
		catch(system.Exception ex)
		{
			m_log.LogMsg(LogLevel.WARN, "Scheduling exception", ex);
		}

		return bSuccess;
	}
	
	// Entry point for pooled work items; looked up by name in Run
	public static void ThreadProc(Object stateInfo)
    {
       ((IScheduledJob)stateInfo).Run();
    }
	
	/**
	 * Connection names whose started jobs were already marked aborted; static, so this happens
	 * once per name in the process rather than once per JobManager.
	 */
	private static List<String> m_dbConnectionList = new Vector<String>();
	private static ILogger m_log = LogFactory.GetLog(Type
			.GetType(JobManager.class.getName()));
	private AsyncStopEventHandler m_asyncStopEventHandler;
	private String m_settingsConnection;
	/**
	 * Failed connection attempts across every JobManager, compared against m_connectionRetries.
	 */
	private static int m_connectionAttemptCount = 0;
	/**
	 * Default limit, replaced from configuration on the first failure.
	 */
	private static Integer m_connectionRetries = 20; 
	/**
	 * Running jobs keyed by job id, added by Run and removed by OnThreadStatusEvent on every
	 * status except 0.
	 */
	private Hashtable m_htActiveThreads;
	/**
	 * Set by each Schedule call and used by OnThreadStatusEvent for the jobs that pass queued.
	 */
	private JobDataAdapter m_jobDataAdapter;
	private ArrayList m_jobList;
	private DateTime m_oTimeStamp;
	/**
	 * Jobs created by Schedule and not yet queued by Run.
	 */
	private ArrayList m_scheduledThreads;
	/**
	 * Whether the retry setting has been read.
	 */
	private static Boolean m_isInitialized = false;
}
