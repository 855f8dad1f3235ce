/*
 * Supplies the shared lifecycle of a scheduled job. The constructors register handlers, build a
 * JobDataAdapter and a ScheduledJobInstance, and pick the starting status. If the store already
 * has an active instance of the same JobRecID, the job starts at status 5 with no history row;
 * otherwise it starts at 6 with "Initializing..." and a history row is created. Subclasses
 * implement Run and report through SendEventStatus or SignalFailedStatus, which pass id, status
 * and message to every registered status handler. The two constructors differ only in whether the
 * adapter is built from a settings server string or from a connection.
 */
package Jalriza.SchedulerLib;

import Jalriza.Logging.ILogger;
import Jalriza.Logging.LogFactory;
import Jalriza.Logging.LogLevel;

import Siteview.Api.ISiteviewApi;
import Siteview.Api.SiteviewConnection;

import java.util.ArrayList;

import system.AppDomain;
import system.DateTime;
import system.GC;
import system.IDisposable;
import system.Type;

public abstract class ScheduledJobBase implements IScheduledJob, IDisposable
{
   protected ScheduledJobBase(String siteviewSettingsServer, 
							JobDetails jobDetails, 
							DateTime actualTimeStamp,
							ThreadStatusEventHandler statusEventHandler,
							PreJobEventHandler preJobEventHandler,
							PostJobEventHandler postJobEventHandler)
   {
	   m_jobDetails = jobDetails;
	   m_timeStamp = actualTimeStamp;
	   // The status handler is added even when null, unlike the pre- and post-job handlers; the
	   // lists already exist because field initializers run before the constructor body.
	   m_oStatusEventTargets.add(statusEventHandler);
	   if (preJobEventHandler != null)
		   m_oPreJobEventTargets.add(preJobEventHandler);
	   if (postJobEventHandler != null)
		   m_oPostJobEventTargets.add(postJobEventHandler);

	   m_log = LogFactory.GetLog(Type.GetType(ScheduledJobBase.class.getName()));
	   m_jobDataAdapter = new JobDataAdapter(siteviewSettingsServer);

	   // The history record's run time is the timestamp passed in, which JobManager sets to the
	   // moment the job object is created.
	   m_scheduledJobInstance = new ScheduledJobInstance(actualTimeStamp);
	   
	   /* if there are currently active instances of this job,
	    * suspend this one
	    */
	   if (m_jobDataAdapter.HasActiveJobInstances(jobDetails.JobRecID))
	   {
			set_RunStatus(5);
			m_scheduledJobInstance.set_RunStatus(get_RunStatus());
	   }
	   else
	   {
		   set_RunStatus(6);
		   m_scheduledJobInstance.set_RunStatus(get_RunStatus());
		   m_scheduledJobInstance.set_Message("Initializing...");
		   m_jobDataAdapter.CreateScheduledJobHistory(get_JobDetails().JobRecID, m_scheduledJobInstance);
	   }

	   // Done at most once per process: the creating thread's principal becomes the application
	   // domain's default for new threads. .NET refuses a second set, which is logged as a warning
	   // and still sets the flag.
	   if (!m_isPrincipalSet)
	   {
		   try
		   {
			  AppDomain.get_CurrentDomain().SetThreadPrincipal(system.Threading.Thread.get_CurrentPrincipal());
		   }
		   catch (system.Exception ex)
		   {
			   m_log.LogMsg(LogLevel.WARN, "Scheduler application domain default principal has already been set.");
		   }
		   m_isPrincipalSet = true;
	   }
   }

	/**
	 * Same sequence as the string-based constructor, but the adapter wraps an existing connection.
	 */
	protected ScheduledJobBase(SiteviewConnection siteviewSettingsServer, 
			JobDetails jobDetails, 
			DateTime actualTimeStamp,
			ThreadStatusEventHandler statusEventHandler,
			PreJobEventHandler preJobEventHandler,
			PostJobEventHandler postJobEventHandler)
   {
	   m_jobDetails = jobDetails;
	   m_timeStamp = actualTimeStamp;
	   m_oStatusEventTargets.add(statusEventHandler);
	   if(preJobEventHandler != null)
		   m_oPreJobEventTargets.add(preJobEventHandler);
	   if(postJobEventHandler != null)
		   m_oPostJobEventTargets.add(postJobEventHandler);

	   m_log = LogFactory.GetLog(Type.GetType(ScheduledJobBase.class.getName()));
	   m_jobDataAdapter = new JobDataAdapter(siteviewSettingsServer);

	   m_scheduledJobInstance = new ScheduledJobInstance(actualTimeStamp);
	   
	   /* if there are currently active instances of this job,
	    * suspend this one
	    */
	   if(m_jobDataAdapter.HasActiveJobInstances(jobDetails.JobRecID))
	   {
			set_RunStatus(5);
			m_scheduledJobInstance.set_RunStatus(get_RunStatus());
	   }
	   else
	   {
		   set_RunStatus(6);
		   m_scheduledJobInstance.set_RunStatus(get_RunStatus());
		   m_scheduledJobInstance.set_Message("Initializing...");
		   m_jobDataAdapter.CreateScheduledJobHistory(get_JobDetails().JobRecID, m_scheduledJobInstance);
	   }

	   if(!m_isPrincipalSet)
	   {
		   try
		   {
			  AppDomain.get_CurrentDomain().SetThreadPrincipal(system.Threading.Thread.get_CurrentPrincipal());
		   }
		   catch(system.Exception ex)
		   {
			   m_log.LogMsg(LogLevel.WARN, "Scheduler application domain default principal has already been set.");
		   }
		   m_isPrincipalSet = true;
	   }
   }

