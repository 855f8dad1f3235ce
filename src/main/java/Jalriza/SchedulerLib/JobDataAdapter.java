/*
 * Reads and writes ScheduledJob records and their related ScheduledJobHistory records through a
 * Siteview API handle obtained from the connection each instance holds. Queries are built from
 * SiteviewQuery criteria expressions and resolved by the business-object service's simple query
 * resolver, which returns either a row table or a found count. Row tables of jobs are turned into
 * JobDetails by CreateJobDetails. CreateScheduledJobHistory sets a history record's RecId on the
 * caller's ScheduledJobInstance, and UpdateJobHistoryInstance later uses that RecId as its key, so
 * creation must come first. Run statuses are stored as the decimal string of an integer, and the
 * two active-instance checks share one static lock across all adapters.
 */
package Jalriza.SchedulerLib;

import Jalriza.Logging.ILogger;
import Jalriza.Logging.LogFactory;
import Jalriza.Logging.LogLevel;

import Siteview.Api.BusinessObject;
import Siteview.Api.Field;
import Siteview.Api.ISiteviewApi;
import Siteview.Api.ISiteviewConnectionMgmt;
import Siteview.Api.SiteviewConnection;
import Siteview.Api.SiteviewConnectionSettings;
import Siteview.IQueryResult;
import Siteview.Operators;
import Siteview.QueryGroupDef;
import Siteview.SiteviewQuery;
import Siteview.SiteviewValue;
import Siteview.UpdateResult;

import system.Activator;
import system.Collections.ArrayList;
import system.Collections.IEnumerator;
import system.Convert;
import system.DBNull;
import system.DateTime;
import system.Data.DataRow;
import system.Data.DataTable;
import system.Type;
import system.Xml.XmlElement;

public class JobDataAdapter {
 /**
  * Source of the API handle for every call; stays null when the settings lookup in the string
  * constructor finds nothing.
  */
 private SiteviewConnection m_oSiteviewConn;

 public JobDataAdapter(SiteviewConnection connection) {
 m_oSiteviewConn = connection;
}

 /**
  * Resolves a connection-management object from the given settings string via Activator.GetObject,
  * then builds the connection from its stored connection name, user name and password. When the
  * lookup returns null the connection is left null, and GetJobs then returns null.
  */
 public JobDataAdapter(String settingsConnection) {
     ISiteviewConnectionMgmt iConnection = (ISiteviewConnectionMgmt)Activator.GetObject(Type.GetType(ISiteviewConnectionMgmt.class.getName()),
            settingsConnection);
     if (iConnection != null) {
     SiteviewConnectionSettings settings = iConnection.GetSiteviewConnectionSettings();
     m_oSiteviewConn = SiteviewConnection.GetInstance(
      settings.get_ConnectionName(), settings.get_UserName(),
      settings.get_Password());
        }
    }

 private static ILogger m_log;
 /**
  * Static, so HasActiveJobClassJobs and HasActiveJobInstances run one at a time across every
  * adapter instance, not just per object; no other method takes this lock.
  */
 private static Object m_activeJobsQueryLock;

 static {
     m_activeJobsQueryLock = new Object();
     m_log = LogFactory.GetLog(Type.GetType(JobDataAdapter.class.getName()));
 }

