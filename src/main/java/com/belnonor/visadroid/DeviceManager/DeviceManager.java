/*
 * Keeps the single registry of instruments found by a USB and a network controller, and moves
 * resource strings through new, booting and ready lists before they can be opened. Controllers
 * report arrivals, removals, errors and service requests through the DeviceManagerCallbacks
 * methods, which update the map and lists and pass events on to registered listeners. A background
 * thread started in the constructor advances the lists, calls Update on both controllers and
 * drains the command queues of open devices, delivering read results to new-data listeners.
 * OpenDevice succeeds only for a ready id, and the ready list is guarded by a one-permit semaphore
 * instead of a monitor.
 */
package com.belnonor.visadroid.DeviceManager;

import android.content.Context;

import com.belnonor.visadroid.ConnectionController.ConnectionController;
import com.belnonor.visadroid.ConnectionController.NetworkController.NetworkDeviceController;
import com.belnonor.visadroid.ConnectionController.UsbController.UsbDeviceController;
import com.belnonor.visadroid.JobID;
import com.belnonor.visadroid.Visa;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class DeviceManager implements DeviceManagerCallbacks, Runnable {
	
	//Error types
	public static final int ERROR_COMMUNICATION_FAIL = 1;
	public static final int ERROR_DEVICE_IS_NO_TMC_DEVICE = 2;
	/**
	 * Passed by NrpDevice to its connection when a send or read times out.
	 */
	public static final int ERROR_TIMEOUT = 3;
	
	
	/**
	 * Set by the first CreateDeviceManager call; later calls return it and ignore their Context.
	 */
	private static DeviceManager singleton = null;
	
	private static final boolean EN_DEBUG_OUT = false;
	
	private Context context;
	/**
	 * Index 0 is the USB controller and 1 the network controller; every loop over this array
	 * visits them in that order.
	 */
	private ConnectionController[] connectionController = new ConnectionController[2];
	private Map<String, NrpDevice> allDevices  = new HashMap<String, NrpDevice>();
	
	/**
	 * Ids opened through OpenDevice; guarded by lockOpenDeviceList and read as a snapshot by
	 * ServeCommandQueues.
	 */
	private Vector<String> openDevices = new Vector<String>();
	/**
	 * Ids waiting for isDeviceBootReady; run() moves ready ones to readyDevices. Guarded by
	 * lockBootingDeviceList.
	 */
	private Vector<String> bootingDevices = new Vector<String>();
	/**
	 * Ids that finished booting; only these can be opened or are returned by
	 * getAllConnectedResStrings. Guarded by semaphoreReadyList.
	 */
	private Vector<String> readyDevices = new Vector<String>();
	/**
	 * Ids reported by DeviceConnected and not yet picked up by run(); guarded by
	 * lockNewDeviceList.
	 */
	private Vector<String> newDevices = new Vector<String>();
	
	/**
	 * Where locks nest, the code takes lockAllDeviceMap and lockOpenDeviceList outside
	 * lockNewDeviceList, that outside lockBootingDeviceList, and the semaphore last.
	 */
	final Object lockAllDeviceMap = new Object();
	final Object lockOpenDeviceList = new Object();
	final Object lockBootingDeviceList = new Object();
	final Object lockNewDeviceList = new Object();
	
	
	private Vector<DeviceChangeListener> deviceChangeListeners = new Vector<DeviceChangeListener>();
	private Vector<DeviceServiceRequestListener> deviceServiceRequestListeners = new Vector<DeviceServiceRequestListener>();
	private Vector<NewDataListener> deviceNewDataListeners = new Vector<NewDataListener>();
	private Vector<DeviceErrorListener> deviceErrorListeners = new Vector<DeviceErrorListener>();
	
	/**
	 * Lets only one delivery to the new-data listeners run at a time.
	 */
	final Object lockCallNewData = new Object();
	
	private Thread myThread;

	/**
	 * One permit makes this a mutual-exclusion lock for readyDevices; unlike synchronized it is
	 * not reentrant, so a holder must not acquire it again.
	 */
	private Semaphore semaphoreReadyList = new Semaphore(1);
	
	private DeviceManager(Context con){
		this.context = con;
		connectionController[0] = new UsbDeviceController(this, con);
		connectionController[1] = new NetworkDeviceController(this, con);
		// Started here, so the loop polls the controllers as soon as the first instance exists.
		myThread = new Thread(this);
		myThread.setName("DevManThread");
		myThread.start();
	}
	
	public static DeviceManager CreateDeviceManager(Context con){			
		if(singleton == null){			
			singleton = new DeviceManager(con);
		}		
		return singleton;
	}

	@Override
	public void DeviceConnected(String deviceResString, NrpDevice device){		
		// Map entry and new-list entry are written under both locks, so when run() takes the id
		// from newDevices the map lookup already finds the device.
		synchronized(lockAllDeviceMap){
			synchronized(lockNewDeviceList){
				allDevices.put(deviceResString, device);
				newDevices.add(deviceResString);
			}
		}		
		// Listeners are notified after the locks are released, on the thread that called
		// DeviceConnected.
		CallDeviceChangeListener(deviceResString, Visa.DEVICE_CONNECTED);		
	}	
	@Override
	public void DeviceRemoved(String deviceResString) {
		synchronized(lockAllDeviceMap){
			// Unknown ids are ignored and produce no DEVICE_REMOVED event.
			if(allDevices.containsKey(deviceResString)){				
				NrpDevice dev = allDevices.get(deviceResString);
                // An open device is closed with a 100 timeout; a failed close is only printed and
                // the removal still goes ahead.
                if(dev.isOpen()){
                    try {
                        dev.CloseDevice(100);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
				removeDeviceFromAllLists(deviceResString);								
				// Listeners are called while lockAllDeviceMap is still held.
				CallDeviceChangeListener(deviceResString, Visa.DEVICE_REMOVED);
			}
		}		
	}
	
	private void removeDeviceFromAllLists(String resID){
		// The list locks are taken in the order run() takes them: new before booting.
		synchronized(lockOpenDeviceList){
			synchronized(lockNewDeviceList){
				synchronized(lockBootingDeviceList){
					//since we are now deleting from readyDevices, we have to lock it
					try {
						// If this wait is interrupted the id stays in every list and in the map.
						semaphoreReadyList.acquire();					
						if(openDevices.contains(resID))
							openDevices.remove(resID);
						if(bootingDevices.contains(resID))
							bootingDevices.remove(resID);
						if(readyDevices.contains(resID))
							readyDevices.remove(resID);
						if(newDevices.contains(resID))
							newDevices.remove(resID);
						// The map entry goes too; DeviceRemoved holds lockAllDeviceMap around this
						// call.
						allDevices.remove(resID);
						semaphoreReadyList.release();
					} catch (InterruptedException e) {						
						e.printStackTrace();
					}					
				}
			}
		}
	}
	
	@Override
	public void ErrorOccurred(String deviceResString, int errorNr) {
		// Logged to standard error, then passed unchanged to the error listeners.
		System.err.println("Error Occurred: "+deviceResString+" - "+errorNr);
		CallDeviceErrorListener(deviceResString,errorNr);
	}
	@Override
	public void ServiceRequestRecieved(String deviceResString, char statusByte) {
		CallDeviceServiceRequestListener(deviceResString,statusByte);
	}
	@Override
	public NrpDevice getNrpDeviceFromResString(String resString) {		
		synchronized(lockAllDeviceMap){
			NrpDevice dev = allDevices.get(resString);		
			return dev;
		}
	}
	
	/**
	 * This loop runs about every 100 ms. It moves new ids to booting, and booting ids whose device
	 * reports boot ready to ready. Then each controller gets one Update call, and the queued
	 * asynchronous commands of the open devices are served.
	 */
	@Override
	public void run() {
		// The loop ends only through an interrupt of this thread.
		while(!Thread.currentThread().isInterrupted()){
			
			synchronized(lockNewDeviceList){
				if(!newDevices.isEmpty()){					
					for(int i=0; i < newDevices.size();i++){
						synchronized(lockBootingDeviceList){
							bootingDevices.add(newDevices.get(i));
						}
						newDevices.remove(i);
					}				
				}
			}		
			if(!bootingDevices.isEmpty()){
				synchronized(lockAllDeviceMap){
					for(int i=0; i < bootingDevices.size();i++){
						NrpDevice dev = allDevices.get(bootingDevices.get(i));
						// A device not yet boot ready stays in bootingDevices and is checked again
						// on the next pass, about 100 ms later.
						if(dev.isDeviceBootReady()){
							synchronized(lockBootingDeviceList){								
								try {

									semaphoreReadyList.acquire();
									readyDevices.add(bootingDevices.get(i));
									bootingDevices.remove(i);
									semaphoreReadyList.release();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}								
							}							
						}
					}
				}			
			}				
									
			for(int i=0; i<connectionController.length;i++){
				connectionController[i].Update();
			}
			ServeCommandQueues();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// sleep clears the interrupt flag when it throws, so it is set again here for the
				// while check to end the loop.
				Thread.currentThread().interrupt();
			}
		}		
	}	
	/**
	 * Sends or reads, in order, the asynchronous commands queued on each open device. A read
	 * hands its data to the new-data listeners with the command's JobID.
	 */
	private void ServeCommandQueues(){
		String[] resIDs;
		synchronized(lockOpenDeviceList){
			// A copy is taken so the device I/O below runs without holding lockOpenDeviceList,
			// letting OpenDevice and CloseDevice proceed meanwhile.
			resIDs = openDevices.toArray(new String[openDevices.size()]);
		}
		for(String resID : resIDs){
			NrpDevice dev = getNrpDeviceFromResString(resID);
			// dev is null once the id has left the map; a device that closes mid-queue keeps its
			// remaining commands for a later pass.
			while(dev != null && dev.isOpen() && !dev.commandQueue.isEmpty()){
				NrpCommand cmd = dev.commandQueue.remove(0);
				if(cmd.isReadCommand()){
					// Read returns null on timeout and that null is still delivered; for a command
					// queued by ReadAsync the command argument is null as well.
					cmd.setRetVal(dev.Read(cmd.getTimeout()));
					CallNewDataListener(resID, cmd.getCommand(), cmd.getRetVal(), cmd.getJobID());
				}
				else{
					// A timeout here is reported by NrpDevice through its connection, not to this
					// loop.
					dev.SendData(cmd.getCommand(), cmd.getTimeout());
				}
			}
		}
	}

	public void OpenDevice(String resID, int timeout) throws IOException{
		NrpDevice dev = null;
		try {			
			// The device map is locked before the permit is taken, in the order run() and
			// removeDeviceFromAllLists take them.
			synchronized(lockAllDeviceMap){
				semaphoreReadyList.acquire();
					// getNrpDeviceFromResString re-enters lockAllDeviceMap, which Java monitors
					// allow for the holding thread.
					if(readyDevices.contains(resID))
						dev = getNrpDeviceFromResString(resID);
				semaphoreReadyList.release();
			}
			if(dev != null){
				// If this throws, the id is not added to openDevices.
				dev.OpenDevice(timeout);
				synchronized(lockOpenDeviceList){
					// Opening an already open id leaves a single entry.
					if(!openDevices.contains(resID))
						openDevices.add(resID);
				}
			}
			else
				throw new IOException("Device not ready");
		} catch (InterruptedException e) {			
			// An interrupted wait ends the call with the device not opened and no exception
			// thrown.
			e.printStackTrace();
		}		
	}
	
	public void CloseDevice(String resID, int timeout) throws IOException{
		NrpDevice dev = getNrpDeviceFromResString(resID);
		if(dev != null){
			if(dev.isOpen()){
				// An IOException here skips the list removal below, so the id stays in
				// openDevices.
				dev.CloseDevice(timeout);
			}
		}
		synchronized(lockOpenDeviceList){
			// Runs for unknown or already closed ids too, clearing any stale entry.
			openDevices.remove(resID);
		}			
	}
	
//LISTENER
	
	public void addOnDeviceChangeListener(DeviceChangeListener l){
		// Vector allows duplicates: a listener added twice is called twice, and each remove call
		// takes out one entry.
		deviceChangeListeners.add(l);		
	}
	public void addOnDevieServiceRequestListener(DeviceServiceRequestListener l){
		deviceServiceRequestListeners.add(l);
	}
	public void addOnNewDataListener(NewDataListener l){
		deviceNewDataListeners.add(l);
	}
	public void addOnDeviceErrorListener(DeviceErrorListener l){
		deviceErrorListeners.add(l);
	}
	public void removeOnDeviceChangeListener(DeviceChangeListener l){
		deviceChangeListeners.remove(l);		
	}
	public void removeOnDeviceServiceRequestListener(DeviceServiceRequestListener l){
		deviceServiceRequestListeners.remove(l);
	}
	public void removeOnNewDataListener(NewDataListener l){
		deviceNewDataListeners.remove(l);
	}
	public void removeOnDeviceErrorListener(DeviceErrorListener l){
		deviceErrorListeners.remove(l);
	}
	
	public String[] getAllConnectedResStrings(){
		String[] devs = null;
		try {
			semaphoreReadyList.acquire();
			// With no ready devices the result is null rather than an empty array; new and booting
			// ids are never included.
			if(readyDevices.size() > 0){		
				devs = new String[readyDevices.size()];
				for(int i=0; i < readyDevices.size();i++){
					devs[i] = readyDevices.get(i);
				}
			}
			semaphoreReadyList.release();
		} catch (InterruptedException e) {			
			e.printStackTrace();
			// An interrupted wait also yields null.
			devs = null;
		}		
		return devs;
	}
//ConnectionController functions	
	public void StopManager(Context context){
		for(int i=0; i<connectionController.length;i++){
			// Only the controllers' services are unregistered; the polling thread keeps running.
			connectionController[i].UnregisterServices(context);
		}
	}
	
	public void ResumeManager(Context context){
		for(int i=0; i<connectionController.length;i++){
			// Services are registered before each controller scans, with a fixed 100 timeout.
			connectionController[i].RegisterServices(context);
			connectionController[i].ScanAllDevices(100);
		}
	}
	
	public void ScanNewDevices(int timeout){
		for(int i=0; i<connectionController.length;i++){
			connectionController[i].ScanAllDevices(timeout);
		}
	}
	
	public void EnableBackgroundScan(){
		for(int i=0; i<connectionController.length;i++){
			connectionController[i].EnableBackgroundScan();
		}
	}
	
	public void DisableBackgroundScan(){
		for(int i=0; i<connectionController.length;i++){
			connectionController[i].DisableBackgroundScan();			
		}
	}
	
// CALL CALLBACK
	private void CallDeviceChangeListener(String dev, int action){
		// Listeners run on the caller's thread in the order added; one that throws stops the rest.
		for(int i=0;i<deviceChangeListeners.size();i++){
			deviceChangeListeners.get(i).onDeviceChange(dev,action);
		}
	}
	private void CallDeviceServiceRequestListener(String dev, char statusByte){
		for(int i=0;i<deviceServiceRequestListeners.size();i++){
			deviceServiceRequestListeners.get(i).onDeviceServiceRequest(dev,statusByte);
		}
	}
	private void CallNewDataListener(String resID, String command, String data, JobID jobID){
		synchronized(lockCallNewData){
			for(int i=0;i<deviceNewDataListeners.size();i++){
				deviceNewDataListeners.get(i).onNewDataAvailable(resID, command, data, jobID);
			}
		}
	}
	private void CallDeviceErrorListener(String resID, int errorCode){
		for(int i=0;i<deviceErrorListeners.size();i++){
			deviceErrorListeners.get(i).onDeviceError(resID, errorCode);
		}
	}
	
}
