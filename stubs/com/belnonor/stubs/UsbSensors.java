/*
 * Builds UsbDevice objects with one configuration and one interface each. Each device is
 * registered under its device name in a static map and in Robolectric's ShadowUsbManager, with an
 * attach or detach intent broadcast. A Port per device turns the connection's transfers into calls
 * on the SimulatedPowerSensor. reset and unplug mark ports unplugged, so pending reads give up.
 */
package com.belnonor.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB side of power sensors: plugs simulated sensors into Robolectric's
 * ShadowUsbManager as a USBTMC device (TMC interface class 0xFE; interrupt IN, bulk OUT, bulk IN)
 * or as a legacy device (interface class 255; one bulk IN, one bulk OUT). Their transfers reach
 * the sensor through ShadowSensorUsbDeviceConnection: USBTMC bulk messages for the one, text
 * commands answered with 16-byte packets for the other.
 */
public class UsbSensors {
    public static final int VENDOR = 0x0AAD;

    private static final Map<String, Port> ports = new ConcurrentHashMap<String, Port>();
    private static volatile boolean denyPermission = false;
    private static int nextAddress = 2;

    /** The permission prompt is answered like a user who taps Deny (true) or Allow (false). */
    public static void setDenyPermission(boolean deny) {
        denyPermission = deny;
    }

    static boolean isPermissionDenied() {
        return denyPermission;
    }

    static void reset() {
        for (Port port : ports.values()) port.unplugged = true;
        ports.clear();
        denyPermission = false;
    }

    static Port port(UsbDevice device) {
        return ports.get(device.getDeviceName());
    }

    public static UsbDevice plugTmc(Context context, SimulatedPowerSensor sensor, int productId, String serial) {
        UsbInterface tmc = new UsbInterface(0, 0, "USBTMC", 0xFE, 3, 1);
        tmc.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        return plug(context, tmc, new TmcPort(sensor), productId, serial);
    }

    public static UsbDevice plugLegacy(Context context, SimulatedPowerSensor sensor, int productId, String serial) {
        UsbInterface legacy = new UsbInterface(0, 0, "NRP", 255, 0, 0);
        legacy.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return plug(context, legacy, new LegacyPort(sensor), productId, serial);
    }

