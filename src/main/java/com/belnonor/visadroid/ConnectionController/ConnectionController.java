package com.belnonor.visadroid.ConnectionController;

import android.content.Context;

/** Interface to the java NRP framework for each arbitrary connection to a device
 */
public interface ConnectionController {
    public void Update();
    /**
     * SrqBit is taken unchanged; the network implementation leaves this and the other hooks empty.
     */
    public void ScanAllDevices(int SrqBit);
    public void EnableBackgroundScan();
    public void DisableBackgroundScan();
    public void RegisterServices(Context context);
    public void UnregisterServices(Context context);
}
