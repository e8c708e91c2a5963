/*
 * Holds the settings for trace measurement in the same pattern as SettingsContAv: each value sits
 * beside a change flag, setters store values without touching flags, and updateSettings copies
 * every value and flag from another instance. allSettingsChanged and allSettingsUnchanged set or
 * clear all eleven flags through one private helper, and SensorInfo.setMeasureMod calls the first
 * when the mode changes. Units, resultUnit and minTraceValue carry no flag, so a change to them is
 * copied but never reported. initWithDefaultValues sets only some fields; the rest keep what they
 * held, which is zero on a new instance.
 */
package com.belnonor.android.nrpdriver.DataObjects;

import java.io.Serializable;

public class SettingsTrace implements Serializable {

	private double frequency;
	private int frequencyUnit;
	private boolean frequencyChanged;

	private int averageCount;
	private boolean averageCountChanged;

	private double triggerLevel;
	private int triggerLevelUnit;
	private boolean triggerLevelChanged;

	private double triggerDelay;
	private int triggerDelayUnit;
	private boolean triggerDelayChanged;

	private double traceTime;
	private int traceTimeUnit;
	private boolean traceTimeChanged;

	/**
	 * Held as a double although it counts points; the getter and setter use double as well.
	 */
	private double tracePoints;
	private int tracePointsUnit;
	private boolean tracePointsChanged;

	private double dropoutTime;
	private int dropoutTimeUnit;
	private boolean dropoutTimeChanged;

	private int resultUnit;

	private boolean useOffset;
	private boolean useOffsetChanged;

	private double offset;
	private boolean offsetChanged;
	private int offsetUnit;
	
	private boolean useSParm;
	private boolean useSParmChanged;

	/**
	 * Has no change flag, and allSettingsChanged leaves it out.
	 */
	private double minTraceValue;

	private String sParam;
	private boolean sParamChanged;

	/**
	 * Leaves triggerDelay, triggerDelayUnit, tracePointsUnit, dropoutTime, dropoutTimeUnit,
	 * offsetUnit and every change flag untouched, so on a new instance these stay zero or false.
	 */
	public void initWithDefaultValues()
	{
		frequency = 1e9;
		frequencyUnit = 3; //gHz

		// Two here, against six in SettingsContAv; each measurement type keeps its own default.
		averageCount = 2;

		// The float literal is widened to double, so the stored value is the float nearest 1e-6,
		// not the double 1e-6; it is paired with unit index 2.
		triggerLevel = 1e-6f;
		triggerLevelUnit = 2; // uW

		// Also a widened float; findBestSUnit gives index 1 for it, since 0.02 × 1000 = 20 is the
		// first product at or above 1.
		traceTime = 2e-2f;
		traceTimeUnit = 1; // ms

		// Stored as 260.0 because the field is a double.
		tracePoints = 260;

		resultUnit = SensorInfo.RESULT_dBm;

		useOffset = false;
		offset = 0;

		useSParm = false;
		sParam = "";

		minTraceValue = 1e-9;//Watt
	}



	public double getFrequency() {
		return frequency;
	}

	public int getFrequencyUnit() {
		return frequencyUnit;
	}

	public int getAverageCount() {
		return averageCount;
	}

	public double getTriggerLevel() {
		return triggerLevel;
	}

	public int getTriggerLevelUnit() {
		return triggerLevelUnit;
	}

	public double getTriggerDelay() {
		return triggerDelay;
	}
	
	public int getTriggerDelayUnit() {
		return triggerDelayUnit;
	}

	public double getTraceTime() {
		return traceTime;
	}
	
	public int getTraceTimeUnit() {
		return traceTimeUnit;
	}
	
	public double getTracePoints()
	{
		return tracePoints;
	}
	
	public int getTracePointsUnit()
	{
		return tracePointsUnit;
	}
	
	public double getDropoutTime() {
		return dropoutTime;
	}
	
