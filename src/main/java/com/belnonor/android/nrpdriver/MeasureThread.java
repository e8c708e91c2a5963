/*
 * Drives one power sensor over a VISA session from its own thread, using a state machine that
 * opens the device, pushes settings, starts a measurement, polls for its end, then fetches and
 * publishes the result, with zero calibration and forced triggers arriving as queued events. Each
 * pass of run takes the head of eventQueue, maps it through dispatchEvents to the next state, then
 * does that state's device I/O, which usually queues the next event. Other threads call
 * forceTrigger, startZeroCalibration, killThread and setOutputElement. semForceTrig keeps
 * forceTrigger out of a running pass, and lock_measureOutput guards the output target. Changed
 * settings are written one by one and checked against the device error queue, and the sensor's own
 * value is read back when a write is rejected. On exit the thread detaches its handler and output
 * and posts a THREAD_DIED message carrying the kill cause.
 */
package com.belnonor.android.nrpdriver;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.DataObjects.SettingsContAv;
import com.belnonor.android.nrpdriver.DataObjects.SettingsTrace;
import com.belnonor.android.nrpdriver.DataObjects.UnitCalculation;
import com.belnonor.visadroid.JobID;
import com.belnonor.visadroid.ViHandler;
import com.belnonor.visadroid.ViSession;
import com.belnonor.visadroid.Visa;

import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Implements ViHandler so that VISA exception events reach onDeviceEvent, which ends the thread
 * with an error cause.
 */
public class MeasureThread extends Thread implements ViHandler {
	private static final boolean EN_DEBUG_STATUS_OUT	= false ;
	private static final boolean EN_DEBUG_OUT			= false ;
	
	/**
	 * State codes are only compared in run and dispatchEvents, so they only need to be distinct.
	 */
	private static final int STATE_OPEN_DEVICE			= 1 ;
	private static final int STATE_ZERO_CALIB_INIT		= 2 ;
	private static final int STATE_UPDATE_SETTINGS		= 3 ;
	private static final int STATE_MEASURING			= 4 ;
	private static final int STATE_MEASURE_READY		= 5 ;
	private static final int STATE_FORCE_TRIGGER		= 6 ;
	private static final int STATE_MEASURE_START		= 7 ;
	private static final int STATE_ZERO_CALIB_WAIT		= 8 ;
	
	/**
	 * number of milliseconds for the timeout during zeroCalibration is waiting
	 */
	public static int TIMEOUT_CALIB			= 20000 ;
	
	/**
	 * Event codes are queued in eventQueue and matched in dispatchEvents; they must differ from
	 * each other.
	 */
	private static final int EVENT_OPEN_READY 			= 1 ;
	private static final int EVENT_ZERO_CALIB_READY 	= 2 ;
	private static final int EVENT_UPDATE_SETTINGS_READY	= 3 ;
	private static final int EVENT_START_MEASURING		= 4 ;
	private static final int EVENT_FORCE_TRIGGER		= 5 ;
	private static final int EVENT_FORCE_TRIGGER_READY	= 6 ;
	private static final int EVENT_MEASURING_READY		= 7 ;
	private static final int EVENT_ZERO_CALIB			= 8 ;
	private static final int EVENT_MEASURE_INIT_READY	= 9 ;
	private static final int EVENT_MEASURE_COMPLETED	= 10 ;
	private static final int EVENT_ZERO_CALIB_INIT_READY= 11 ;
	private static final int EVENT_MEASURE_MODE_SWITCHED= 12 ;
	
	/**
	 * Both error kinds end the thread through errorOccured.
	 */
	private static final int ERROR_EVENT_NUMBER_FORMAT	= 1	;
	private static final int ERROR_EVENT_DEVICE_ERROR	= 2 ;	
	
	/**
	 * Sent as CAUSE in the THREAD_DIED message.
	 */
	public static final int KILL_CAUSE_ERROR_OCCURED	= 1 ;
	public static final int KILL_CAUSE_KILLED_EXTERN	= 2 ;
	
	
	/**
	 * Compared with sensorInfo.getMeasureMod() to choose between single averaged values and trace
	 * arrays.
	 */
	public static int MEASURE_MOD_CONTAV				= 0 ;	
	public static int MEASURE_MOD_TRACE					= 1 ;	
	
	private static int S_PARAM_START_INDEX				= 1000 ;	
	
	SensorInfo sensorInfo ;

	Handler messageHandler ;

	PowerViewerApplication mApp ;
	
	private Visa visa;
	private ViSession mainSession;
	private ViSession vi;
	/**
	 * Stays KILLED_EXTERN unless an open failure or errorOccured sets the error cause before the
	 * loop ends.
	 */
	private int killCause			= KILL_CAUSE_KILLED_EXTERN ;
	/**
	 * Holds 0 until run starts; isZeroCalibrationReady reads it from the caller's thread.
	 */
	private int sensorState			= 0 ;
	/**
	 * FIFO of pending events; run consumes at most the head per pass, and both run and the public
	 * request methods append to it.
	 */
	private Vector<Integer> eventQueue = new Vector<Integer>() ;
	private boolean zeroCalibError	= false ;
	private boolean deviceDisconnected = false ;

	/**
	 * Output target for results and notifications; null when nothing is attached, in which case
	 * results are dropped.
	 */
	private MeasureOutput measureOutput = null ;
	private final Object lock_measureOutput = new Object() ;
	
	/**
	 * Loop condition of run; the loop only sees it after the current pass and its 10 ms sleep
	 * finish.
	 */
	private boolean killThread		= false ;
	/**
	 * Single permit that run holds for a whole pass, so forceTrigger can only queue its event
	 * between passes.
	 */
	Semaphore semForceTrig			= new Semaphore(1) ;
	
	/**
	 * Does not touch the device; run opens it. Names longer than 4 characters set the thread name
	 * to "M" plus the first three characters, so "ABCDEF" gives "MABC", while shorter names keep
	 * the default thread name.
	 */
	public MeasureThread (PowerViewerApplication app, Handler messageHandler, Visa visa, ViSession session, SensorInfo sensorInfo) {
		this.visa = visa ;
		mainSession = session ;
		this.sensorInfo  = sensorInfo ;
		this.mApp = app ;
		this.messageHandler = messageHandler ;
		if (sensorInfo.getName().length() > 4) {
			setName ("M" + sensorInfo.getName().substring(0, 3)) ;
		}	
	}
	
