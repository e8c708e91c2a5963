package com.belnonor.visadroid;

/**
 * Device Event Handler Interface
 * instances are held by the ViHandlerBox
 */
public interface ViHandler
{
	/**
	 * Handle ViDeviceEvent
	 * @param deviceSession
	 * @param eventID
	 * @param jobID
	 * @param message
	 */
	void onDeviceEvent(ViSession deviceSession, int eventID, JobID jobID, String message);
}