 /**
  * Maps one query row to JobDetails. RecId, JobName and JobClass are cast straight to String, so
  * those columns must hold strings. A null start time becomes the start of the day and a null end
  * time its end; null dates stay null before conversion. Null frequency fields become 0, and a
  * null IsRecurring reads as false. JobType is not filled here.
  */
 private JobDetails CreateJobDetails(DataRow row) {
 JobDetails details = new JobDetails();
 details.JobRecID = ((String)row.get_Item("ScheduledJob.RecId"));
 details.JobName = ((String)row.get_Item("ScheduledJob.JobName"));
 details.JobClass = ((String)row.get_Item("ScheduledJob.JobClass"));
 // IsEnabled is converted directly, with no DBNull branch like the columns below have.
 details.JobIsEnabled = Convert.ToBoolean((row.get_Item("ScheduledJob.IsEnabled")));
 // QueryGroup is the only string column checked for DBNull; a null there leaves JobQueryGroup null
 // rather than failing the cast.
 details.JobQueryGroup = row.get_Item("ScheduledJob.QueryGroup") == DBNull.Value ? null
  : ((String)row.get_Item("ScheduledJob.QueryGroup"));
 // Description and JobData go through toString instead of a String cast, so they are filled from
 // whatever object the column holds.
 details.JobDescription = row.get_Item("ScheduledJob.Description").toString();
 details.JobData = row.get_Item("ScheduledJob.JobData").toString();
 details.ScheduledJobPlan = new ScheduledJobPlan();
 details.ScheduledJobPlan.set_ActiveEndDate(Convert.ToDateTime(row.get_Item("ScheduledJob.ActiveEndDate") 
     == DBNull.Value ? null 
     : row.get_Item("ScheduledJob.ActiveEndDate")));
  details.ScheduledJobPlan.set_ActiveEndTime(Convert.ToDateTime(row.get_Item("ScheduledJob.ActiveEndTime") 
      == DBNull.Value ? DateTime.MaxValue 
      : row.get_Item("ScheduledJob.ActiveEndTime")));
  details.ScheduledJobPlan.set_ActiveStartDate(Convert.ToDateTime(row.get_Item("ScheduledJob.ActiveStartDate") 
      == DBNull.Value ? null 
      : row.get_Item("ScheduledJob.ActiveStartDate")));
  details.ScheduledJobPlan.set_ActiveStartTime(Convert.ToDateTime(row.get_Item("ScheduledJob.ActiveStartTime") 
      == DBNull.Value ? DateTime.MinValue 
      : row.get_Item("ScheduledJob.ActiveStartTime")));
  details.ScheduledJobPlan.set_FreqInterval(row.get_Item("ScheduledJob.FreqInterval") 
      == DBNull.Value ? 0 
      : Convert.ToInt32(row.get_Item("ScheduledJob.FreqInterval")));
  details.ScheduledJobPlan.set_FreqType(row.get_Item("ScheduledJob.FreqType") 
      == DBNull.Value ? 0 
      : Convert.ToInt32(row.get_Item("ScheduledJob.FreqType")));
  details.ScheduledJobPlan.set_IsRecurring(Convert.ToBoolean(row.get_Item("ScheduledJob.IsRecurring") 
      == DBNull.Value ? Integer.valueOf(0) 
      : row.get_Item("ScheduledJob.IsRecurring")));
  details.ScheduledJobPlan.set_NextRunTime(Convert.ToDateTime(row.get_Item("ScheduledJob.NextRunTime") 
      == DBNull.Value ? null 
      : row.get_Item("ScheduledJob.NextRunTime")));

 return details;
}

 /**
  * Fetched from the connection on each call rather than cached, so every method sees the handle
  * the connection currently returns.
  */
 public ISiteviewApi get_SiteviewApi() {
     return m_oSiteviewConn.GetAPIHandle();
 }

 /**
  * Clears the settings cache and the definition-library ADR cache for the QueryGroupDef class in
  * the Global scope; does nothing when no API handle is available.
  */
 public void ClearCache() {
     // force cache to be cleared
     if (this.get_SiteviewApi() != null) {
         this.get_SiteviewApi().get_SettingsService().ClearSettingsCache();
         this.get_SiteviewApi().get_LiveDefinitionLibrary().ClearAdrCache(16, 
             "Global", (QueryGroupDef.get_ClassName()));
     }
 }

