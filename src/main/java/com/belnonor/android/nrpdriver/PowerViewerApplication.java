/*
 * Holds process-wide state: the VISA session, the list of detected sensors, one measurement thread
 * per sensor, the theme choice and access to the sensor database. onCreate opens the default
 * resource manager; sensorList is filled through addToSensorList, and databaseLoadInfoToSensorList
 * then queries each device's identification, drops non-sensors and merges stored settings.
 * startAllThreads spawns a MeasureThread per entry. Both lists are guarded by lockLists; threads
 * report their end through messageHandler, and list changes are announced by a local broadcast.
 * Per-sensor operations address threads by their position in threadList.
 */
package com.belnonor.android.nrpdriver;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.Database.SensorInfoDataSource;
import com.belnonor.visadroid.ViSession;
import com.belnonor.visadroid.Visa;

import java.util.Iterator;
import java.util.LinkedList;

public class PowerViewerApplication extends Application{
    public static final int MAX_COUNT_SENSORS = 4;
    private static final String MSG_KEY = "ACTION";


    public Visa visa;
    public ViSession viMainSession;
    /**
     * Guards sensorList, threadList and database access; the lock is reentrant, so methods holding
     * it may call others that take it again.
     */
    final Object lockLists=new Object();

    private LinkedList<SensorInfo> sensorList = new LinkedList<SensorInfo>();
    private LinkedList<MeasureThread> threadList = new  LinkedList<MeasureThread>();
    
    private SensorInfoDataSource dataSource;
    
    /**
     * One-shot flag: set by keepThreadsAliveForNextKill, consumed and reset by the next
     * killAllThreads, which then stops nothing.
     */
    private boolean keepThreadsAlive=false;

    private boolean useLightTheme=true;

    @Override
    public void onCreate() {
        super.onCreate();
        initVisa();
        dataSource = new SensorInfoDataSource(this);
    }
    /*************************************************
     * GUI related functions
     ************************************************/
    public void setUseLightTheme(boolean val) {
        useLightTheme=val;
    }
    
    public boolean isUseLightTheme() {
        return useLightTheme;
    }
    
     public void keepThreadsAliveForNextKill() {
        keepThreadsAlive=true;
     }
     
     /*************************************************
      * functions to manage the sensorList and the threadList
      * The functions which only easy-cares data, are synchronized to the locker 'lockList'
      * all other fuctions will be synchronized on the mutliple-methodcalls-level
      ************************************************/
    public void clearSensorList(){
        synchronized(lockLists) {
            sensorList.clear();
        }
    }

	public void addToSensorList(SensorInfo info){
		synchronized(lockLists){
			sensorList.add(info);
		}
	}
	
	private void removeFromSensorList(SensorInfo info){
        synchronized(lockLists){
            sensorList.remove(info);
        }
	}

	/**
	 * Linear search by resource string; returns the first match, or null if none.
	 */
	public SensorInfo searchSensorInList(String resID){
		SensorInfo val=null;
		synchronized(lockLists){
			for(SensorInfo temp :sensorList){
				if(temp.getResString().equals(resID)){
					val=temp;
					break;
				}
			}
		}
		return val;
	}

	private SensorInfo getSensorFromList(int nr){
		SensorInfo val=null;
		synchronized(lockLists){
			// Callers must pass a non-negative index; only the upper bound is checked, and an
			// index too high returns null.
			if(nr<sensorList.size())
				val= sensorList.get(nr);
		}
		return val;
	}

	public int getSizeOfSensorList(){
		int val=0;
		synchronized(lockLists){
			val=sensorList.size();
		}
		return val;

	}

    public void startAllThreads(){
		synchronized (lockLists) {
			Iterator<SensorInfo> it = sensorList.iterator();
            // Threads are created only when the list is empty, so repeated calls never start a
            // second thread for the same sensor.
            if(threadList.isEmpty()) {
                while (it.hasNext()) {
                    SensorInfo info = it.next();
                    // Each thread gets the shared main session and messageHandler, through which
                    // it later reports that it died.
                    MeasureThread t = new MeasureThread(this, messageHandler, visa, viMainSession, info);
                    threadList.add(t);
                    t.start();
                }
            }
	    }
        // Notifies after releasing the lock, so receivers that query counts do not wait on it.
        notifyActivityUpdate();
	}

