/*
 * Receives a resource string and the error code passed to DeviceManager.ErrorOccurred.
 */
package com.belnonor.visadroid.DeviceManager;

public interface DeviceErrorListener {
	public void onDeviceError(String resStr, int errorCode);
}
