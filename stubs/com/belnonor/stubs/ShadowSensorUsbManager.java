package com.belnonor.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission prompt and device opening: the prompt is answered like
 * a user who taps Allow (or Deny, see UsbSensors.setDenyPermission) with the broadcast that the
 * caller's PendingIntent names, and an opened connection is joined to the simulated sensor.
 */
@Implements(UsbManager.class)
public class ShadowSensorUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        boolean granted = !UsbSensors.isPermissionDenied();
        if (granted) grantPermission(device);
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        ShadowSensorUsbDeviceConnection shadow = Shadow.extract(connection);
        shadow.attach(UsbSensors.port(device));
        return connection;
    }

    /** Unplugs every stand-in device; a test calls it when it ends. */
    public static void reset() {
        ShadowUsbManager.reset();
        UsbSensors.reset();
    }
}
