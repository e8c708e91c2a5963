package com.belnonor.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the USB transfers of a device connection: bulk and control transfers go to the
 * simulated sensor that UsbSensors plugged in, and a queued UsbRequest (ShadowSensorUsbRequest) is
 * completed by requestWait with the sensor's next packet. The stock shadow writes IN transfers
 * into its outgoing pipe, so it can never answer a read.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSensorUsbDeviceConnection {
    private UsbSensors.Port port;
    /** The request that each polling thread queued last, with its buffer. */
    private final Map<Thread, Object[]> queued = new ConcurrentHashMap<Thread, Object[]>();
    private volatile int released = 0;

    void attach(UsbSensors.Port port) {
        this.port = port;
    }

    void queue(UsbRequest request, ByteBuffer buffer) {
        queued.put(Thread.currentThread(), new Object[]{request, buffer});
    }

    @Implementation
    protected boolean setConfiguration(android.hardware.usb.UsbConfiguration configuration) {
        return port != null;
    }

    @Implementation
    protected boolean setInterface(UsbInterface usbInterface) {
        return port != null;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return port != null && !port.unplugged;
    }

    /** Ends the waits of the requests queued so far; their buffers stay empty. */
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        released++;
        return true;
    }

    @Implementation
    protected void close() {
        released++;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return port.bulkOut(buffer, length);
        return port.bulkIn(buffer, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int offset, int length, int timeout) {
        return port.control(request, buffer, offset, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        Object[] pending = queued.remove(Thread.currentThread());
        if (pending == null || port.unplugged) return null;
        int release = released;
        try {
            while (release == released) {
                if (port.unplugged) return null;
                byte[] packet = port.poll(50);
                if (packet != null) {
                    ByteBuffer buffer = (ByteBuffer) pending[1];
                    buffer.put(packet, 0, Math.min(packet.length, buffer.remaining()));
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return (UsbRequest) pending[0];
    }
}