	public void run() {
		   // Empty session object that viOpen fills; all later I/O of this thread goes through it.
		   vi = new ViSession() ;
		   // One buffer shared by every helper; each helper clears it before use, so no reply
		   // survives from one helper to the next unless it is returned on purpose.
		   StringBuffer retbuf = new StringBuffer() ;
		   sensorState = STATE_OPEN_DEVICE ;
		   while (!killThread){
			   try {		
				   semForceTrig.acquire() ;
				   // Only the head event is taken per pass and then removed; a result of -1 means
				   // the event has no meaning in this state, so it is dropped and the state stays.
				   if (eventQueue.size() > 0) {
					   int state = dispatchEvents(sensorState, eventQueue.get(0)) ;
					   eventQueue.remove(0) ;
					   if (state > 0) {
						   sensorState = state ;
					   }
				   }
				   
				   switch (sensorState) { 
				   case STATE_OPEN_DEVICE:	
					   // Opens the resource named by sensorInfo on mainSession with a 10000 open
					   // timeout; failure ends the thread with the error cause.
					   int r = visa.viOpen(mainSession, sensorInfo.getResString(), 0, 10000, vi) ;
					   if (r != Visa.VI_SUCCESS) {
						   deviceDisconnected = true ;
						   killCause = KILL_CAUSE_ERROR_OCCURED ;
						   killThread() ;
					   } else {
						   // The error handler goes in before any command, so a device exception
						   // during setup already ends the thread.
						   registerErrorReceiver() ;
						   resetSensor(retbuf) ;
						   this.loadSensorSystemInfo(retbuf) ;
						   String[] sparams = loadSParamListFromSensor(retbuf) ;
						   sensorInfo.setsParams(sparams) ;
						   // Marking every setting changed and flagging a mode switch makes the
						   // first STATE_UPDATE_SETTINGS pass reset the sensor and write every
						   // setting.
						   sensorInfo.getSettingsTrace().allSettingsChanged() ;
						   sensorInfo.getSettingsContAv().allSettingsChanged() ;		
						   sensorInfo.setMeasureModeSwitched() ;
						   visa.viClear(vi) ;
						   eventQueue.add(EVENT_OPEN_READY) ;
					   }
					   break ;
				   case STATE_ZERO_CALIB_INIT:
					   zeroCalibration() ;
					   // Pending events such as a forced trigger or mode switch are discarded
					   // here, so only the ready event decides the next state.
					   eventQueue.clear() ;
					   eventQueue.add(EVENT_ZERO_CALIB_INIT_READY) ;
					   break ;
				   case STATE_ZERO_CALIB_WAIT:
					   zeroCalibError = false ;
					   // make zero Calibration blocking function; the reply may take up to TIMEOUT_CALIB
					   int tmpTimeout = vi.getTimeout() ;
					   vi.setTimeout(TIMEOUT_CALIB) ;
					   // Reads the *OPC? reply that zeroCalibration requested; the raised timeout
					   // lets this read wait for the calibration.
					   visa.viRead(vi, retbuf) ;
					   vi.setTimeout(tmpTimeout) ;
	
					   retbuf.setLength(0) ;
					   // The reply content is ignored; calibration counts as failed when the error
					   // queue reply lacks "no error", which also covers an empty reply.
					   String errorStat = getErrorMessage(retbuf) ;
					   if (!errorStat.toLowerCase().contains("no error")) {
						   zeroCalibError = true ;
					   }
					   eventQueue.add(EVENT_ZERO_CALIB_READY) ;
					   break ;
				   case STATE_UPDATE_SETTINGS:
					   boolean unsupportedMeasureMode = false ;
					   // A mode switch resets the sensor, so everything after sensorInit
					   // re-applies state that the reset cleared.
					   if (sensorInfo.isModeSwitched()) {
						   sensorInfo.clearModeSwitched() ;
						   sensorInit(retbuf) ;
						   setSensorTriggerHystdB	(retbuf, 0.5) ; 
						   if (sensorInfo.getMeasureMod() == MEASURE_MOD_TRACE) {
							   // When trace mode is refused, the mode falls back to averaging and
							   // this pass ends without the ready event, so STATE_UPDATE_SETTINGS
							   // runs again on the next pass.
							   if (!sensorSwitchToTrace(retbuf)) {
								   unsupportedMeasureMode = true	;
								   sensorInfo.setMeasureMod(MEASURE_MOD_CONTAV) ;
								   callIllegalMeasureMod() ;
							   }
						   }	   
						   // Stores sensorInfo in the database on a background AsyncTask, so this
						   // thread does not wait for it.
						   this.updateDatabaseMeasureMode()	 ;
					   }
					   if (!unsupportedMeasureMode) {
						   if (sensorInfo.getMeasureMod() == MEASURE_MOD_CONTAV) {
							   initContavMode(retbuf) ;
						   } else {
							   // The trigger level is only read back when some trace setting was
							   // written in this pass.
							   if (initTraceMode(retbuf)) {
								   checkChangedTraceTriggerLevel(retbuf) ;	
							   }								   
						   }
						   eventQueue.add(EVENT_UPDATE_SETTINGS_READY) ;
					   }
					   break ;
				   case STATE_MEASURING:
					   // A mode switch wins over a finished measurement; otherwise the loop polls
					   // the ready bit and, while it waits, pushes any settings changed meanwhile.
					   if (sensorInfo.isModeSwitched()) {
						   eventQueue.add(EVENT_MEASURE_MODE_SWITCHED) ;
					   } else if (this.isMeasureReady(retbuf)) {
						   eventQueue.add(EVENT_MEASURING_READY) ;
					   } else {
						   if (!sensorInfo.isModeSwitched()) {
							   if (sensorInfo.getMeasureMod() == MEASURE_MOD_CONTAV) {
								   initContavMode(retbuf) ;
							   } else {
								   if (initTraceMode(retbuf)) {
									   checkChangedTraceTriggerLevel(retbuf) ;			
								   }								   
							   }	
						   }
					   }
					   break ;
				   case STATE_MEASURE_START:
					   // The reply is ignored; in SCPI reading an event register clears it, so a
					   // ready bit left from an earlier measurement cannot end the new one at
					   // once.
					   this.isMeasureReady(retbuf) ;
					   visa.viWrite(vi, "INIT:IMM\n", "INIT:IMM\n".length()) ;
					   eventQueue.add(EVENT_MEASURE_INIT_READY) ;
					   break ;
				   case STATE_MEASURE_READY:
					   // Returns the same buffer holding the FETCH? reply, which updateGUI parses
					   // before it is cleared.
					   retbuf = this.fetchMeasureResult(retbuf) ;
					   updateGUI(retbuf) ;
					   retbuf.setLength(0) ;					   
					   if (sensorInfo.getMeasureMod() == MEASURE_MOD_CONTAV) {
						   // Counts below 3 select automatic averaging in setAverageCount, so the
						   // count the sensor chose is read and passed to the output; an
						   // unparsable count ends the thread.
						   if (sensorInfo.getSettingsContAv().getAverageCount() < 3) {
							   loadAverageCountFromSensor(retbuf) ;
							   if (retbuf.length() > 0) {
								   try {
									   double count = Double.parseDouble(retbuf.toString()) ;
									   updateAverageCount(count) ;
								   } catch (NumberFormatException e) {
									   deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;
								   }
							   }
							   retbuf.setLength(0) ;	
						   }
					   }
					   eventQueue.add(EVENT_MEASURE_COMPLETED) ;
					   break ;
				   case STATE_FORCE_TRIGGER:
					   visa.viWrite(vi, "trig:imm\n", "trig:imm\n".length()) ;
					   // Returns to measuring directly, without an event, because dispatchEvents
					   // has no other transition out of STATE_FORCE_TRIGGER.
					   sensorState = STATE_MEASURING ;
					   break ;
				   }
				   
			   } catch (InterruptedException e) {
				   // An interrupt while waiting for the permit is only logged and the loop goes
				   // on.
				   e.printStackTrace();
			   } catch (NullPointerException nex) {
				   nex.printStackTrace();
				   // Any NullPointerException in a pass ends the thread with whatever kill cause
				   // is set at that moment.
				   killThread() ;
			   }
			   finally {
				   // Released in finally so forceTrigger never waits forever after an exception in
				   // a pass.
				   semForceTrig.release() ;
			   }
			   try {
				   // The pause between passes also lets forceTrigger take the permit; an interrupt
				   // here leaves the loop at once.
				   Thread.sleep(10) ;
			   } catch (InterruptedException e) {
				   e.printStackTrace();
				   break;
			   }
		   }
		   // Teardown order: detach the VISA handler, tell the output about the disconnect under
		   // the lock, detach the output, then report the thread's end.
		   unregisterErrorReceiver() ;
		   synchronized (lock_measureOutput) {
			   if (measureOutput != null) measureOutput.onDisconnect() ;
		   }
		   unregisterErrorReceiver() ;
		   clearOutputElement() ;
		   threadReadyDied(killCause) ;
	}
	
