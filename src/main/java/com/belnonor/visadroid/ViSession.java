/*
 * Session record with a process-wide sequential ID assigned under a lock, plus a resource string,
 * a timeout and flags that enable IO and exception events.
 */
package com.belnonor.visadroid;

import java.io.Serializable;

public class ViSession implements Serializable
{
	/**
	 * Shared by all sessions and starting at 0, so the first session created gets ID 0.
	 */
	private static long sessionCounter=0;
	private static final Object lockSessionCounter = new Object();

	String resID = "";
	long sessionID=0;
	int timeout = 1000; // default timeout
	boolean ioEventEn = false;
	boolean exceptionEventEn = false;

	public ViSession()
	{
		synchronized (lockSessionCounter)
		{
			sessionID = sessionCounter;
			sessionCounter++;
		}
	}

	public long getID()
	{
		return sessionID;
	}

	public void setTimeout(int t)
	{
		timeout =t;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setResID(String res)
	{
		resID=res;
	}

	public String getResID()
	{
		return resID;
	}

	public boolean isIoEventEn()
	{
		return ioEventEn;
	}

	public boolean isExceptionEventEn()
	{
		return exceptionEventEn;
	}

	public void setIoEventEn(boolean ioEventEn)
	{
		this.ioEventEn = ioEventEn;
	}

	public void setExceptionEventEn(boolean exceptionEventEn)
	{
		this.exceptionEventEn = exceptionEventEn;
	}
}