    private static UsbDevice plug(Context context, UsbInterface usbInterface, Port port, int productId,
                                  final String serial) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String name;
        synchronized (UsbSensors.class) {
            name = "/dev/bus/usb/001/" + String.format("%03d", nextAddress++);
        }
        UsbDevice device = new UsbDevice.Builder(name, VENDOR, productId, 0, 0, 0, "Rohde & Schwarz",
                "Power Sensor", "1.00", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
        ports.put(name, port);
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usbManager.addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        Port port = ports.remove(device.getDeviceName());
        if (port != null) port.unplugged = true;
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usbManager.removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** One plugged sensor as its USB interface sees it. */
    abstract static class Port {
        final SimulatedPowerSensor sensor;
        volatile boolean unplugged = false;

        Port(SimulatedPowerSensor sensor) {
            this.sensor = sensor;
        }

        abstract int bulkOut(byte[] buffer, int length);

        abstract int bulkIn(byte[] buffer, int length);

        int control(int request, byte[] buffer, int offset, int length) {
            return unplugged ? -1 : length;
        }

        /** The next packet of the IN endpoint that UsbRequest reads, or null when none came in time. */
        byte[] poll(long millis) throws InterruptedException {
            Thread.sleep(millis);
            return null;
        }
    }

    /** USBTMC: DEV_DEP_MSG_OUT carries commands, REQUEST_DEV_DEP_MSG_IN asks for the answers. */
    static class TmcPort extends Port {
        private static final int DEV_DEP_MSG_OUT = 1, REQUEST_DEV_DEP_MSG_IN = 2;
        private static final int INITIATE_CLEAR = 5, CHECK_CLEAR_STATUS = 6, STATUS_SUCCESS = 1;
        private final StringBuilder output = new StringBuilder();
        private int tag;
        private int requested;

        TmcPort(SimulatedPowerSensor sensor) {
            super(sensor);
        }

        @Override
        synchronized int bulkOut(byte[] buffer, int length) {
            if (unplugged || length < 12) return -1;
            int size = ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // The payload is read as exactly size bytes after the 12-byte header. The 4-byte
            // alignment padding and the EOM bit that USBTMC defines for DEV_DEP_MSG_OUT are not
            // checked here.
            if (buffer[0] == DEV_DEP_MSG_OUT) {
                // a new command drops an answer that was not read
                output.setLength(0);
                for (String answer : sensor.execute(new String(buffer, 12, size, StandardCharsets.ISO_8859_1))) {
                    output.append(answer).append('\n');
                }
            } else if (buffer[0] == REQUEST_DEV_DEP_MSG_IN) {
                tag = buffer[1] & 0xff;
                requested = size;
            }
            return length;
        }

        @Override
        synchronized int bulkIn(byte[] buffer, int length) {
            // With no answer waiting, this returns -1 at once and ignores the caller's timeout. A
            // USBTMC device instead leaves a bulk IN read pending until an answer exists or the
            // transfer times out.
            if (unplugged || output.length() == 0) return -1;
            int size = Math.min(Math.min(requested, length - 12), output.length());
            boolean end = size == output.length();
            buffer[0] = REQUEST_DEV_DEP_MSG_IN;
            buffer[1] = (byte) tag;
            buffer[2] = (byte) ~tag;
            buffer[3] = 0;
            ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(size);
            buffer[8] = (byte) (end ? 1 : 0);
            buffer[9] = buffer[10] = buffer[11] = 0;
            for (int i = 0; i < size; i++) buffer[12 + i] = (byte) output.charAt(i);
            output.delete(0, size);
            return 12 + size;
        }

        @Override
        synchronized int control(int request, byte[] buffer, int offset, int length) {
            if (unplugged) return -1;
            if (request == INITIATE_CLEAR) output.setLength(0);
            // Only the first status byte is written. In USBTMC the CHECK_CLEAR_STATUS reply also
            // carries a bmClear byte, which is left untouched here, and any other class request
            // succeeds here with its full length.
            if ((request == INITIATE_CLEAR || request == CHECK_CLEAR_STATUS) && length > 0) {
                buffer[offset] = STATUS_SUCCESS;
            }
            return length;
        }
    }

    /**
     * Legacy sensors take text commands and answer with 16-byte packets: parameter values ('T'
     * text, 'L' float, 'N' integer, 'M' bit field) by group and parameter number, a receipt 'R'
     * with the error state, the measuring state 'Z', and results ('E' value, 'A' array).
     */
    static class LegacyPort extends Port {
        private static final int STATE_IDLE = 0, STATE_MEASURING = 3;
        private static final Map<String, int[]> PARAMETERS = new HashMap<String, int[]>();

        static {
            PARAMETERS.put("*IDN", new int[]{0x0b, 0x03, 'T'});
            PARAMETERS.put("SYST:INFO", new int[]{0x08, 0x01, 'T'});
            PARAMETERS.put("SENS:FUNC", new int[]{0x03, 0x0a, 'T'});
            PARAMETERS.put("SENS:CORR:SPD:LIST", new int[]{0x02, 0x07, 'T'});
            PARAMETERS.put("SENS:FREQ", new int[]{0x03, 0x09, 'L'});
            PARAMETERS.put("SENS:POW:AVG:APER", new int[]{0x04, 0x01, 'L'});
            PARAMETERS.put("SENS:CORR:OFFS", new int[]{0x03, 0x06, 'L'});
            PARAMETERS.put("SENS:CORR:DCYC", new int[]{0x03, 0x03, 'L'});
            PARAMETERS.put("SENS:AVER:COUN", new int[]{0x03, 0x01, 'N'});
            PARAMETERS.put("SENS:CORR:SPD:SEL", new int[]{0x03, 0x1f, 'N'});
            PARAMETERS.put("SENS:TRAC:POIN", new int[]{0x07, 0x03, 'N'});
            PARAMETERS.put("SENS:TRAC:TIME", new int[]{0x07, 0x05, 'L'});
            PARAMETERS.put("SYST:MINP", new int[]{0x08, 0x05, 'L'});
            PARAMETERS.put("TRIG:DEL", new int[]{0x09, 0x08, 'L'});
            PARAMETERS.put("TRIG:LEV", new int[]{0x09, 0x0c, 'L'});
            PARAMETERS.put("TRIG:SOUR", new int[]{0x09, 0x0e, 'M'});
            PARAMETERS.put("TRIG:DTIM", new int[]{0x09, 0x10, 'L'});
        }

        private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();

        LegacyPort(SimulatedPowerSensor sensor) {
            super(sensor);
        }

        @Override
        int bulkOut(byte[] buffer, int length) {
            if (unplugged) return -1;
            String command = new String(buffer, 0, length, StandardCharsets.ISO_8859_1).trim();
            String header = command.split(" ")[0];
            String key = SimulatedPowerSensor.shortForm(header);
            List<String> answers = sensor.execute(command);
            int[] parameter = PARAMETERS.get(key);
            if (header.endsWith("?") && parameter != null) {
                for (String answer : answers) valuePackets(parameter, answer);
            }
            boolean error = sensor.errorCount() > 0;
            sensor.clearErrors();
            if (key.startsWith("INIT")) {
                packets.add(packet('Z', 0, STATE_MEASURING, 0));
                startResultWatch();
            }
            packets.add(packet('R', error ? 1 : 0, 0, 0));
            return length;
        }

        @Override
        int bulkIn(byte[] buffer, int length) {
            return -1;
        }

        @Override
        byte[] poll(long millis) throws InterruptedException {
            return packets.poll(millis, TimeUnit.MILLISECONDS);
        }

        /** Sends the result, then the idle state, once the measurement has ended. */
        private void startResultWatch() {
            Thread watch = new Thread("LegacySensorResult") {
                @Override
                public void run() {
                    try {
                        while (sensor.isMeasuring() && !unplugged) Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    String[] values = sensor.fetch().split(",");
                    if (sensor.isTraceMode()) {
                        for (int i = 0; i < values.length; i += 3) {
                            byte[] p = packet('A', 0, 0, 0);
                            for (int n = 0; n < 3; n++) {
                                float value = i + n < values.length ? Float.parseFloat(values[i + n]) : Float.NaN;
                                ByteBuffer.wrap(p, 4 + 4 * n, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value);
                            }
                            packets.add(p);
                        }
                    } else {
                        byte[] p = packet('E', 0, 0, 0);
                        ByteBuffer.wrap(p, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(Float.parseFloat(values[0]));
                        packets.add(p);
                    }
                    packets.add(packet('Z', 0, STATE_IDLE, 0));
                }
            };
            watch.setDaemon(true);
            watch.start();
        }

        private void valuePackets(int[] parameter, String answer) {
            if (parameter[2] == 'T') {
                // ten characters a packet from byte 6 on; a zero byte ends the text
                byte[] text = answer.getBytes(StandardCharsets.ISO_8859_1);
                for (int start = 0, index = 0; start <= text.length; start += 10, index++) {
                    byte[] p = packet('T', 0, parameter[0], parameter[1]);
                    p[4] = (byte) index;
                    p[5] = (byte) (index >> 8);
                    System.arraycopy(text, start, p, 6, Math.min(10, text.length - start));
                    packets.add(p);
                }
                return;
            }
            byte[] p = packet((char) parameter[2], 0, parameter[0], parameter[1]);
            ByteBuffer value = ByteBuffer.wrap(p, 4, 4).order(ByteOrder.LITTLE_ENDIAN);
            if (parameter[2] == 'L') {
                value.putFloat(Float.parseFloat(answer));
            } else if (parameter[2] == 'N') {
                value.putInt((int) Double.parseDouble(answer));
            } else {
                p[4] = (byte) (answer.equals("IMM") ? 2 : answer.equals("INT") ? 4 : answer.equals("BUS") ? 8 : 16);
            }
            packets.add(p);
        }

        private static byte[] packet(char type, int status, int group, int parameter) {
            byte[] p = new byte[16];
            p[0] = (byte) type;
            p[1] = (byte) status;
            p[2] = (byte) group;
            p[3] = (byte) parameter;
            return p;
        }
    }
}