    public void killAllThreads(){
        synchronized (lockLists) {
            if(!keepThreadsAlive) {
                Iterator<MeasureThread> it = threadList.iterator();
                while (it.hasNext()) {
                    MeasureThread mt = it.next();
                    // killThread and interrupt both run first for every thread, so all stop in
                    // parallel before the joins wait for each in turn.
                    mt.killThread();
                    mt.interrupt();
                }

                for (int i = 0; i < threadList.size(); i++) {
                    try {
                        threadList.get(i).join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared only after all joins, so the next startAllThreads sees an empty list and
                // creates fresh threads.
                threadList.clear();
            } else {
                keepThreadsAlive = false;
            }
        }
        notifyActivityUpdate();
    }
	
	/**
	 * Only KILL_CAUSE_ERROR_OCCURED removes anything. The thread is found by thread id first, then
	 * by resource string. After a removal the method returns early, because
	 * removeThreadAndSensorInfo already notifies listeners.
	 */
	private void threadDied(long id,String myResID,int cause) {
		synchronized(lockLists) {
			MeasureThread mthread = null;
			if (cause == MeasureThread.KILL_CAUSE_ERROR_OCCURED) {            // only a thread that was disconnected is removed
				for (int i = 0; i < threadList.size(); i++) {
					if (threadList.get(i).getId() == id) {
						mthread = threadList.get(i);
						break;
					}
				}
				if (null != mthread) {
					removeThreadAndSensorInfo(mthread);
					return;
				} else {
					for (int i = 0; i < threadList.size(); i++) {
						if (threadList.get(i).getSensorInfo().getResString().equals(myResID)) {
							mthread = threadList.get(i);
							break;
						}
					}
					if (null != mthread) {
						removeThreadAndSensorInfo(mthread);
						return;
					}
				}
			}
		}
        // Reached only when nothing was removed, for other causes or an unknown thread, so
        // listeners are still told that something changed.
        notifyActivityUpdate();
	}

    private void removeThreadAndSensorInfo(MeasureThread mThread){
        synchronized (lockLists) {
			threadList.remove(mThread);
			sensorList.remove(mThread.getSensorInfo());
		}
        notifyActivityUpdate();
    }

    public int getNumberOfActiveSensors(){
		int val=0;
		synchronized (lockLists){
			val= threadList.size();
		}
        return val;
    }

    public int getMeasureModeFromThread(int threadNr){
		int val=-1;
		synchronized(lockLists){
			// Returns -1 for an index at or beyond the thread count; the index must not be
			// negative.
			if(threadNr < threadList.size()){
				val= threadList.get(threadNr).getSensorInfo().getMeasureMod();
			}
			else
				val=-1;
		}
		return val;
    }
    
    public void setMeasureModeForThread(int threadNr, int mode) {
		synchronized(lockLists){
			if(threadNr < threadList.size()){
				threadList.get(threadNr).getSensorInfo().setMeasureMod(mode);
			}
		}
    }

    public void forceTriggerOnThread(int threadNr) {
		synchronized (lockLists) {
			if (threadNr < threadList.size()) {
				threadList.get(threadNr).forceTrigger();
			}
		}
    }

	public void startZeroCalibOnThread(int threadNr) {
		synchronized (lockLists) {
			if (threadNr < threadList.size()) {
				threadList.get(threadNr).startZeroCalibration();
			}
		}
	}

	public boolean isZeroCalibReadyOnThread(int threadNr) {
		boolean val=false;
		synchronized (lockLists) {
			if (threadNr < threadList.size()) {
				val=threadList.get(threadNr).isZeroCalibrationReady();
			}
		}
		return val;
	}

	public boolean isZeroCalibErrorOnThread(int threadNr) {
		boolean val=false;
		synchronized (lockLists) {
			if (threadNr < threadList.size()) {
				val=threadList.get(threadNr).isZeroCalibError();
			}
		}
		return val;
	}

    /**
     * Returns null when no thread sits at the index; otherwise attaches the output to that thread
     * and returns its SensorInfo.
     */
    public SensorInfo registerOutputOnThread(int threadNr, MeasureOutput out){
		SensorInfo val=null;
		synchronized(lockLists){
			if(threadNr < threadList.size()){
				val=threadList.get(threadNr).getSensorInfo();
				threadList.get(threadNr).setOutputElement(out);
			}
		}
		return val;
    }

    public void unregisterOutputToThread(int threadNr){
		synchronized(lockLists){
			if(threadNr < threadList.size())
				threadList.get(threadNr).clearOutputElement();
		}
    }

	public void databaseUpdateSensor(int threadNr){
		synchronized(lockLists){
			if(threadNr < threadList.size()){
				SensorInfo info=threadList.get(threadNr).getSensorInfo();
				// Calls the SensorInfo overload while already holding lockLists; the nested lock
				// is reentrant.
				databaseUpdateSensor(info);
			}
		}
	}

	public void databaseUpdateSensor(SensorInfo info){

		synchronized(lockLists){
			// Opens and closes the data source around each single update, all under the lock.
			dataSource.open();
			dataSource.updateSensor(info);
			dataSource.close();
		}
	}
    
    public void databaseLoadInfoToSensorList() {
 
        dataSource.open();
        
		synchronized(lockLists) {

			// The size is read again on each pass because entries may be removed inside the loop.
			for (int i = 0; i < getSizeOfSensorList(); i++) {
				SensorInfo info = getSensorFromList(i);
				String id = getUniqueSensorID(info);
				if (id.isEmpty()) {
					removeFromSensorList(info);          // no ID read, not a sensor! remove
					// After removal the next entry shifts into slot i; stepping back keeps it from
					// being skipped. With [a, b, c] and a removed at i=0, i becomes -1, then 0,
					// which now holds b.
					i--;
				} else {
					info.setUniqueID(id);

					String name = "";
					// Takes the text after the first comma as the display name: for "X,Y,Z" the
					// index is 2 and the name is "Y,Z". With no comma, indexOf gives -1, the index
					// is 0 and the whole ID is used.
					int index = id.indexOf(",") + 1;
					if (index < id.length())
						name = id.substring(index);
					info.setName(info.getResString() + " (" + name + ")");

					SensorInfo sens = dataSource.findSensor(info.getUniqueID());

					if (sens == null) {
						dataSource.saveSensorInfo(info);
					} else {
						// The selection held in memory wins over the stored one: if updateInfo
						// changes it, the earlier value is restored and written back.
						boolean selectedNow=info.isSelected();
						info.updateInfo(sens);
						if(selectedNow!=info.isSelected()){   // selection state was changed
							info.setSelected(selectedNow);
							dataSource.updateSensor(info);
						}

					}
				}
			}
		}
		dataSource.close();
    }

	public String getSensorNameFromThread(int threadNr){
		String val="";
		synchronized (lockLists) {
			if (threadNr < threadList.size()) {
				val = threadList.get(threadNr).getSensorInfo().getName();
			}
		}
		return val;
	}


    /***************************************
     * Callback function
     **************************************/
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // Runs on the thread that created the Handler, which for an Application field is the
            // main thread, so threadDied never runs on a measurement thread.
            if( bundle.getString(MSG_KEY).equals("THREAD_DIED")) {
                long id= bundle.getLong("THREAD_ID");
                String myresID=bundle.getString("THREAD_RESID");
                int cause=bundle.getInt("CAUSE");
                threadDied(id, myresID, cause);
            }
        }
    };