	/**
	 * Queries SYST:MINP?, strips quotes and stores the result as the minimum trace value;
	 * initTraceMode calls this after each offset or S-parameter change, and an unparsable reply
	 * ends the thread.
	 */
	private void loadMinPowerFromSensor(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		this.write ("SYST:MINP?\n", retbuf, false) ;
		visa.viRead(vi, retbuf) ;
		try {
			double power = Double.parseDouble(retbuf.toString().replace("\"", "")) ;
			settings.setMinTraceValue(power) ;
		} catch (NumberFormatException e) {
			deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
		}
		retbuf.setLength(0) ;
	}
	
	private void updateDatabaseMeasureMode() {
		new LoadSensorInfoToDB().execute();
	}
	
	/**
	 * Maps a state and event to the next state, or to -1 when the event has no meaning in that
	 * state. STATE_MEASURE_READY moves to STATE_UPDATE_SETTINGS for every event that is not
	 * listed. STATE_FORCE_TRIGGER accepts only a zero request.
	 */
	private int dispatchEvents(int currentState, int event) {
		// -1 is the "no transition" result that run ignores.
		int newState = -1 ;
		switch (currentState) {
		case STATE_OPEN_DEVICE:
			switch (event) {
			case EVENT_OPEN_READY:
				newState = STATE_UPDATE_SETTINGS ;
				break;
			}
			break;
		case STATE_ZERO_CALIB_INIT:
			switch (event) {
			case EVENT_ZERO_CALIB_INIT_READY:
				newState = STATE_ZERO_CALIB_WAIT ;
				break;
			}
			break;
		case STATE_ZERO_CALIB_WAIT:
			switch (event) {
			case EVENT_ZERO_CALIB_READY:
				newState = STATE_UPDATE_SETTINGS ;
				break;
			}
			break;
		case STATE_UPDATE_SETTINGS:
			switch (event) {
			case EVENT_ZERO_CALIB:
				newState = STATE_ZERO_CALIB_INIT ;
				break;
			case EVENT_UPDATE_SETTINGS_READY:
				newState = STATE_MEASURE_START ;
				break;
			}
			break;
		case STATE_MEASURE_START:
			switch (event) {
			case EVENT_ZERO_CALIB:
				newState = STATE_ZERO_CALIB_INIT ;
				break;
			case EVENT_MEASURE_INIT_READY:
				newState = STATE_MEASURING ;
				break;
			case EVENT_MEASURE_MODE_SWITCHED:
				newState = STATE_UPDATE_SETTINGS ;
				break;
			}
			break;
		case STATE_MEASURING:
			switch (event) {
			case EVENT_MEASURE_MODE_SWITCHED:
				newState = STATE_UPDATE_SETTINGS ;
				break;
			case EVENT_ZERO_CALIB:
				newState = STATE_ZERO_CALIB_INIT ;
				break;
			case EVENT_MEASURING_READY:
				newState = STATE_MEASURE_READY ;
				break;
			case EVENT_FORCE_TRIGGER:
				newState = STATE_FORCE_TRIGGER ;
				break;
			}
			break;
		case STATE_MEASURE_READY:
			newState = STATE_UPDATE_SETTINGS ;
			switch (event) {
			case EVENT_ZERO_CALIB:
				newState = STATE_ZERO_CALIB_INIT ;
				break;
			case EVENT_MEASURE_MODE_SWITCHED:
				newState = STATE_UPDATE_SETTINGS ;
				break;
			case EVENT_MEASURE_COMPLETED:
				newState = STATE_UPDATE_SETTINGS ;
				break;
			}
			break;
		case STATE_FORCE_TRIGGER:
			// the run loop switches back to STATE_MEASURING by itself
			switch (event) {
			case EVENT_ZERO_CALIB:
				newState = STATE_ZERO_CALIB_INIT ;
				break;
			}
			break;
		}
		return newState ;
	}
	
	/**
	 * Reads the sensor's trigger level and adopts it when it differs and the user has no pending
	 * change; a pending change wins and is written on a later pass. Example: local -20, sensor
	 * -18, no pending change, so the setting becomes -18 and the output is told.
	 */
	private void checkChangedTraceTriggerLevel(StringBuffer retbuf) {
		double aktLevel = sensorInfo.getSettingsTrace().getTriggerLevel() ;
		double sensLevel = this.getTriggerLevelFromSensor(retbuf, aktLevel) ;
		if (aktLevel != sensLevel) {
			if (!sensorInfo.getSettingsTrace().isTriggerLevelChanged()) {
				sensorInfo.getSettingsTrace().setTriggerLevel(sensLevel) ;
				if (measureOutput != null) measureOutput.updateTriggerLevel() ;
			}
		} 		
	}
	