	protected void AddPostJobEventHandler(PostJobEventHandler handler)
	{
		m_oPostJobEventTargets.add(handler);
	}

	protected void AddPreJobEventHandler(PreJobEventHandler handler)
	{
		m_oPreJobEventTargets.add(handler);
	}

	/**
	 * Releases references and disconnects the Siteview API at most once, then stops finalization.
	 */
	public void Dispose()
	{
		Dispose(true);
		GC.SuppressFinalize(this);
	}

	/**
	 * With isDisposing false it only marks the object disposed, and repeated calls do nothing.
	 * Handlers and job data are null afterwards, so a disposed job cannot report status.
	 */
	protected void Dispose(Boolean isDisposing)
	{
		if(!m_bIsDisposed)
		{
			if(isDisposing)
			{
				// Release references
				m_oPreJobEventTargets = null;
				m_oPostJobEventTargets = null;
				m_oStatusEventTargets = null;
				if(m_siteviewAPI != null)
				{
					m_siteviewAPI.Disconnect();
				}
				m_siteviewAPI= null;
				m_jobDataAdapter = null;
				m_scheduledJobInstance = null;
				m_jobDetails = null;
			}

			m_bIsDisposed = true;
		}
	}

	protected void LogMessage(LogLevel loglevel, String message)
	{
		m_log.LogMsg(loglevel, message);
	}

	protected void LogMessage(LogLevel loglevel, String message, system.Exception ex)
	{
		m_log.LogMsg(loglevel, message, ex);
	}

	@Override
	public abstract void Run();

	protected void SendEventStatus(String msg)
	{
		// E.g. "Copied 10 rows" at status 2 is sent as "Copied 10 rows: 状态 2".
		msg = String.format("%s: 状态 %s", msg, get_RunStatus());

		// Under JobManager the one handler is OnThreadStatusEvent, which stops tracking the job
		// for every status but 0.
		for(ThreadStatusEventHandler h : m_oStatusEventTargets)
		{
			h.handler(get_Id(), get_RunStatus(), msg);
		}
	}

	protected void SignalFailedStatus(String msg)
	{
		// JobManager records status 1 and stops tracking the job.
		set_RunStatus(1);
		SendEventStatus(msg);
	}

	protected void SignalFailedStatus(String msg, system.Exception ex)
	{
		set_RunStatus(1);
		SendEventStatus(msg + "-->" + ex.getMessage());
	}

	public ISiteviewApi get_SiteviewApi()
	{
		return m_jobDataAdapter.get_SiteviewApi();
	}

	@Override
	public Integer get_Id()
	{
		return m_id;
	}

	protected Boolean get_IsOnDemandJob()
	{
		return m_jobDetails.get_IsOnDemandJob();
	}

	protected JobDataAdapter get_JobDataAdapter()
	{
		return m_jobDataAdapter;
	}

	@Override
	public JobDetails get_JobDetails()
	{
		return m_jobDetails;
	}

	protected String get_JobInstanceId()
	{
		return m_scheduledJobInstance.get_RecID();
	}

	/**
	 * The status lives only on the history instance, so this is the same value JobManager records.
	 */
	protected int get_RunStatus()
	{
		return m_scheduledJobInstance.get_RunStatus();
	}

	protected void set_RunStatus(int value)
	{
		m_scheduledJobInstance.set_RunStatus(value);
	}

	@Override
	public ScheduledJobInstance get_ScheduledJobInstance()
	{
		return m_scheduledJobInstance;
	}

	@Override
	public DateTime get_TimeStamp()
	{
		return m_timeStamp;
	}

	private Boolean m_bIsDisposed = false;
	private ISiteviewApi m_siteviewAPI;
	/**
	 * Ids start at 1 and rise by one per job created in the process.
	 */
	private Integer m_id = (++ScheduledJobBase.m_idCounter);
	private static Integer m_idCounter = 0;
	/**
	 * Static, so only the first job constructed sets the domain principal.
	 */
	private static Boolean m_isPrincipalSet = false;
	private JobDataAdapter m_jobDataAdapter;
	private JobDetails m_jobDetails;
	protected static ILogger m_log = LogFactory.GetLog(Type
			.GetType(ScheduledJobBase.class.getName()));
	protected ScheduledJobInstance m_scheduledJobInstance;
	private DateTime m_timeStamp;
	
	/**
	 * Subclasses add to these through AddPreJobEventHandler and AddPostJobEventHandler; this class
	 * stores them but does not call them.
	 */
	protected ArrayList<PostJobEventHandler> m_oPostJobEventTargets = new ArrayList<PostJobEventHandler>();
	protected ArrayList<PreJobEventHandler> m_oPreJobEventTargets = new ArrayList<PreJobEventHandler>();
	protected ArrayList<ThreadStatusEventHandler> m_oStatusEventTargets 
													= new ArrayList<ThreadStatusEventHandler>();
}
