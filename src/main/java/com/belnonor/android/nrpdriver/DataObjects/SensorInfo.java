/*
 * Holds one record of identity strings, selection and reachability flags, a measure mode, and two
 * settings objects, one SettingsContAv and one SettingsTrace, all Serializable so the record can
 * be written as one object graph. The constructor fills both settings objects with their defaults.
 * Changing the mode through setMeasureMod marks every change flag in both settings and raises
 * modeSwitched, which stays true until clearModeSwitched runs. updateInfo copies another record
 * into this one and then copies its settings, locking each settings object in turn.
 */
package com.belnonor.android.nrpdriver.DataObjects;

import java.io.Serializable;

public class SensorInfo implements Serializable {

	public static final float TRIGGER_UNIT_dBm = 4f;
	
	public static final int RESULT_dBm = 0;
	public static final int RESULT_W = 1;

	private int measureMod = 0;
	
	private boolean isSelected;
	/**
	 * Starts true, so a new record reports a mode switch until clearModeSwitched is called.
	 */
	private boolean modeSwitched = true;	
	private boolean isReachable = true;
	
	private String resString;
	private String name;
	private String systemInfo;
	private String uniqueID;
	private String[] sParams;
	
	SettingsContAv settingsContAv;
	SettingsTrace settingsTrace;
	
	public SensorInfo() {
		settingsContAv = new SettingsContAv();
		settingsTrace = new SettingsTrace();
		initWithDefaultValues();
	}
	
	private void initWithDefaultValues()
	{
		settingsContAv.initWithDefaultValues();
		settingsTrace.initWithDefaultValues();
	}

	public SettingsContAv getSettingsContAv() {
		// Returns the live object rather than a copy, so a caller's edits change this record
		// directly.
		return settingsContAv;
	}

	public SettingsTrace getSettingsTrace() {
		return settingsTrace;
	}

	public int getMeasureMod() {
		return measureMod;
	}
	public String getSystemInfo() {
		return systemInfo;
	}
	public String getUniqueID() {
		return uniqueID;
	}
	public String[] getsParams() {
		return sParams;
	}

	public boolean isReachable() {
		return isReachable;
	}
	public boolean isModeSwitched() {
		return modeSwitched;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setResString(String resString) {
		this.resString = resString;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}
	public void setMeasureMod(int measureMod) {
		// Only a real change marks the flags; setting mode 1 when it is already 1 leaves
		// modeSwitched and every change flag as they were.
		if(measureMod != this.measureMod)
		{
			settingsTrace.allSettingsChanged();
			settingsContAv.allSettingsChanged();
			modeSwitched = true;
		}
		this.measureMod = measureMod;
	}
	
	public void setSystemInfo(String systemInfo) {
		this.systemInfo = systemInfo;
	}
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	public void setsParams(String[] sParams) {
		this.sParams = sParams;
	}
	public void setReachable(boolean reachable) {
		isReachable = reachable;
	}
	public void clearModeSwitched() {
		this.modeSwitched = false;
	}
	
	public void setMeasureModeSwitched(){
		modeSwitched = true;
	}
	
	public String getResString() {
		return resString;
	}
	public String getName() {
		return name;
	}
	
	public void updateSettings(SensorInfo ret) {
		// Each settings object is locked on its own and released before the next lock is taken; a
		// null argument throws.
		synchronized (settingsContAv) {
			settingsContAv.updateSettings(ret.getSettingsContAv());
		}
		synchronized (settingsTrace) {
			settingsTrace.updateSettings(ret.getSettingsTrace());
		}
	}
	
	/**
	 * update all sensor-informations wich are not related to the settings (updateSettings)
	 * @param sInfo
	 */
	public void updateInfo(SensorInfo sInfo) {
		if(sInfo.getResString() != null)
		{
			this.resString = sInfo.getResString();
		}
		
		this.name = sInfo.getName();
		this.isSelected = sInfo.isSelected();
		this.sParams = sInfo.getsParams();
		this.uniqueID = sInfo.getUniqueID();
		this.systemInfo = sInfo.getSystemInfo();
		// Assigned directly rather than through setMeasureMod, so modeSwitched is not raised here;
		// the change flags arrive with the copied settings instead. isReachable and modeSwitched
		// are not copied.
		this.measureMod = sInfo.getMeasureMod();
		
		updateSettings(sInfo);
		
	}
	
	public String getsParamByIndex(int sParamSensor)
	{
		String ret = "";
		if(sParams != null)
		{
			String ind = String.valueOf(sParamSensor);
			
			for(int i = 0;i<sParams.length;i++)
			{
				// Compares the text before the first colon with the decimal index; for
				// {"1:a","2:b"} and index 2 the result is "2:b", and an entry with no colon, such
				// as "3", matches as a whole. The first match wins; no match gives "".
				if(sParams[i].split(":")[0].equals(ind))
				{
					ret = sParams[i];
					break;
				}
			}
			return ret;
		}
		else
		{			
			return "";
		}
		
	}
}
