package com.belnonor.visadroid.DeviceManager;

/**
 * Implemented by DeviceManager, which passes itself to its USB and network controllers when
 * constructing them.
 */
public interface DeviceManagerCallbacks {	
	public void DeviceConnected(String deviceResString, NrpDevice device);
	public void DeviceRemoved(String deviceResString);
	public void ErrorOccurred(String deviceResString, int errorNr);
	public void ServiceRequestRecieved(String deviceResString, char statusByte);
	public NrpDevice getNrpDeviceFromResString(String resString);
}
