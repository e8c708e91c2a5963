/*
 * The operations NrpDevice forwards to a concrete transport, mostly with a timeout; NrpDevice
 * turns caught TimeoutExceptions into an ErrorOccurred call carrying a code such as
 * DeviceManager.ERROR_TIMEOUT.
 */
package com.belnonor.visadroid.DeviceManager;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface DeviceConnection {
	void SendCommand(String data, int timeout) throws TimeoutException;
	public String Read(int timeout) throws TimeoutException;
	public boolean ClearDevice(int timeout) throws TimeoutException;
	public boolean isDeviceReachable();
	public void OpenDevice(int timeout) throws IOException;
	public void CloseDevice(int timeout) throws IOException;
	public boolean isDeviceOpen();
	public boolean isDeviceBootReady();
	
	public void ListenToInterrupts(boolean stat);
	public void ErrorOccurred(int reason);
}