	/**
	 * An empty or unparsable reply returns oldVal.
	 */
	private double getTriggerLevelFromSensor(StringBuffer retbuf, double oldVal) {
		double val = oldVal ;
		retbuf.setLength(0) ;
		this.write ("TRIG:LEV?\n", retbuf, false) ;
		visa.viRead(vi, retbuf) ;
		if (retbuf.length() > 0) {
			try {
				val = Double.parseDouble(retbuf.toString()) ;
			} catch (NumberFormatException e) {
				// Unparsable text keeps the previous level, unlike most readers here, which end
				// the thread.
				val = oldVal ;
			}	
		}
		retbuf.setLength(0) ;
		return val ;
	}
	
	/**
	 * The raw reply is stored whole as the system info; S-parameter helpers call this again so the
	 * info follows the new correction state.
	 */
	private void loadSensorSystemInfo(StringBuffer retbuf) {
		retbuf.setLength(0) ;
		visa.viWrite(vi, "SYST:INFO?\n", "SYST:INFO?\n".length()) ;
		visa.viRead(vi, retbuf) ;
		sensorInfo.setSystemInfo(retbuf.toString()) ;
		retbuf.setLength(0) ;
	}
	
	private String[] loadSParamListFromSensor(StringBuffer retbuf) {
		StringBuffer sb = new StringBuffer() ;
		retbuf.setLength(0) ;
		this.write ("SENS:CORR:SPD:LIST?\n", retbuf, false) ;
		visa.viRead(vi, retbuf) ;		
		String readStr = retbuf.toString() ;
		String[] ss = null ;
		// The list is parsed only when splitting on ':' yields at least two pieces, that is, a
		// colon followed by more text; otherwise null is returned and stored in sensorInfo.
		if (readStr.split(":").length -1 >= 1) {
			ss = parseSParamList(readStr) ;
			retbuf.setLength(0) ;
		}
		return ss ;		
	}
	
	/**
	 * Turns the S-parameter list reply into one entry per element, accepting either a single
	 * quoted block of newline-separated lines or comma-separated quoted items.
	 */
	private String[] parseSParamList(String inp) {
		String[] erg ;
		int counter = 0 ;
		for (int i = 0; i < inp.length(); i++) {
			if (inp.charAt(i) == '"') counter++ ;
		}
		// Example for the first form: a quote, "1:A", a newline, "2:B", a quote and a newline give
		// ["1:A", "2:B"]. The quote test makes sure the string is at least two characters long
		// before charAt is called.
		if (counter == 2 && inp.charAt(0) == '"' && inp.charAt(inp.length() - 2) == '"' && inp.charAt(inp.length() - 1) == '\n') {
			// single quoted block with newline separated entries
			erg = inp.substring(1, inp.length() - 2).split("\n") ;
		} else {
			StringBuilder stb = new StringBuilder(inp) ;
			boolean inString = false ;
			char c ;
			for (int i = 0; i < inp.length(); i++) {
				c = inp.charAt(i) ;
				if (c == '"') {
					if (inString == false) {
						inString = true ;
					} else {
						inString = false ;
					}
				} else if (c == ',' && !inString) {
					// Commas inside quotes are kept. The builder has the same length as inp, so
					// index i points to the same character in both. Example: "1:A","2:B" followed
					// by a newline gives ["1:A", "2:B"].
					stb.setCharAt(i, '\n') ;	
				}
			}
			Vector<String> ergVec = new Vector<String>()  ;
			String[] splitArr = stb.toString().split("\n") ;
			for (int i = 0; i < splitArr.length; i++) {
				splitArr[i] = splitArr[i].trim() ;
				splitArr[i] = splitArr[i].replace("\"", "") ;
				splitArr[i] = splitArr[i].trim() ;
				// Entries that are empty after trimming and removing quotes are dropped, so a
				// trailing newline adds no entry.
				if (splitArr[i].length() > 0) ergVec.add(splitArr[i]) ;
			}
			erg = ergVec.toArray(new String[ergVec.size()]) ;		
		}
		return erg ;
	}
	
	private StringBuffer fetchMeasureResult(StringBuffer retbuf) {
		retbuf.setLength(0) ;
		visa.viWrite(vi, "FETCH?\n", "FETCH?\n".length()) ;
		visa.viRead(vi, retbuf) ;
		return retbuf ;
	}
	
	/**
	 * Leaves the reply in retbuf for the caller to parse.
	 */
	private void loadAverageCountFromSensor(StringBuffer retbuf) {
		retbuf.setLength(0) ;
		visa.viWrite(vi, "SENS:AVER:COUNT?\n", "SENS:AVER:COUNT?\n".length()) ;
		visa.viRead(vi, retbuf) ;	
	}
	
	private void updateAverageCount(double avgCount) {
		synchronized (lock_measureOutput) {
			if (measureOutput != null) measureOutput.updateAverageCount(avgCount) ;
		}
	}
	
	/**
	 * A trace reply is a comma list passed as an array, and a parse failure there ends the thread;
	 * an averaged reply is a single float, and a bad one is skipped.
	 */
	private void updateGUI(StringBuffer retbuf) {
		synchronized(lock_measureOutput) {
			if (measureOutput != null) {
				if (sensorInfo.getMeasureMod() == MEASURE_MOD_TRACE) {
					if (retbuf.length() > 0) {
						Double[] arr = convertStringToDoubleArray(retbuf.toString()) ;
						if (arr != null) measureOutput.updateValueArray(arr) ;
					} 
				} else {
					if (retbuf.length() > 0) {
						try {
							float val = Float.valueOf(retbuf.toString()) ;
							measureOutput.updateValue(val) ;
						} catch (NumberFormatException e) {
							// unparsable reading is skipped
						}
					} 
				}
			} 			
		}	
	}
	
	private void zeroCalibration() {
		// abort stops any running measurement, and *CLS empties the error queue so the SYST:ERR?
		// read after calibration reports only calibration errors. The *OPC? reply is read in
		// STATE_ZERO_CALIB_WAIT, not here, and the timeout change here only covers the write.
		visa.viWrite(vi, "abort\n", "abort\n".length()) ;
		visa.viWrite(vi, "*CLS\n", "*CLS\n".length()) ;
		int tmpTimeout = vi.getTimeout() ;
		vi.setTimeout(TIMEOUT_CALIB);
		visa.viWrite(vi, "cal:zero:auto once;*OPC?\n", "cal:zero:auto once;*OPC?\n".length()) ;
		vi.setTimeout(tmpTimeout);
	}
	
	/**
	 * Callable from any thread; closing vi makes pending I/O in run fail, and the loop ends after
	 * the current pass with the kill cause left as it was.
	 */
	public void killThread() {
		killThread = true ;
		deviceDisconnected = true ;
		visa.viClose(vi) ;
	}
	
