/*
 * Holds the settings for continuous-average measurement, each value kept beside a boolean flag
 * that marks it as changed. Plain setters store a value and never touch its flag, so a caller that
 * changes a value must set the matching flag itself. allSettingsChanged and allSettingsUnchanged
 * set or clear all nine flags at once through one private helper. initWithDefaultValues fills the
 * values but leaves the flags alone, and updateSettings copies every value and every flag from
 * another instance. frequencyUnit, apertureTimeUnit, resultUnit and offsetUnit have no flag of
 * their own.
 */
package com.belnonor.android.nrpdriver.DataObjects;

import java.io.Serializable;

public class SettingsContAv implements Serializable{
	private double frequency;
	private int frequencyUnit;
	private boolean frequencyChanged;
	
	private int averageCount;
	private boolean averageCountChanged;
	
	private double apertureTime;
	private int apertureTimeUnit;
	private boolean apertureTimeChanged;
	
	/**
	 * No change flag goes with this value, so updateSettings copies a new result unit but no flag
	 * reports it.
	 */
	private int resultUnit;
	
	private boolean useOffset;
	private boolean useOffsetChanged;
	
	private double offset;
	private boolean offsetChanged;
	private int offsetUnit;
	
	private boolean useSParm;
	private boolean useSParamChanged;
	
	private String sParam;
	private boolean sParamChanged;
	
	/**
	 * Defaults to 0 with useDutyCycle false; each of the two has its own change flag.
	 */
	private double dutyCycle;
	private boolean dutyCycleChanged;
	