    /*******************************************
     * INIT functions
     ********************************************/

	private void initVisa(){
		 visa= Visa.Create(this);
        if(viMainSession==null)
            viMainSession=new ViSession();

        // viMainSession becomes the parent session for every device opened in
        // getUniqueSensorIDFromSensor and by each MeasureThread.
        visa.viOpenDefaultRM(viMainSession);
        visa.viResume(this);
	}

	/*******************************************
	 * Notification functions
	 ********************************************/
    private void notifyActivityUpdate() {
        // The action and the "message" text must match the IntentFilter and the string check in
        // MeasureActivity's receiver.
        Intent intent = new Intent("com.belnonor.android.nrpdriver.ThreadsListChanged");
        intent.putExtra("message", "Threadlist Changed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

	/*******************************************
	 * get Sensor ID
	 ********************************************/
	private String getUniqueSensorID(SensorInfo info) {
		String id;
		// A stored non-empty ID is reused without talking to the device; only a null or empty ID
		// triggers a device query.
		if (info.getUniqueID() == null || info.getUniqueID().length() <= 0)
			id = getUniqueSensorIDFromSensor(info);
		else
			id = info.getUniqueID();
		return id;
	}

	private String getUniqueSensorIDFromSensor(SensorInfo sensorInfo) {
		boolean isSensor=false;
		String id="";
		int ipos;
		ViSession vi=new ViSession();
		StringBuffer retbuf=new StringBuffer();

        /* open session to device */
		int r= visa.viOpen(viMainSession,sensorInfo.getResString(), 0, 1000, vi);
		// Any other return means the device could not be opened, and an empty ID is returned.
		if(r==Visa.VI_SUCCESS){
			visa.viClear(vi);
		/* read line */
			visa.viWrite(vi,"*IDN?\n","*IDN?\n".length());
			visa.viRead(vi,retbuf);
			visa.viClose(vi);

			// isSensor
			id=retbuf.toString();
			// Matching uses an upper-cased copy. The reply must be at least 15 characters, contain
			// three fixed substrings, and have exactly four comma-separated fields.
			id = id.toUpperCase();
			if(id.length()<15)
				isSensor=false;
			else if (false == id.contains("ROHDE"))
				isSensor = false;
			else if (false == id.contains("SCHWARZ"))
				isSensor = false;
			else if (false == id.contains("NRP"))
				isSensor = false;
			else {
                String[] substr = id.split(",");
                int cnt = substr.length - 1;    // 3 x ','
                isSensor = cnt == 3;
            }


			if(isSensor) {
				// delete version of ID for unique sensor ID
				ipos = id.lastIndexOf(",");
				// The position of the last comma, found in the upper-cased copy, is cut from the
				// original buffer, so the ID keeps the device's casing and drops its last field.
				// "A,B,C,D" becomes "A,B,C".
				retbuf.delete(ipos, retbuf.length());
				id = retbuf.toString().trim();
			} else {
				// An empty ID marks the device as not a sensor; databaseLoadInfoToSensorList then
				// removes it from the list.
				id = "";
			}
		}
		return id;
	}
	/*******************************************************************************************/
}