	private void errorOccured() {
		killCause = KILL_CAUSE_ERROR_OCCURED ;
		killThread() ;
	}
	
	/**
	 * Called from run, so THREAD_ID is this thread's id; the receiver can match it with
	 * THREAD_RESID to tell which sensor stopped.
	 */
	private void threadReadyDied(int cause) {
		Message msg = messageHandler.obtainMessage() ;
		Bundle bundle = new Bundle () ;
		bundle.putString("ACTION", "THREAD_DIED") ;
		bundle.putLong("THREAD_ID", Thread.currentThread().getId()) ;
		bundle.putString("THREAD_RESID", sensorInfo.getResString()) ;
		bundle.putInt("CAUSE", cause) ;
		msg.setData(bundle) ;
		messageHandler.sendMessage(msg) ;
	}
	
	public void setOutputElement(MeasureOutput measureOutput) {
		synchronized (lock_measureOutput) {
			this.measureOutput = measureOutput ;
		}
	}

	public void clearOutputElement() {
		synchronized (lock_measureOutput) {
			measureOutput = null ;
		}
	}
	
	/**
	 * Waits for the permit, so the event is never added in the middle of a pass, and a second
	 * request is dropped while one is queued. It only takes effect in STATE_MEASURING; in other
	 * states dispatchEvents discards it when it reaches the head.
	 */
	public void forceTrigger () {	
		try {
			semForceTrig.acquire() ;
			if (!eventQueue.contains(EVENT_FORCE_TRIGGER)) {
				eventQueue.add(EVENT_FORCE_TRIGGER) ;
			}	
		} catch (InterruptedException e) {
			e.printStackTrace() ;
		} finally {
			semForceTrig.release() ;
		}
	}
	
	/**
	 * Accepted in every state except opening and the two calibration states; there the event is
	 * dropped when it reaches the head.
	 */
	public void startZeroCalibration() {
		eventQueue.add(EVENT_ZERO_CALIB) ;
	}
	
	/**
	 * True only when no request or ready event is queued and the state is not a calibration state.
	 * Example: right after startZeroCalibration it is false until EVENT_ZERO_CALIB_READY is
	 * consumed and the state moves to STATE_UPDATE_SETTINGS.
	 */
	public boolean isZeroCalibrationReady() {
		boolean con = false ;
		if (!(eventQueue.contains(EVENT_ZERO_CALIB) || eventQueue.contains(EVENT_ZERO_CALIB_READY))) {
			con = true ;
		}
		return (this.sensorState != STATE_ZERO_CALIB_WAIT && this.sensorState != STATE_ZERO_CALIB_INIT && con) ;
	}
	
	/**
	 * Only meaningful once isZeroCalibrationReady returns true.
	 */
	public boolean isZeroCalibError() {
		return zeroCalibError ;
	}
	
	public SensorInfo getSensorInfo() {
		return sensorInfo ;
	}
	
	/**
	 * Writes each changed averaging setting in a fixed order and clears its flag even when the
	 * sensor rejected the value; in that case the setting already holds the value read back.
	 */
	private void initContavMode(StringBuffer retbuf) {
		SettingsContAv settings = sensorInfo.getSettingsContAv() ;
		if (settings.isFrequencyChanged()) {
			sensorContAvSetFrequency(retbuf, settings) ;
			settings.setFrequencyChanged(false) ;
		}
		if (settings.isApertureTimeChanged()) {
			sensorContAvSetApertureTime(retbuf, settings) ;
			settings.setApertureTimeChanged(false) ;
		}
		if (settings.isDutyCycleChanged()) {
			sensorContAvSetDutyCycle(retbuf, settings) ;
			settings.setDutyCycleChanged(false) ;
		}
		if (settings.isUseDutyCycleChanged()) {
			sensorContAvSetDutyCycleStat (retbuf, settings) ;	
			settings.setUseDutyCycleChanged(false) ;
		} 
		if (settings.isOffsetChanged()) {
			sensorContAvSetOffset (retbuf, settings) ;
			settings.setOffsetChanged(false) ;
		}
		if (settings.isUseOffsetChanged()) {
			sensorContAvSetOffsetStat (retbuf, settings) ;
			settings.setUseOffsetChanged(false) ;
		}
		if (settings.issParamChanged()) {
			sensorContAvSetSParam (retbuf, settings) ;
			settings.setsParamChanged(false) ;
		}
		if (settings.isUseSParamChanged()) {
			sensorContAvSetSParamStat (retbuf, settings) ;
			settings.setUseSParamChanged(false) ;
		}
		if (settings.isAverageCountChanged()) {
			setAverageCount(settings.getAverageCount(), false) ;
			settings.setAverageCountChanged(false) ;
		}
	}
	
	/**
	 * Signals that the sensor rejected a value and the setting now holds the sensor's own value.
	 */
	private void callIllegalOutput () {
		if (measureOutput != null) measureOutput.onIllegalValue();
	}
	
	private void callIllegalMeasureMod() {
		if (measureOutput != null) measureOutput.inIllegalMeasureMod() ;
	}
	
	/**
	 * With restoreOnError the error queue is checked after the write. On an error, the header
	 * before the first space plus "?" is queried and the reply is left in retbuf; otherwise retbuf
	 * ends empty. Example: a rejected "SENS:FUNC \"XTIM:POW\"" sends "SENS:FUNC?". Callers treat a
	 * non-empty retbuf as "rejected, here is the current value".
	 */
	private void write(String cmd, StringBuffer retbuf, boolean restoreOnError) {
		retbuf.setLength(0) ;
		visa.viWrite(vi, cmd, cmd.length()) ;
		if (restoreOnError) {
			String err = getErrorMessage(retbuf) ;
			if (!err.toLowerCase().contains("no error")) {
				retbuf.setLength(0) ;
				String[] split = cmd.split(" ") ;
				if (split.length > 0) {
					visa.viWrite(vi, split[0] + "?\n", (split[0] + "?\n").length()) ;
					visa.viRead(vi, retbuf) ;
				}
			} else {
				retbuf.setLength(0) ;
			}	
		}
	}
	