	private boolean useDutyCycle;
	private boolean useDutyCycleChanged;
	
	
	public double getFrequency() {
		return frequency;
	}
	public int getFrequencyUnit() {
		return frequencyUnit;
	}
	public int getAverageCount() {
		return averageCount;
	}
	public double getApertureTime() {
		return apertureTime;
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
	public int getApertureTimeUnit() {
		return apertureTimeUnit;
	}
	public int getOffsetUnit() {
		return offsetUnit;
	}

	public double getDutyCycle() {
		return dutyCycle;
	}
	public boolean isUseDutyCycle() {
		return useDutyCycle;
	}

	public boolean isFrequencyChanged() {
		return frequencyChanged;
	}
	public boolean isAverageCountChanged() {
		return averageCountChanged;
	}
	public boolean isApertureTimeChanged() {
		return apertureTimeChanged;
	}
	public boolean isUseOffsetChanged() {
		return useOffsetChanged;
	}
	public boolean isOffsetChanged() {
		return offsetChanged;
	}
	public boolean isUseSParamChanged() {
		return useSParamChanged;
	}
	public boolean issParamChanged() {
		return sParamChanged;
	}
	public boolean isDutyCycleChanged() {
		return dutyCycleChanged;
	}
	public boolean isUseDutyCycleChanged() {
		return useDutyCycleChanged;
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
	public void setApertureTime(double apertureTime) {
		this.apertureTime = apertureTime;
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
	public void setApertureTimeUnit(int apertureTimeUnit) {
		this.apertureTimeUnit = apertureTimeUnit;
	}
	public void setOffsetUnit(int offsetUnit) {
		this.offsetUnit = offsetUnit;
	}
	
	public void setDutyCycle(double dutyCycle) {
		this.dutyCycle = dutyCycle;
	}
	public void setUseDutyCycle(boolean useDutyCycle) {
		this.useDutyCycle = useDutyCycle;
	}
	public void setFrequencyChanged(boolean frequencyChanged) {
		this.frequencyChanged = frequencyChanged;
	}
	
	public void setAverageCountChanged(boolean averageCountChanged) {
		this.averageCountChanged = averageCountChanged;
	}
	
	public void setApertureTimeChanged(boolean apertureTimeChanged) {
		this.apertureTimeChanged = apertureTimeChanged;
	}
	
	public void setUseOffsetChanged(boolean useOffsetChanged) {
		this.useOffsetChanged = useOffsetChanged;
	}
	
	public void setOffsetChanged(boolean offsetChanged) {
		this.offsetChanged = offsetChanged;
	}
	
	public void setUseSParamChanged(boolean useSParamChanged) {
		this.useSParamChanged = useSParamChanged;
	}
	
	public void setsParamChanged(boolean sParamChanged) {
		this.sParamChanged = sParamChanged;
	}
	
	public void setDutyCycleChanged(boolean dutyCycleChanged) {
		this.dutyCycleChanged = dutyCycleChanged;
	}
	
	public void setUseDutyCycleChanged(boolean useDutyCycleChanged) {
		this.useDutyCycleChanged = useDutyCycleChanged;
	}
	
	
	public void initWithDefaultValues()
	{
		frequency = 1e9;
		// Paired with frequency 1e9; UnitCalculation.findBestHzUnit(1e9) also returns index 3,
		// since 1e9 / 1e9 = 1 is the first quotient at or under 999.
		frequencyUnit = 3; //gHz
		
		// Six here, against two in SettingsTrace; each measurement type keeps its own default.
		averageCount = 6;
		
		// The float literal is widened to double, so the stored value is the float nearest 0.002
		// rather than the double 0.002. findBestSUnit gives index 1 for it, as 0.002 × 1000 = 2 is
		// the first product at or above 1.
		apertureTime = 2e-3f;
		apertureTimeUnit = 1; //ms
		
		// Both settings classes start at SensorInfo.RESULT_dBm, which is 0.
		resultUnit = SensorInfo.RESULT_dBm;
		
		// offsetUnit is not set here, so a new instance keeps zero and a repeated call keeps the
		// previous unit.
		useOffset = false;
		offset = 0;
		
		useSParm = false;
		sParam = "";
		
		dutyCycle = 0;
		useDutyCycle = false;
	}
	
	/**
	 * Copies field by field rather than holding on to the source, so later changes to the argument
	 * do not reach this object; a null argument throws.
	 */
	public void updateSettings(SettingsContAv settings) 
	{
		frequency = settings.getFrequency();
		frequencyUnit = settings.getFrequencyUnit();		
		frequencyChanged = settings.isFrequencyChanged();
		
		averageCount = settings.getAverageCount();
		averageCountChanged = settings.isAverageCountChanged();
		
		apertureTime = settings.getApertureTime();
		apertureTimeUnit = settings.getApertureTimeUnit();
		apertureTimeChanged = settings.isApertureTimeChanged();
		
		resultUnit = settings.getResultUnit();
		
		useOffset = settings.isUseOffset();
		useOffsetChanged = settings.isUseOffsetChanged();
		
		offset = settings.getOffset();
		offsetChanged = settings.isOffsetChanged();
		offsetUnit = settings.getOffsetUnit();
		
		useSParm = settings.isUseSParm();
		useSParamChanged = settings.isUseSParamChanged();
		
		sParam = settings.getsParam();
		sParamChanged = settings.issParamChanged();
		
		dutyCycle = settings.getDutyCycle();
		dutyCycleChanged = settings.isDutyCycleChanged();
		
		useDutyCycle = settings.isUseDutyCycle();
		useDutyCycleChanged = settings.isUseDutyCycleChanged();
		
	}

	/**
	 * SensorInfo.setMeasureMod calls this when the mode changes, so every setting reads as changed
	 * after a mode switch.
	 */
	public void allSettingsChanged() {
		setChangeValueToAllSettings(true);
	}
	
	public void allSettingsUnchanged() {
		setChangeValueToAllSettings(false);
	}
	
	/**
	 * Covers all nine change flags; a new setting needs its flag added here as well as in
	 * updateSettings, or a mode switch and a reset will skip it.
	 */
	private void setChangeValueToAllSettings(boolean val) {
		frequencyChanged = val;
		averageCountChanged = val;
		apertureTimeChanged = val;		
		useOffsetChanged = val;		
		offsetChanged = val;		
		useSParamChanged = val;		
		sParamChanged = val;		
		dutyCycleChanged = val;		
		useDutyCycleChanged = val;
	}
	
	
}
