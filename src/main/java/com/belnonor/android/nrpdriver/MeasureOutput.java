/*
 * Callback interface through which a measurement thread pushes readings and state to a display
 * element: single values or arrays, trigger-level and averaging updates, and timeout,
 * illegal-value, disconnect, trigger-wait and illegal-mode notices.
 */
package com.belnonor.android.nrpdriver;

/************************************************************************************************
* Interface of the MeasureThread to the Outputelement
************************************************************************************************/

public interface MeasureOutput{
    public void updateValue(double measValue);
    public void updateValueArray(Double[] valueArray);
    public void updateTriggerLevel();
    public void updateAverageCount(double value);
    public void onTimeoutError();
    public void onIllegalValue();
    public void onDisconnect();
    public void onWaitForTrigger();
    public void inIllegalMeasureMod();
}
