package com.belnonor.visadroid.DeviceManager;

/**
 * Receives a device's resource string and service-request status byte.
 */
public interface DeviceServiceRequestListener {
	public void onDeviceServiceRequest(String dev, char statusByte);
}