	public int getDropoutTimeUnit() {
		return dropoutTimeUnit;
	}
	
	public int getResultUnit() {
		return resultUnit;
	}
	

	public boolean isUseOffset() {
		return useOffset;
	}

	public double getOffset() {
		return offset;
	}

	public boolean isUseSParm() {
		return useSParm;
	}

	public String getsParam() {
		return sParam;
	}
	
	public int getOffsetUnit() {
		return offsetUnit;
	}
	
	public double getMinTraceValue() {
		return minTraceValue;
	}

	public boolean isFrequencyChanged() {
		return frequencyChanged;
	}

	public boolean isAverageCountChanged() {
		return averageCountChanged;
	}

	public boolean isTriggerLevelChanged() {
		return triggerLevelChanged;
	}

	public boolean isTriggerDelayChanged() {
		return triggerDelayChanged;
	}

	public boolean isTraceTimeChanged() {
		return traceTimeChanged;
	}
	
	public boolean isTracePointsChanged() {
		return tracePointsChanged;
	}
	
	public boolean isDropoutTimeChanged() {
		return dropoutTimeChanged;
	}

	public boolean isUseOffsetChanged() {
		return useOffsetChanged;
	}

	public boolean isOffsetChanged() {
		return offsetChanged;
	}

	public boolean isUseSParmChanged() {
		return useSParmChanged;
	}

