package com.belnonor.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Stand-in for an asynchronous USB read: queue hands the buffer to the connection, whose
 * requestWait fills it with the simulated sensor's next packet.
 */
@Implements(UsbRequest.class)
public class ShadowSensorUsbRequest {
    @RealObject
    private UsbRequest realRequest;
    private ShadowSensorUsbDeviceConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        connection.queue(realRequest, buffer);
        return true;
    }

    @Implementation
    protected void close() {
    }
}
