/*
 * Receives a resource string plus Visa.DEVICE_CONNECTED or Visa.DEVICE_REMOVED from DeviceManager.
 */
package com.belnonor.visadroid.DeviceManager;

public interface DeviceChangeListener {	
	public void onDeviceChange(String resStr, int action);
}
