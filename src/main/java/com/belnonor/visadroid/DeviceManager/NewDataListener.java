package com.belnonor.visadroid.DeviceManager;

import com.belnonor.visadroid.JobID;

/**
 * Receives every read result served from a device's asynchronous queue, with its JobID.
 */
public interface NewDataListener {
	public void onNewDataAvailable(String resID, String command, String data, JobID jobID);
}