	/**
	 * Returns true when any trace setting was written. Offset and S-parameter changes also reload
	 * the minimum trace power.
	 */
	private boolean initTraceMode(StringBuffer retbuf) {
		boolean ret = false ;
		SettingsTrace settings = sensorInfo.getSettingsTrace() ;
		if (settings.isFrequencyChanged()) {
			sensorTraceSetFrequency (retbuf, settings) ;
			settings.setFrequencyChanged(false) ;
			ret = true ;
		}
		if (settings.isTracePointsChanged()) {
			sensorTraceSetTracePoints (retbuf, settings) ;
			settings.setTracePointsChanged(false) ;
			ret = true ;
		}
		if (settings.isTraceTimeChanged()) {
			sensorTraceSetTraceTime(retbuf, settings) ;
			settings.setTraceTimeChanged(false) ;
			ret = true ;
		}
		if (settings.isTriggerLevelChanged()) {
			sensorTraceSetTriggerLevel (retbuf, settings) ;
			settings.setTriggerLevelChanged(false) ;
			ret = true ;
		}
		if (settings.isTriggerDelayChanged()) {
			sensorTraceSetTriggerDelay (retbuf, settings) ;
			settings.setTriggerDelayChanged(false) ;
			ret = true ;
		}
		if (settings.isDropoutTimeChanged()) {
			sensorTraceSetDropoutTime (retbuf, settings); 
			settings.setDropoutTimeChanged(false) ;
			ret = true ;
		}
		if (settings.isOffsetChanged()) {
			sensorTraceSetOffset (retbuf, settings) ;
			this.loadMinPowerFromSensor(retbuf, settings) ;
			settings.setOffsetChanged(false) ;
			ret = true ;
		}
		if (settings.isUseOffsetChanged()) {
			sensorTraceSetOffsetStat (retbuf, settings) ;
			this.loadMinPowerFromSensor(retbuf, settings) ;
			settings.setUseOffsetChanged(false) ;
			ret = true ;
		}
		if (settings.issParamChanged()) {
			sensorTraceSetSParam (retbuf, settings) ;
			this.loadMinPowerFromSensor(retbuf, settings) ;
			settings.setsParamChanged(false) ;
			ret = true ;
		}
		if (settings.isUseSParmChanged()) {
			sensorTraceSetSParamStat (retbuf, settings) ;
			this.loadMinPowerFromSensor(retbuf, settings) ;
			settings.setUseSParmChanged(false) ;
			ret = true ;
		}
		if (settings.isAverageCountChanged()) {
			setAverageCount(settings.getAverageCount(), true);
			settings.setAverageCountChanged(false) ;
			ret = true ;
		}
		return ret ;
	}
	
	private void setAverageCount (int averageCount, boolean initTrace) {
		int avrCount ;
		float nsr, mtime ;
		if (initTrace) {
			// trace: 2^averageCount averages
			visa.viWrite(vi, "SENS:AVER:COUN:AUTO OFF\n", "SENS:AVER:COUN:AUTO OFF\n".length()) ;
			visa.viWrite(vi, "SENS:TRAC:AVER:TCON mov\n", "SENS:TRAC:AVER:TCON mov\n".length()) ;
			// Example: averageCount 3 gives 2^3 = 8 averages.
			avrCount = (int)Math.pow(2, averageCount) ;
			visa.viWrite(vi, "SENS:TRAC:AVER:COUNT " + avrCount + "\n", ("SENS:TRAC:AVER:COUNT " + avrCount + "\n").length()) ;
			visa.viWrite(vi, "SENS:AVER:STAT ON\n", "SENS:AVER:STAT ON\n".length()) ;
		} else {
			// contav: 0..2 select automatic averaging by noise ratio, from 3 on 2^(averageCount-3) averages
			if (averageCount >= 3) {
				visa.viWrite(vi, "SENS:AVER:COUN:AUTO OFF\n", "SENS:AVER:COUN:AUTO OFF\n".length()) ;
				visa.viWrite(vi, "SENS:AVER:TCON mov\n", "SENS:AVER:TCON mov\n".length()) ;
				// Example: averageCount 5 gives 2^(5-3) = 4 averages.
				avrCount = (int)Math.pow(2, averageCount-3) ;
				visa.viWrite(vi, "SENS:AVER:COUNT " + avrCount + "\n", ("SENS:AVER:COUNT " + avrCount + "\n").length()) ;
				visa.viWrite(vi, "SENS:AVER:STAT ON\n", "SENS:AVER:STAT ON\n".length()) ;
			} else {
				visa.viWrite(vi, "SENS:AVER:reset\n", "SENS:AVER:reset\n".length()) ;
				visa.viWrite(vi, "SENS:AVER:COUNT:AUTO:TYPE nsr\n", "SENS:AVER:COUNT:AUTO:TYPE nsr\n".length()) ;
				visa.viWrite(vi, "SENS:AVER:COUNT:AUTO ON\n", "SENS:AVER:COUNT:AUTO ON\n".length()) ;
				visa.viWrite(vi, "SENS:AVER:TCON mov\n", "SENS:AVER:TCON mov\n".length()) ;
				visa.viWrite(vi, "SYST:RUTIME 0.1\n", "SYST:RUTIME 0.1\n".length()) ;
				nsr = 0 ;
				mtime = 0 ;
				// Table: 0 sends nsr 0.05 with mtime 1.0, 1 sends 0.01 with 3.0, and 2 sends 0.001
				// with 10.0; a value below 0 matches no case and sends 0.0 for both.
				switch (averageCount) {
				case 0:
					nsr = 0.05f ;
					mtime = 1 ;
					break;
				case 1:
					nsr = 0.01f ;
					mtime = 3 ;
					break;
				case 2:
					nsr = 0.001f ;
					mtime = 10 ;
					break;
				}
				visa.viWrite(vi, "sens:aver:count:auto:nsr " + nsr +"\n", ("sens:aver:count:auto:nsr " + nsr +"\n").length()) ;
				visa.viWrite(vi, "sens:aver:count:auto:mtime " + mtime+"\n", ("sens:aver:count:auto:mtime " + mtime +"\n").length()) ;
			}
		}	
	}
	
	private boolean isMeasureReady(StringBuffer retbuf) {
		boolean retVal = false ;
		retbuf.setLength(0) ;
		visa.viWrite(vi, "STAT:OPER:MEAS:EVEN?\n", "STAT:OPER:MEAS:EVEN?\n".length()) ;
		visa.viRead(vi, retbuf) ;
		if (retbuf.length() > 0) {
			// Tests bit 1 of the first character's code. For a single digit it matches the digit's
			// own bit 1: '2' is 50 and is ready, '0' is 48 and is not. sensorInit sets the
			// transition filters so that this bit latches.
			if ((retbuf.charAt(0) & 2) > 0) {
				retVal = true ;
			}	
		}	
		retbuf.setLength(0) ;
		return retVal ;
	}
	
	/**
	 * Returns an empty string when there is no reply; callers look for "no error", so an empty
	 * reply counts as an error.
	 */
	private String getErrorMessage(StringBuffer retbuf) {
		String ret = "" ;
		retbuf.setLength(0) ;
		visa.viWrite(vi,"SYST:ERR?\n","SYST:ERR?\n".length()) ;
		visa.viRead(vi, retbuf) ;
		if (retbuf.length() > 0) ret = retbuf.toString() ;
		retbuf.setLength(0) ;
		return ret ;
	}
	