 /**
  * Creates one history record for the given job and copies its new RecId into jobInstance. Throws
  * system.Exception when the job is missing or either save fails; because the parent is saved
  * first, a failed history save leaves that earlier save in place.
  */
 public void CreateScheduledJobHistory(String jobRecId, ScheduledJobInstance jobInstance) {
 BusinessObject businessObject = get_SiteviewApi().get_BusObService().GetBusinessObject("ScheduledJob", "RecId", jobRecId);
 if (businessObject == null)
 {
  throw new system.Exception("Failed to find ScheduledJob.RecId=" + jobRecId);
 }
 // Created through the job's relationship so the new history record is linked to that job.
 BusinessObject scheduledJobHistory = businessObject.GetRelationship("ScheduledJobAssociatedScheduledJobHistory").CreateNewObject("ScheduledJobHistory", true);

 // The parent save comes before the history fields are read and filled, so the RecId copied below
 // is taken after this save.
 final UpdateResult updateResult = businessObject.SaveObject(get_SiteviewApi(), true, true);
 if (!updateResult.get_Success())
 {
  throw new system.Exception("Failed to update ScheduledJob: " + updateResult.get_ErrorMessages());
 }

 Field field = scheduledJobHistory.GetField("RecId");
 if (field != null)
 {
  jobInstance.set_RecID(field.GetString());
 }

 field = scheduledJobHistory.GetField("Message");
 // A null message leaves the field untouched rather than clearing it.
 if (field != null && jobInstance.get_Message() != null)
 {
  field.SetValue(new SiteviewValue(jobInstance.get_Message()));
 }

 field = scheduledJobHistory.GetField("run_status");

 if (field != null)
 {
  // Status is written as the decimal string of the integer, the same form the run_status queries
  // below compare against.
  field.SetValue(new SiteviewValue(String.valueOf(jobInstance.get_RunStatus())));
 }

 field = scheduledJobHistory.GetField("RunDateTime");
 if (field != null)
 {
  field.SetValue(new SiteviewValue(jobInstance.get_RunDateTime()));
 }

 final UpdateResult historyUpdateResult = scheduledJobHistory.SaveObject(get_SiteviewApi(), false, false);
 if (!historyUpdateResult.get_Success())
 {
  throw new system.Exception("Failed to save ScheduledJobHistory: " + historyUpdateResult.get_ErrorMessages());
 }
}

 /**
  * Nothing is returned or checked here, so this method reports no failure of its own.
  */
 public void DeleteScheduledJobHistory(String jobHistoryRecId) {
 get_SiteviewApi().get_BusObService().DeleteBusinessObject("ScheduledJobHistory", jobHistoryRecId);
 }

 /**
  * Counts ScheduledJob records of this type whose related history has run_status "0"; the criteria
  * combine fields of both objects. Unlike ResolveQuery, any query failure propagates as an
  * exception.
  */
 public Integer GetActiveJobsByJobType(String jobType) {
 final SiteviewQuery query = new SiteviewQuery();
 query.AddBusObQuery("ScheduledJob", 8);

 final XmlElement left = query.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJob.JobType", Operators.Equals, jobType);
 final XmlElement right = query.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(0));
 final XmlElement criteria = query.get_CriteriaBuilder().AndExpressions(left, right);

 query.set_BusObSearchCriteria(criteria);

