/*
 * Wraps a DeviceConnection and adds two ways to talk to it: SendData and Read run at once on the
 * calling thread, while SendDataAsync and ReadAsync only append an NrpCommand that DeviceManager's
 * loop serves later for open devices. Timeouts are never thrown to callers; they become
 * ERROR_TIMEOUT reports to the connection.
 */
package com.belnonor.visadroid.DeviceManager;

import com.belnonor.visadroid.JobID;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

public class NrpDevice implements Serializable {

	private static final boolean EN_DEBUG_OUT = true;
	DeviceConnection devCon;
	/**
	 * Package-private so DeviceManager can drain it directly; Vector keeps single add and remove
	 * calls thread-safe.
	 */
	Vector<NrpCommand> commandQueue = new Vector<NrpCommand>();
	/**
	 * Either 0 or -1 after ClearDevice.
	 */
	private int retValClearDevice = 0;
	
	public NrpDevice(DeviceConnection devCon){
		this.devCon = devCon;
	}	
	public void SendDataAsync(String data, int timeout, JobID jobID){	
		commandQueue.add(new NrpCommand(false, data, timeout, true, jobID));
	}	
	public void ReadAsync(int timeout, JobID jobID){
		// Reads carry no command text, so listeners receive null as the command for them.
		commandQueue.add(new NrpCommand(true, null, timeout, true, jobID));
	}

	/**
	 * Callers cannot tell a timed-out send from a successful one.
	 */
	public void SendData(String data, int timeout) {
        try {
			devCon.SendCommand(data, timeout);
		} catch (TimeoutException e) {		
			devCon.ErrorOccurred(DeviceManager.ERROR_TIMEOUT);
		}
	}

	/**
	 * Returns null when the read timed out.
	 */
	public String Read(int timeout) {
		String value = null;
		try {
			value = devCon.Read(timeout);
		} catch (TimeoutException e) {
			devCon.ErrorOccurred(DeviceManager.ERROR_TIMEOUT);
		}
		return value;
	}
		
	public void OpenDevice(int timeout) throws IOException{
		devCon.OpenDevice(timeout);
	}
	
	public void CloseDevice(int timeout) throws IOException{		
		devCon.CloseDevice(timeout);
	}
		
	public boolean isOpen(){
		return devCon.isDeviceOpen();
	}
	
	public boolean isDeviceBootReady(){
		return devCon.isDeviceBootReady();
	}
	
	/**
	 * Waits up to 10000 and ignores the boolean that devCon returns. Returns -1 when this clear
	 * timed out.
	 */
	public int ClearDevice(){
		retValClearDevice = 0;
        try {
			devCon.ClearDevice(10000);
		} catch (TimeoutException e) {		
			retValClearDevice = -1;
		}		
		return retValClearDevice;		
	}
	
	public boolean isDeviceReachable(){		
		return devCon.isDeviceReachable();
	}		
}
