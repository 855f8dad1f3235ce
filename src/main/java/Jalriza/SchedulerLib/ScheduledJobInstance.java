/*
 * Holds one run's history record: record id, message, run time and numeric status, starting as
 * "Queued" with status 6.
 */
package Jalriza.SchedulerLib;

import system.DateTime;

public class ScheduledJobInstance
{
	public ScheduledJobInstance(DateTime timeStamp)
	{
		m_runDateTime = timeStamp;
	}
	
	/**
	 * Non-numeric or null input maps to 3; e.g. "2" gives 2 but "done" gives 3.
	 */
	private int GetStatusFromString(String val)
	{
		try
		{
			return Integer.parseInt(val);
		} 
		catch(Exception ex)
		{
			return 3;
		}
	}
	
	public String get_Message()
	{
		return m_message;
	}
	
	public void set_Message(String value)
	{
		m_message = value;
	}
	
	public String get_RecID()
	{
		return m_recID;
	}
	
	public void set_RecID(String value)
	{
		m_recID = value;
	}
	
	public DateTime get_RunDateTime()
	{
		return m_runDateTime;
	}
	
	public void set_RunDateTime(DateTime value)
	{
		m_runDateTime = value;
	}
	
	public int get_RunStatus()
	{
		return m_runStatus;
	}
	
	public void set_RunStatus(int value)
	{
		m_runStatus = value;
	}
	
	public void set_SetRunStatusFromString(String value)
	{
		m_runStatus = GetStatusFromString(value);
	}
	
	private String m_message = "Queued";
	private String m_recID;
	private DateTime m_runDateTime;
	private int m_runStatus = 6;
}