	private Double[] convertStringToDoubleArray(String strg) {
		Double[] values = null ;
		// The first bad element rejects the whole array and ends the thread, so a partial trace is
		// never shown.
		String[] parts = strg.split(",") ;
		if (parts.length > 0) {
			values = new Double[parts.length] ;
			for (int i = 0; i< values.length; i++) {
				try {
					values[i] = Double.valueOf(parts[i]) ;
				} catch (NumberFormatException e) {
					deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;
					return null ;
				}	
				
			}
		}	
		return values ;
	}
	
	/**
	 * Installs this object as handler for exception events and enables handler delivery for them.
	 */
	private void registerErrorReceiver() {
		visa.viInstallHandler(vi, Visa.VI_EVENT_EXCEPTION, this, 0) ;
		visa.viEnableEvent(vi, Visa.VI_EVENT_EXCEPTION, Visa.VI_HNDLR, 0) ;
	}
	
	private void unregisterErrorReceiver() {
		visa.viUninstallHandler(vi, Visa.VI_EVENT_EXCEPTION, this, 0) ;
		visa.viDisableEvent(vi, Visa.VI_EVENT_EXCEPTION, Visa.VI_HNDLR) ;
	}
	
	private void sensorInit(StringBuffer retbuf) {
		retbuf.setLength(0) ;
		this.write("*RST\n", retbuf, false) ;
		this.write("*CLS\n", retbuf, false) ;
		// A negative transition filter of 2 with the positive filter at 0 latches bit 1 when the
		// measuring condition ends, which isMeasureReady polls.
		this.write("STAT:OPER:MEAS:NTR 2\n", retbuf, false) ;
		this.write("STAT:OPER:MEAS:PTR 0\n", retbuf, false) ;
		retbuf.setLength(0) ;
	}
	