 final IQueryResult queryResult = this.get_SiteviewApi().get_BusObService().get_SimpleQueryResolver().ResolveQuery(query);
 return queryResult.get_Found();
}
 /**
  * Same criteria as GetActiveJobsByJobType, but returns only the JobData column of the matches; it
  * goes through ResolveQuery, so a failed query is logged and yields null instead of throwing.
  */
 public DataTable GetJobDataFromActiveJobsByType(String jobType) {
 final SiteviewQuery query = new SiteviewQuery();
 query.AddBusObQuery("ScheduledJob", 2);

 ArrayList alList = new ArrayList(new String[] {"ScheduledJob.JobData"});
 query.set_RequestedFields(alList);
 final XmlElement left = query.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJob.JobType", Operators.Equals, jobType);
 final XmlElement right = query.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(0));
 final XmlElement criteria = query.get_CriteriaBuilder().AndExpressions(left, right);

 query.set_BusObSearchCriteria(criteria);

 return this.ResolveQuery(query);
}

 /**
  * Returns null when there is no connection or the query fails, an empty list when no job matches,
  * and otherwise one JobDetails per row in table order.
  */
 public ArrayList GetJobs(Boolean enabledOnly) {
 if (m_oSiteviewConn == null) {
 return null;
 }

 final SiteviewQuery siteviewQuery = new SiteviewQuery();
 siteviewQuery.AddBusObQuery("ScheduledJob", 1);
 
 // When enabledOnly is false no criteria is set, so every ScheduledJob is returned.
 if (enabledOnly) {
  final XmlElement criteria = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJob.IsEnabled", 
    Operators.Equals, "true");
  siteviewQuery.set_BusObSearchCriteria(criteria);
 }

 final DataTable dataTable = this.ResolveQuery(siteviewQuery);

 if (dataTable == null) {
 return null;
 }
 final ArrayList arrayList = new ArrayList();

 for (final IEnumerator enumerator = dataTable.get_Rows().GetEnumerator();
 enumerator.MoveNext();) {
 final DataRow dataRow = (DataRow) enumerator.get_Current();
  arrayList.Add(CreateJobDetails(dataRow));
 }
 return arrayList;
 }
 /**
  * True when any job of this class has a history record whose run_status is "0" or "6". The
  * criteria read JobClass = jobClass AND (status "0" OR status "6"); for example, a job of that
  * class with one history at "6" gives a nonzero found count and returns true.
  */
 public Boolean HasActiveJobClassJobs(String jobClass) {
 synchronized (m_activeJobsQueryLock) {
 final SiteviewQuery siteviewQuery = new SiteviewQuery();
 siteviewQuery.AddBusObQuery("ScheduledJob", 8);

 final XmlElement left = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJob.JobClass", Operators.Equals, jobClass);
 final XmlElement right = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(0));
 final XmlElement right2 = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(6));

 final XmlElement right3 = siteviewQuery.get_CriteriaBuilder().OrExpressions(right, right2);

 final XmlElement criteria = siteviewQuery.get_CriteriaBuilder().AndExpressions(left, right3);
 siteviewQuery.set_BusObSearchCriteria(criteria);

 final IQueryResult queryResult = this.get_SiteviewApi().get_BusObService().get_SimpleQueryResolver().ResolveQuery(siteviewQuery);
 return queryResult.get_Found() > 0;
 }
 }
 /**
  * Same check as HasActiveJobClassJobs, keyed on one job's RecId instead of its class, and held
  * under the same lock.
  */
 public Boolean HasActiveJobInstances(String jobRecId) {
 synchronized (m_activeJobsQueryLock) {
 final SiteviewQuery siteviewQuery = new SiteviewQuery();
 siteviewQuery.AddBusObQuery("ScheduledJob", 8);

 final XmlElement left = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJob.RecId", Operators.Equals, jobRecId);
 final XmlElement right = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(0));
 final XmlElement right2 = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(6));

 final XmlElement right3 = siteviewQuery.get_CriteriaBuilder().OrExpressions(right, right2);

 final XmlElement criteria = siteviewQuery.get_CriteriaBuilder().AndExpressions(left, right3);
 siteviewQuery.set_BusObSearchCriteria(criteria);

 final IQueryResult queryResult = this.get_SiteviewApi().get_BusObService().get_SimpleQueryResolver().ResolveQuery(siteviewQuery);
 return queryResult.get_Found() > 0;
 }
 }
 /**
  * Returns null both for a null query and for any system.Exception, which is logged at WARN, so
  * callers cannot tell a failure from a null query by the result alone. Exceptions of other types
  * are not caught.
  */
 public DataTable ResolveQuery(SiteviewQuery query) {
 if (query == null) {
 return null;
 }
 try {
 return this.get_SiteviewApi().get_BusObService().get_SimpleQueryResolver().ResolveQuery(query).get_BusObDataTable();
 } catch (system.Exception ex) {
       m_log.LogMsg(LogLevel.WARN, String.format("Siteview Query Failed; Reason -> %s", ex.getMessage()), ex);
 }
 return null;
 }
 /**
  * Finds every history record whose run_status is "0", "4" or "6" and sets it to "1", which the
  * log line names ABORTED. Everything runs inside one try, so an exception from one record's
  * update stops the remaining updates and is only logged.
  */
 public void SetSatusOfStartedJobsToAborted() {
 try {
 final SiteviewQuery siteviewQuery = new SiteviewQuery();
 siteviewQuery.AddBusObQuery("ScheduledJobHistory", 2);
 ArrayList alList = new ArrayList(new String[] {"ScheduledJobHistory.run_status"});
 siteviewQuery.set_RequestedFields(alList);
 final XmlElement expression = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(0));
 final XmlElement expression2 = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(4));
 final XmlElement expression3 = siteviewQuery.get_CriteriaBuilder().FieldAndValueExpression("ScheduledJobHistory.run_status", Operators.Equals, String.valueOf(6));
 final XmlElement criteria = siteviewQuery.get_CriteriaBuilder().OrExpressions(expression, expression2, expression3);
 siteviewQuery.set_BusObSearchCriteria(criteria);
 final IQueryResult queryResult = this.get_SiteviewApi().get_BusObService().get_SimpleQueryResolver().ResolveQuery(siteviewQuery);
 // The RecId column name comes from the query result rather than being fixed; rows whose RecId is
 // empty are skipped below.
 final String recIdColumn = queryResult.get_RecIdColumn();
 for (IEnumerator enumerator = queryResult.get_BusObDataTable().get_Rows().GetEnumerator();
 enumerator.MoveNext();) {
 final DataRow dataRow = (DataRow) enumerator.get_Current();
 final String recId = dataRow.get_Item(recIdColumn).toString();
 if (recId != null && recId.length() != 0) {
 m_log.LogMsg(LogLevel.WARN, String.format("Setting run status of ScheduledJobHistory object [%s] from %s to ABORTED.", recId, dataRow.get_Item("ScheduledJobHistory.run_status").toString()));
 this.SetScheduledJobHistoryRunStatus(recId, String.valueOf(1));
   }
  }
 }
 catch (system.Exception ex) {
   m_log.LogMsg(LogLevel.WARN, String.format("Siteview Query Failed: %s", ex.getMessage()), ex);
 }
}

 /**
  * A missing job is silently ignored, and a missing IsEnabled field still leads to a save; only a
  * failed save throws.
  */
 public void SetScheduledJobEnabledState(String jobRecID, Boolean state) {
     final BusinessObject businessObject = this.get_SiteviewApi().get_BusObService().GetBusinessObject("ScheduledJob", 
         "RecId", jobRecID);
     if (businessObject != null) {
         final Field field = businessObject.GetField("IsEnabled");
         if (field != null) {
             field.SetValue(new SiteviewValue(state));
         }
 final UpdateResult updateResult = businessObject.SaveObject(this.get_SiteviewApi(), false, true);
 if (!updateResult.get_Success()) {
 throw new system.Exception(
  String.format("Unable enable ScheduleJob [%s]: %s", jobRecID, updateResult.get_ErrorMessages()));
 }
 }
 }
 /**
  * The status string is stored exactly as passed; a missing record is ignored and a failed save
  * throws.
  */
 public void SetScheduledJobHistoryRunStatus(String recID, String status) {
 final BusinessObject businessObject = this.get_SiteviewApi().get_BusObService().GetBusinessObject("ScheduledJobHistory", "RecId", recID);
 if (businessObject != null) {
 final Field field = businessObject.GetField("run_status");
 if (field != null) {
 field.SetValue(new SiteviewValue(status));
 }
 final UpdateResult updateResult = businessObject.SaveObject(this.get_SiteviewApi(), false, true);
 if (!updateResult.get_Success()) {
 throw new system.Exception(String.format("Unable update ScheduleJobHistory [%s] run status: %s", recID, updateResult.get_ErrorMessages()));
 }
 }
 }
 /**
  * Runs a query and discards the result; the only signal of a bad connection is an exception
  * thrown by the resolver.
  */
 public void TestConnection() {
 final SiteviewQuery siteviewQuery = new SiteviewQuery();
 siteviewQuery.AddBusObQuery("ScheduledJob", 8);
 this.get_SiteviewApi().get_BusObService().get_SimpleQueryResolver().ResolveQuery(siteviewQuery);
 }
 /**
  * jobInstance must already carry a history RecId, as set by CreateScheduledJobHistory; otherwise
  * the lookup finds nothing and this throws. Fields are written the same way as at creation.
  */
 public void UpdateJobHistoryInstance(ScheduledJobInstance jobInstance) {
 final BusinessObject businessObject = this.get_SiteviewApi().get_BusObService().GetBusinessObject("ScheduledJobHistory", "RecId", jobInstance.get_RecID());

 if (businessObject == null) {
  throw new system.Exception("Could not get ScheduleJobHistory business object");
 }

 Field field = businessObject.GetField("Message");
 // A null message keeps the stored one.
 if (field != null && jobInstance.get_Message() != null) {
  field.SetValue(new SiteviewValue(jobInstance.get_Message()));
 }

 field = businessObject.GetField("run_status");
 if (field != null) {
  field.SetValue(new SiteviewValue(String.valueOf(jobInstance.get_RunStatus())));
 }

 field = businessObject.GetField("RunDateTime");
 if (field != null) {
  field.SetValue(new SiteviewValue(jobInstance.get_RunDateTime()));
 }

 final UpdateResult updateResult = businessObject.SaveObject(this.get_SiteviewApi(), false, false);
 if (!updateResult.get_Success()) {
  throw new system.Exception("Could not save the object; Reason " + updateResult.get_ErrorMessages());
 }
}

    /**
     * Writes the plan's NextRunTime to the stored job and may change IsEnabled. forceEnabled sets
     * it to 1; otherwise a non-recurring plan sets it to 0, and a recurring plan leaves it as
     * stored. Does nothing when the job is not found; a failed save throws.
     */
    public void UpdateNextRunTime(JobDetails jobDetails, Boolean forceEnabled)
    {
        final BusinessObject businessObject = this.get_SiteviewApi().get_BusObService().GetBusinessObject("ScheduledJob", "RecId", jobDetails.JobRecID);
        if (businessObject != null)
        {
            final Field field = businessObject.GetField("NextRunTime");
            if (field != null)
            {
                field.SetValue(new SiteviewValue(jobDetails.ScheduledJobPlan.get_NextRunTime()));
            }

            final Field isEnabledField = businessObject.GetField("IsEnabled");
            if (isEnabledField != null)
            {
                // Force disabled jobs to enabled.
                if (forceEnabled)
                {
                    isEnabledField.SetValue(new SiteviewValue(Integer.valueOf(1)));
                }
                // Enabled job is set to disabled if it should not rerun.
                else if (!jobDetails.ScheduledJobPlan.get_IsRecurring())
                {
                    isEnabledField.SetValue(new SiteviewValue(Integer.valueOf(0)));
                }
            }

            final UpdateResult updateResult = businessObject.SaveObject(this.get_SiteviewApi(), false, true);
            if (!updateResult.get_Success())
            {
                throw new system.Exception("Could not update ScheduleJob: " + updateResult.get_ErrorMessages());
            }
        }
    }
}
