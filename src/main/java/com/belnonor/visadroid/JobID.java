/*
 * Hands out sequential IDs, starting at 0 for the whole process; each constructor takes the next
 * value under a shared lock.
 */
package com.belnonor.visadroid;

import java.io.Serializable;

public class JobID implements Serializable
{
	private static long idCounter =0;

	private static final Object lockIDCounter = new Object();

	private long id;

	public JobID()
	{
		synchronized (lockIDCounter)
		{
			id = idCounter;
			idCounter++;
		}
	}

	public long getJobID()
	{
		return id;
	}
}