	public boolean issParamChanged() {
		return sParamChanged;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	public void setFrequencyUnit(int frequencyUnit) {
		this.frequencyUnit = frequencyUnit;
	}

	public void setAverageCount(int averageCount) {
		this.averageCount = averageCount;
	}

	public void setTriggerDelay(double triggerDelay) {
		this.triggerDelay = triggerDelay;
	}

	public void setTraceTime(double traceTime) {
		this.traceTime = traceTime;
	}
	
	public void setTracePoints(double tracePoints) {
		this.tracePoints = tracePoints;
	}
	
	public void setDropoutTime(double dropoutTime) {
		this.dropoutTime = dropoutTime;
	}
	
	public void setDropoutTimeUnit(int dropoutTimeUnit) {
		this.dropoutTimeUnit = dropoutTimeUnit;
	}
	
	public void setResultUnit(int resultUnit) {
		this.resultUnit = resultUnit;
	}

	public void setUseOffset(boolean useOffset) {
		this.useOffset = useOffset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public void setUseSParm(boolean useSParm) {
		this.useSParm = useSParm;
	}

	public void setsParam(String sParam) {
		this.sParam = sParam;
	}
	
	public void setTriggerLevel(double triggerLevel) {
		this.triggerLevel = triggerLevel;
	}
	
	public void setTriggerLevelUnit(int triggerLevelUnit) {
		this.triggerLevelUnit = triggerLevelUnit;
	}
	
	public void setTriggerDelayUnit(int triggerDelayUnit) {
		this.triggerDelayUnit = triggerDelayUnit;
	}
	
	public void setTraceTimeUnit(int traceTimeUnit) {
		this.traceTimeUnit = traceTimeUnit;
	}
	
	public void setTracePointsUnit(int travePointsUnit) {
		this.tracePointsUnit = travePointsUnit;
	}
	
	
	public void setOffsetUnit(int offsetUnit) {
		this.offsetUnit = offsetUnit;
	}
	
	public void setFrequencyChanged(boolean frequencyChanged) {
		this.frequencyChanged = frequencyChanged;
	}

	public void setAverageCountChanged(boolean averageCountChanged) {
		this.averageCountChanged = averageCountChanged;
	}

	 public void setTriggerLevelChanged(boolean triggerLevelChanged) {
		this.triggerLevelChanged = triggerLevelChanged;
	}
	 
	 public void setTriggerDelayChanged(boolean triggerDelayChanged) {
		this.triggerDelayChanged = triggerDelayChanged;
	}
	 
	 public void setTraceTimeChanged(boolean traceTimeChanged) {
		this.traceTimeChanged = traceTimeChanged;
	}
	 
	 public void setTracePointsChanged(boolean tracePointsChanged) {
		this.tracePointsChanged = tracePointsChanged;
	}
	 
	 public void setDropoutTimeChanged(boolean dropoutTimeChanged) {
		this.dropoutTimeChanged = dropoutTimeChanged;
	}
	 
	 public void setUseOffsetChanged(boolean useOffsetChanged) {
		this.useOffsetChanged = useOffsetChanged;
	}
	 
	 public void setOffsetChanged(boolean offsetChanged) {
		this.offsetChanged = offsetChanged;
	}
	 
	 public void setUseSParmChanged(boolean useSParmChanged) {
		this.useSParmChanged = useSParmChanged;
	}
	 
	 public void setsParamChanged(boolean sParamChanged) {
		this.sParamChanged = sParamChanged;
	}
	
	 public void setMinTraceValue(double minTraceValue) {
		this.minTraceValue = minTraceValue;
	}
	 
	/**
	 * Copies every value and every change flag. A null argument throws.
	 */
	public void updateSettings(SettingsTrace settings) 
	{
		frequency = settings.getFrequency();
		frequencyUnit = settings.getFrequencyUnit();		
		frequencyChanged = settings.isFrequencyChanged();

		averageCount = settings.getAverageCount();
		averageCountChanged = settings.isAverageCountChanged();

		triggerLevel = settings.getTriggerLevel();
		triggerLevelUnit = settings.getTriggerLevelUnit();
		triggerLevelChanged = settings.isTriggerLevelChanged();

		triggerDelay = settings.getTriggerDelay();
		triggerDelayUnit = settings.getTriggerDelayUnit();
		triggerDelayChanged = settings.isTriggerDelayChanged();

		traceTime = settings.getTraceTime();
		traceTimeUnit = settings.getTraceTimeUnit();
		traceTimeChanged = settings.isTraceTimeChanged();
		
		tracePoints = settings.getTracePoints();
		tracePointsUnit = settings.getTracePointsUnit();
		tracePointsChanged = settings.isTracePointsChanged();
		
		dropoutTime = settings.getDropoutTime();
		dropoutTimeUnit = settings.getDropoutTimeUnit();
		dropoutTimeChanged = settings.isDropoutTimeChanged();
		
		// resultUnit has no change flag, so it is copied with nothing to mark it.
		resultUnit = settings.getResultUnit();


		useOffset = settings.isUseOffset();
		useOffsetChanged = settings.isUseOffsetChanged();

		offset = settings.getOffset();
		offsetChanged = settings.isOffsetChanged();

		useSParm = settings.isUseSParm();
		useSParmChanged = settings.isUseSParmChanged();

		sParam = settings.getsParam();
		sParamChanged = settings.issParamChanged();

		// offsetUnit and minTraceValue have no change flag; each line here reads only from the
		// argument, so the order of the assignments does not matter.
		offsetUnit = settings.getOffsetUnit();
		minTraceValue = settings.getMinTraceValue();
	}

	/**
	 * SensorInfo.setMeasureMod calls this on a mode change, so every trace setting reads as
	 * changed afterwards.
	 */
	public void allSettingsChanged() {
		setChangeValueToAllSettings(true);
	}
	
	public void allSettingsUnchanged() {
		setChangeValueToAllSettings(false);
	}
	
	/**
	 * Sets every change flag, triggerDelayChanged included.
	 */
	private void setChangeValueToAllSettings(boolean val) {
		frequencyChanged = val;
		averageCountChanged = val;
		triggerLevelChanged = val;
		triggerDelayChanged = val;
		traceTimeChanged = val;		
		tracePointsChanged = val;		
		dropoutTimeChanged = val;		
		useOffsetChanged = val;		
		offsetChanged = val;		
		useSParmChanged = val;		
		sParamChanged = val;		
	}
}