	/**
	 * Selects internal triggering, then requests the trace function. If the sensor rejects it and
	 * its read-back still names average power, trace is unsupported; an empty read-back, meaning
	 * no error, or any other function counts as supported.
	 */
	private boolean sensorSwitchToTrace(StringBuffer retbuf) {
		boolean supported = false ;
		retbuf.setLength(0) ;
		this.write("TRIG:SOUR INT\n", retbuf, false) ;
		this.write ("SENS:FUNC \"XTIM:POW\"\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			if (retbuf.toString().toUpperCase().contains("POW:AVG")) {
				retbuf.setLength(0) ;
				supported = false ;
			} else if (retbuf.toString().toUpperCase().contains("POWER:AVG")) {
				retbuf.setLength(0) ;
				supported = false ;
			} else {
				retbuf.setLength(0) ;
				supported = true ;
			}
		} else {
			retbuf.setLength(0) ;
			supported = true ;
		}	
		return supported ;
	}
	
	void setSensorTriggerHystdB (StringBuffer retbuf, double valdB) {
		retbuf.setLength(0) ;
		this.write("TRIG:HYST " + String.valueOf(valdB)+"\n", retbuf, false) ;
		retbuf.setLength(0) ;
	}
	
	/**
	 * Pattern shared by the setters below: write the value with read-back on error. A non-empty
	 * retbuf means the sensor refused it, so the sensor's value is stored, its display unit
	 * recomputed and the output told; an unparsable read-back ends the thread.
	 */
	private void sensorTraceSetFrequency(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		this.write("SENS:FREQ " + settings.getFrequency() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setFrequency(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			settings.setFrequencyUnit(UnitCalculation.findBestHzUnit(settings.getFrequency()));
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}
	
	private void sensorTraceSetTracePoints(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		// The point count is cast to int in the command, so 1000.7 is sent as 1000.
		this.write("SENS:TRACE:POIN " + (int)settings.getTracePoints() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setTracePoints(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}
	
	private void sensorTraceSetTraceTime(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		this.write("SENS:TRACE:TIME " + settings.getTraceTime() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setTraceTime(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			settings.setTraceTimeUnit(UnitCalculation.findBestSUnit(settings.getTraceTime())) ;
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}
	
	private void sensorTraceSetTriggerLevel(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		this.write("TRIG:LEV " + settings.getTriggerLevel() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setTriggerLevel(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			// The dBm unit is left as set. Any other unit is recomputed from the level.
			if (settings.getTriggerLevelUnit() != SensorInfo.TRIGGER_UNIT_dBm) {
				settings.setTriggerLevelUnit(UnitCalculation.findBestWUnit(settings.getTriggerLevel(), -1)) ;
			}	
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}
	
	private void sensorTraceSetTriggerDelay(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		this.write("TRIG:DEL " + settings.getTriggerDelay() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setTriggerDelay(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			settings.setTriggerDelayUnit(UnitCalculation.findBestSUnit(settings.getTriggerDelay())) ;
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}
	
	private void sensorTraceSetDropoutTime(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		this.write("TRIG:DTIM " + settings.getDropoutTime() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setDropoutTime(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			settings.setDropoutTimeUnit(UnitCalculation.findBestSUnit(settings.getDropoutTime())) ;
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}
	
	private void sensorTraceSetOffset(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		this.write("SENS:CORR:OFFS " + settings.getOffset() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setOffset(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}
	
	private void sensorTraceSetOffsetStat(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		if (settings.isUseOffset()) {
			this.write ("SENS:CORR:OFFS:STAT ON\n", retbuf, false) ;
		} else {
			this.write ("SENS:CORR:OFFS:STAT OFF\n", retbuf, false) ;	
		}
		retbuf.setLength(0) ;	
	}
	
	/**
	 * Selects the entry by its list index. When the name is not in the list, the sensor's current
	 * selection is read and adopted instead. System info is reloaded in either case.
	 */
	private void sensorTraceSetSParam(StringBuffer retbuf, SettingsTrace settings) {
		String sParam =  settings.getsParam() ;
		retbuf.setLength(0) ;
		int index = findIndexOfSParam(sensorInfo.getsParams(), sParam) ;
		if (index >= 0) {
			this.write("SENS:CORR:SPD:SEL " + index + "\n", retbuf, false) ;	
			retbuf.setLength(0) ;
		} else {
			int sParamSensor = getSelectedSParam(retbuf) ;
			if (sParamSensor >= 0) {
				String str = sensorInfo.getsParamByIndex(sParamSensor) ;
				settings.setsParam(str) ;
			}
		}		
		loadSensorSystemInfo(retbuf) ;	
	}
	
	private void sensorTraceSetSParamStat(StringBuffer retbuf, SettingsTrace settings) {
		retbuf.setLength(0) ;
		if (settings.isUseSParm()) {
			this.write ("SENS:CORR:SPD:STAT ON\n", retbuf, false) ;		
		} else {
			this.write ("SENS:CORR:SPD:STAT OFF\n", retbuf, false) ;		
		}
		retbuf.setLength(0) ;	
		loadSensorSystemInfo(retbuf) ;
	}
	
	private void sensorContAvSetFrequency(StringBuffer retbuf, SettingsContAv settings) {
		retbuf.setLength(0) ;
		this.write("SENS:FREQ " + settings.getFrequency() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setFrequency(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			settings.setFrequencyUnit(UnitCalculation.findBestHzUnit(settings.getFrequency()));
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;	
	}
	
	private void sensorContAvSetApertureTime(StringBuffer retbuf, SettingsContAv settings) {
		retbuf.setLength(0) ;
		this.write("SENS:POW:AVG:APER " + settings.getApertureTime() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setApertureTime(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			settings.setApertureTimeUnit(UnitCalculation.findBestSUnit(settings.getApertureTime()));
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;	
	}
	
	private void sensorContAvSetDutyCycle(StringBuffer retbuf, SettingsContAv settings) {
		retbuf.setLength(0) ;
		this.write("SENS:CORR:DCYC " + settings.getDutyCycle() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setDutyCycle(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;	
	}
	
	private void sensorContAvSetDutyCycleStat(StringBuffer retbuf, SettingsContAv settings) {
		retbuf.setLength(0) ;
		if (settings.isUseDutyCycle()) {
			this.write ("SENS:CORR:DCYC:STAT ON\n", retbuf, false) ;		
		} else {
			this.write ("SENS:CORR:DCYC:STAT OFF\n", retbuf, false) ;		
		}
		retbuf.setLength(0) ;	
	}
		
	private void sensorContAvSetOffset(StringBuffer retbuf, SettingsContAv settings) {
		retbuf.setLength(0) ;
		this.write("SENS:CORR:OFFS " + settings.getOffset() + "\n", retbuf, true) ;
		if (retbuf.length() > 0) {
			try {
				double val = Double.parseDouble(retbuf.toString()) ;
				settings.setOffset(val) ;
			} catch (NumberFormatException e) {
				deviceErrorEvent(ERROR_EVENT_NUMBER_FORMAT) ;	
			}
			callIllegalOutput() ;
		}	
		retbuf.setLength(0) ;
	}

	private void sensorContAvSetOffsetStat(StringBuffer retbuf, SettingsContAv settings) {
		retbuf.setLength(0) ;
		if (settings.isUseOffset()) {
			this.write ("SENS:CORR:OFFS:STAT ON\n", retbuf, false) ;
		} else {
			this.write ("SENS:CORR:OFFS:STAT OFF\n", retbuf, false) ;	
		}
		retbuf.setLength(0) ;	
	}
	
	private void sensorContAvSetSParam(StringBuffer retbuf, SettingsContAv settings) {
		String sParam = settings.getsParam() ;
		retbuf.setLength(0) ;
		int index = findIndexOfSParam(sensorInfo.getsParams(), sParam) ;
		if (index >= 0) {
			this.write("SENS:CORR:SPD:SEL " + index + "\n", retbuf, false) ;	
			retbuf.setLength(0) ;
		} else {
			int sParamSensor = getSelectedSParam(retbuf) ;
			if (sParamSensor >= 0) {
				String str = sensorInfo.getsParamByIndex(sParamSensor) ;
				settings.setsParam(str) ;
			}
		}			
		loadSensorSystemInfo(retbuf) ;	
	}
	
	private void sensorContAvSetSParamStat(StringBuffer retbuf, SettingsContAv settings) {
		retbuf.setLength(0) ;
		if (settings.isUseSParm()) {
			this.write("SENS:CORR:SPD:STAT ON\n", retbuf, false) ;	
		} else {
			this.write("SENS:CORR:SPD:STAT OFF\n", retbuf, false) ;	
		}
		retbuf.setLength(0) ;	
		loadSensorSystemInfo(retbuf) ;
	}
	
	/**
	 * Matches the part after the colon and returns the number before it. Example: "3:A" against
	 * ["1:A", "2:B"] returns 1. A name without a colon gives -1, and a null list also gives -1.
	 */
	private int findIndexOfSParam(String[] sParams,  String sParam) {
		int ret = -1 ;
		if (sParams != null) {
			String[] ref_val = sParam.split(":") ;
			String ref_str = "";
			if (ref_val.length == 2) {
				ref_str = ref_val[1] ;
			} else if (ref_val.length == 1) {
				return ret ;
			}
			for (int i = 0; i < sParams.length; i++) {
				String[] comp = sParams[i].split(":") ;				
				if (comp[1].equals(ref_str)) {
					try {
						ret = Integer.parseInt(comp[0]) ;
					} catch (NumberFormatException e) {
						ret = -1 ;
					}
					// Ends the loop after the first match, so the first entry with that name wins.
					i = sParams.length ;
				}
			} 	
		}
		return ret ;
	}
	
	/**
	 * Returns the trimmed integer reply, or -1 when the reply is empty or unparsable.
	 */
	private int getSelectedSParam(StringBuffer retbuf) {
		int ret = -1 ;
		retbuf.setLength(0) ;
		this.write("SENS:CORR:SPD:SEL?\n", retbuf, false) ;
		visa.viRead(vi, retbuf) ;
		if (retbuf.length() > 0) {
			try {
				ret = Integer.parseInt(retbuf.toString().trim()) ;
			} catch (NumberFormatException e) {
				ret = -1 ;
			}
		}
		retbuf.setLength(0) ;
		return ret ;
	}
	
	/**
	 * Stops any running measurement and resets the sensor to its defaults before settings are
	 * loaded.
	 */
	private void resetSensor(StringBuffer retbuf) {
		retbuf.setLength(0) ;
		this.write("ABORT\n", retbuf, false) ;
		this.write("*RST\n",retbuf, false) ;
	}
	
	private void deviceErrorEvent(int errorEvent) {
		switch(errorEvent) {
		case ERROR_EVENT_NUMBER_FORMAT:
			// The killThread check keeps a second error from closing the session again.
			if (!killThread) errorOccured() ;
			break ;
		case ERROR_EVENT_DEVICE_ERROR:
			if (!killThread) errorOccured() ;
			break ;
		}
	}

	/**
	 * Any VISA exception event ends the thread with the error cause; the event's details are not
	 * used.
	 */
	@Override
	public void onDeviceEvent(ViSession vi, int eventType, JobID jobID,
			String value) {
		deviceErrorEvent(ERROR_EVENT_DEVICE_ERROR) ;
	}
	
	/**
	 * Runs the database update for sensorInfo off the measuring thread.
	 */
	private class LoadSensorInfoToDB extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object[] params) {
			mApp.databaseUpdateSensor(sensorInfo) ;		
			return null;
		}
	}



}
