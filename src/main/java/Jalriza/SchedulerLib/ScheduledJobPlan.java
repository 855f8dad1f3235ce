/*
 * Holds a job's timing settings as JobManager reads them. ActiveEndDate is compared with today and
 * NextRunTime with the pass timestamp. Only the time of day of ActiveStartTime and ActiveEndTime
 * is used to build today's run window.
 */
package Jalriza.SchedulerLib;

import system.DateTime;

public class ScheduledJobPlan
{
	public DateTime get_ActiveEndDate()
	{
		return m_activeEndDate;
	}
	
	public void set_ActiveEndDate(DateTime value)
	{
		m_activeEndDate = value;
	}
	
	public DateTime get_ActiveEndTime()
	{
		return m_activeEndTime;
	}
	
	public void set_ActiveEndTime(DateTime value)
	{
		m_activeEndTime = value;
	}
	
	public DateTime get_ActiveStartDate()
	{
		return m_activeStartDate;
	}
	
	public void set_ActiveStartDate(DateTime value)
	{
		m_activeStartDate = value;
	}
	
	public DateTime get_ActiveStartTime()
	{
		return m_activeStartTime;
	}
	
	public void set_ActiveStartTime(DateTime value)
	{
		m_activeStartTime = value;
	}
	
	public Integer get_FreqInterval()
	{
		return m_freqInterval;
	}
	
	public void set_FreqInterval(Integer value)
	{
		m_freqInterval = value;
	}
	
	public Integer get_FreqType()
	{
		return m_freqType;
	}
	
	public void set_FreqType(Integer value)
	{
		m_freqType = value;
	}
	
	public Boolean get_IsRecurring()
	{
		return m_isRecurring;
	}
	
	public void set_IsRecurring(Boolean value)
	{
		m_isRecurring = value;
	}
	
	public DateTime get_NextRunTime()
	{
		return m_nextRunTime;
	}
	
	public void set_NextRunTime(DateTime value)
	{
		m_nextRunTime = value;
	}
	
	
	private DateTime m_activeEndDate;
	private DateTime m_activeEndTime;
	private DateTime m_activeStartDate;
	private DateTime m_activeStartTime;
	/**
	 * Number of minutes, hours or days, chosen by m_freqType, added to the current time to get the
	 * next run.
	 */
	private Integer m_freqInterval;
	/**
	 * Schedule accepts 1 (minutes), 2 (hours) or 3 (days). Any other value skips the job for
	 * that pass.
	 */
	private Integer m_freqType;
	/**
	 * Default is one-time: such a job's next run time becomes DateTime.MaxValue when it is queued,
	 * so it is not picked again.
	 */
	private Boolean m_isRecurring = false;
	/**
	 * A job runs only once this is at or before the pass timestamp.
	 */
	private DateTime m_nextRunTime;

}
