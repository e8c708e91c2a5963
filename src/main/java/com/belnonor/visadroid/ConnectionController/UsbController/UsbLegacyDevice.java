/*
 * Drives a USB sensor through its vendor-class interface by turning text commands into raw byte
 * transfers and answering queries from state that a background thread fills in. The constructor
 * runs Open, which finds the interface and endpoints and opens the connection. OpenDevice then
 * resets the shared state, claims the interface and starts the polling thread. That thread reads
 * 16-byte packets from the bulk IN endpoint, and AnalyseAnswer updates the measurement, device
 * state, error status, receipt flag and the values in the commands table. SendCommand either
 * answers a query locally or sends the command and waits for a receipt packet; Read returns the
 * matched table entry's value or the locally prepared reply.
 */
package com.belnonor.visadroid.ConnectionController.UsbController;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.belnonor.visadroid.DeviceManager.DeviceConnection;
import com.belnonor.visadroid.DeviceManager.DeviceManagerCallbacks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;

/**
 * Fields are shared between the caller's thread and the polling thread; only measureReadyPercent
 * and ReadyBlockReceived are volatile.
 */
public class UsbLegacyDevice implements DeviceConnection {

    UsbInterface interf;
    UsbConfiguration devConfig;
    UsbEndpoint bulkIn;
    UsbEndpoint bulkOut;
    UsbDeviceConnection devCon;
    UsbDevice device;
    UsbManager usbManager;
    DeviceManagerCallbacks devManCallBack;
    /**
     * Collects the string chunks of consecutive 'T' packets until a zero terminator arrives; it is
     * created on first use.
     */
    private StringBuffer recLegacyString;

    private static final boolean EN_DEBUG_OUT = false;
    /**
     * Set from byte 1 of a 'z' packet, scaled from 0..255 to 0..100; for example 128 gives
     * (int)(128/255.0*100) = 50.
     */
    volatile int measureReadyPercent = 0;

    private static final int CMD_NORMAL = 0;
    private static final int CMD_FETCH = 1;
    private static final int CMD_INIT_IMM = 2;
    private static final int CMD_STAT_OPER_MEAS_EVEN = 3;
    private static final int CMD_CAL_ZERO_AUTO = 4;

    static final int TYPE_CLASS_REQUEST = 1;
    static final int TYPE_VENDOR_REQUEST = 2;
    private static final int USB_CLASS_TYPE_LEGACY = 255;

    /**
     * Matched as substrings against each lowercased ';'-separated part of a command; any part
     * containing one of these is dropped before the command is handled.
     */
    private static final String[] unknownCommands = new String[]{"*stb","*opc","stat:oper:meas:ntr","stat:oper:meas:ptr", "*cls"};

    //Requests - Vendor specific
    static final int VRT_FWU_REQUEST = 0x0;

    static final int VRT_RESET_ALL = 0x1;
    static final int VRT_SEND_DATA = 0x2;
    static final int VRT_INIT_PROCESS = 0x3;
    static final int VRT_GET_DOWNLOAD_STATUS = 0x4;
    static final int VRT_GET_MANIFESTATION_STATUS = 0x5;
    static final int VRT_GET_DEVICE_INFO = 0x6;
    static final int VRT_SET_DEVICE_BITMASK = 0x7;
    static final int VRT_SET_DEVICE_CLEAR = 0x8;
    static final int VRT_SET_LEGACY_OPEN = 0x9;
    static final int VRT_SET_LEGACY_CLOSE = 0xa;
    static final int VRT_FORCE_FULLSPEED = 0xb;

    static final int VRI_DEVICE_BITMASK = 0x1;
    static final int VRI_HW_VERSION = 0x2;
    static final int VRI_HW_VARIANT = 0x3;
    static final int VRI_HW_SUB_VARIANT = 0x4;
    static final int VRI_DEVICE_NAME = 0x5;
    static final int VRI_DEVICE_READY = 0x6;

    private static final int NRPTYPE_ARRAY_AUX_PEAK = 0x50;
    private static final int NRPTYPE_ARRAY_INTERIM_AUX_PEAK = 0x70;

    boolean sensorThreadAlive;
    Thread sensorPollingThread;

    private boolean isDeviceInit = false;

    private static final int STATE_IDLE = 0;
    private static final int STATE_WAIT_FOR_ARM = 1;
    private static final int STATE_WAIT_FOR_TRIGGER = 2;
    private static final int STATE_MEASURING = 3;
    /**
     * Taken from byte 2 of a 'Z' packet and compared with STATE_IDLE to answer
     * "stat:oper:meas:even?".
     */
    private int deviceState = STATE_IDLE;
    /**
     * Taken from byte 1 of each 'R' receipt; any value above zero makes a "syst:err" query answer
     * "error".
     */
    private int errorStatus = 0;

    /**
     * Reply for queries answered without the device; Read returns it only while requestedCommand
     * is null.
     */
    String readValue = "";
    /**
     * Table entry matched by the last sent command; Read returns its value as filled in by the
     * polling thread.
     */
    LegacyCommand requestedCommand = null;
    /**
     * Latest single float from an 'E' packet or the comma-joined floats of an 'A' run; "fetch?"
     * copies it into readValue.
     */
    String measurementValue;
    /**
     * Cleared before each transfer and set by the polling thread on an 'R' packet;
     * waitOnReadyBlock spins on it.
     */
    volatile boolean ReadyBlockReceived = false;



    private static final int NRPTYPE_BINARY_DATA = 0x42;
    private static final int NRPTYPE_FEATURE = 0x46;
    private static final int NRPTYPE_ARRAY = 0x41;
    private static final int NRPTYPE_SINGLE_VALUE = 0x45;
    private static final int NRPTYPE_RECEIPT = 0x52;
    private static final int NRPTYPE_ALIVE = 0x7a;
    private static final int NRPTYPE_STATE = 0x5a;
    private static final int NRPTYPE_INTERIM_VALUE = 0x65;
    private static final int NRPTYPE_STRING_DATA = 0x54;
    private static final int NRPTYPE_PARAM_FLOAT = 0x4c;
    private static final int NRPTYPE_PARAM_BITFIELD = 0x4d;
    private static final int NRPTYPE_PARAM_INTEGER = 0x4e;
    private static final int NRPTYPE_INTERNAL_ERROR = 0x58;
    private static final int NRPTYPE_LIMIT_FLOAT = 0x55;
    private static final int NRPTYPE_LIMIT_BITFIELD = 0x56;
    private static final int NRPTYPE_LIMIT_INTEGER = 0x57;
    private static final int NRPTYPE_ARRAY_INTERIM = 0x61;
    /**
     * Holds the floats of consecutive 'A' packets, each followed by a comma, until a packet of
     * another type flushes them into measurementValue.
     */
    StringBuffer floatArrayData = new StringBuffer();

    /**
     * Each entry pairs a command name with a group and parameter number. Uppercase letters form
     * the short form of each name part (see compareCommandsParts). Parameter packets carry the
     * same two numbers so their values land in the matching entry.
     */
    LegacyCommand[] commands = {
            new LegacyCommand("CALibration:ZERO:AUTO", 0x01, 0x02),
            new LegacyCommand("SENSe:AVERage:STATe",0x03, 0x04),
            new LegacyCommand("SENSe:AVERage:COUNt", 0x03, 0x01),
            new LegacyCommand("SENSe:AVERage:COUN:AUTO", 0x03, 0x02),
            new LegacyCommand("SENSe:AVERage:COUN:AUTO:MTIMe", 0x03, 0x12),
            new LegacyCommand("SENSe:AVERage:COUN:AUTO:NSRatio", 0x03, 0x15),
            new LegacyCommand("SENSe:AVERage:COUN:AUTO:TYPE", 0x03, 0x16),
            new LegacyCommand("SENSe:AVERage:TCONtrol", 0x03, 0x05),
            new LegacyCommand("SENSe:CORRection:OFFSet", 0x03, 0x06),
            new LegacyCommand("SENSe:CORRection:OFFSet:STATe", 0x03, 0x07),
            new LegacyCommand("SENS:CORR:DCYC", 0x03, 0x03),
            new LegacyCommand("SENS:CORR:DCYC:STAT", 0x03, 0x08),
            new LegacyCommand("SENSe:CORRection:SPDevice:STATe", 0x03, 0x17),
            new LegacyCommand("SENSe:CORRection:SPDevice:SELect", 0x03, 0x1f),
            new LegacyCommand("SENSe:CORRection:SPDevice:LIST", 0x02, 0x07),
            new LegacyCommand("SENSe:FREQuency", 0x03, 0x09),
            new LegacyCommand("SENSe:FUNCtion", 0x03, 0x0a),

            new LegacyCommand("SENSe:POWer:AVG:APERture", 0x04, 0x01),

            new LegacyCommand("SENSe:TRACe:POINts", 0x07,0x3),
            new LegacyCommand("SENSe:TRACe:TIME", 0x07,0x5),
            new LegacyCommand("SENSe:TRACe:AVERage:COUNt", 0x07,0x6),
            new LegacyCommand("SENSe:TRACe:AVERage:TCONtrol", 0x07,0xd),

            new LegacyCommand("SYSTem:INFO", 0x08,0x1),
            new LegacyCommand("SYSTem:MINPower", 0x08,0x5),
            new LegacyCommand("SYSTem:RUTime", 0x08,0x8),


            new LegacyCommand("ABORt:", 0x09,0x1),
            new LegacyCommand("INIT:IMMediate:", 0x09,0x3),

            new LegacyCommand("TRIGger:DELay", 0x09,0x8),
            new LegacyCommand("TRIGger:IMMediate", 0x09,0xb),
            new LegacyCommand("TRIGger:LEVel", 0x09,0xc),
            new LegacyCommand("TRIGger:SOURce", 0x09,0xe),
            new LegacyCommand("TRIGger:DTIMe", 0x09,0x10),

            new LegacyCommand("*RST",0xb,0x1),
            new LegacyCommand("*TRG",0xb,0x2),
            new LegacyCommand("*IDN",0xb,0x3)
    };

    /**
     * Codes found in byte 4 of an 'M' packet and turned into trigger source names.
     */
    private static final int TRIG_SOUR_TYPE_BUS = 0x8;
    private static final int TRIG_SOUR_TYPE_EXT = 0x10;
    private static final int TRIG_SOUR_TYPE_IMM = 0x2;
    private static final int TRIG_SOUR_TYPE_INT = 0x4;

    /**
     * Opens the connection at once; OpenDevice must still be called to claim the interface and
     * start polling.
     */
    UsbLegacyDevice(UsbManager usbManager, UsbDevice dev, DeviceManagerCallbacks devManCalback){
        this.usbManager = usbManager;
        device = dev;
        this.devManCallBack = devManCalback;
        Open();
    }

    @Override
    public boolean isDeviceBootReady() {
        return true;
    }

    @Override
    public boolean isDeviceOpen() {
        return isDeviceInit;
    }

    @Override
    public boolean isDeviceReachable() {
        // True while the manager's current device list still holds this device object.
        return usbManager.getDeviceList().containsValue(device);
    }

    @Override
    public String Read(int timeout) throws TimeoutException {
        // The timeout is not used; the value is whatever the polling thread has already stored.
        return (requestedCommand != null ? requestedCommand.value : readValue);
    }

    @Override
    public void SendCommand(String command, int timeout) throws TimeoutException {
        boolean zerocalib = false;
        requestedCommand = null;
        readValue = "";
        // Filtering also lowercases the whole command, so the later contains checks on command see
        // lowercase text.
        command = filterRegularCommands(command);
        String nStr = command.toLowerCase();

        // Answered from the cached measurement with no transfer; Read then returns it because
        // requestedCommand was cleared above.
        if (nStr.contains("fetch?")) {
            readValue = measurementValue;
            return;
        }
        else
        if (nStr.contains("stat:oper:meas:even?")) {
            // "2" when idle, otherwise "0"; unlike fetch, the command is still sent afterwards.
            readValue = (deviceState ==  STATE_IDLE ? "2" : "0");
        }
        else
        if (nStr.contains("cal:zero:auto"))  {
            // Zero calibration gets a 20000 ms receipt wait instead of 2000 ms.
            zerocalib = true;
        }
        else
        if (command.contains("syst:err")) {
            if (errorStatus > 0) {
                readValue = "error";
                return;
            }
            else {
                readValue = "no error";
                return;
            }
        }
        else
        if (command.contains("sens:corr:spd:list")) {
            if (!sensorSupportSParamList()) {
                command = sensorHasDefaultSParam();
                if (command != null) {
                    readValue = command;
                    return;
                }
                else {
                    readValue = "";
                    return;
                }
            }
        }
        else
        if (command.contains("sens:corr:spd:sel")) {
            if (!sensorSupportSParamList())
            {
                readValue = "1";
                return;
            }
        }


        // With the newline added, a command must be at least 3 characters to be sent: "abc"
        // becomes "abc\n" (length 4) and is sent, "ab" becomes "ab\n" (length 3) and is not. An
        // empty command after filtering becomes "\n" and sends nothing.
        if (!command.contains("\n")) command = command + "\n";

        if (command.length() > 3) {
            // A query such as "syst:info?" maps to the SYSTem:INFO entry, so Read later returns
            // the text the 'T' packets stored there.
            int index = findLegacyCommand(command);
            if (index >= 0) {
                requestedCommand = commands[index];
            }
            else requestedCommand = null;

            byte ba[] = createSendCommand(command);
            // Cleared before the transfer so that a receipt from an earlier command does not end
            // this wait.
            ReadyBlockReceived = false;
            SendCommand(ba, timeout);
            if (zerocalib)waitOnReadyBlock(20000);
            else
            waitOnReadyBlock(2000);
        }
    }

    private boolean sensorSupportSParamList() {
        // True only for the three product IDs listed here.
        return (device.getProductId() == 0x23 || device.getProductId() == 0x83 || device.getProductId() == 0x95);
    }

    /**
     * Sends "SYSTEM:INFO?", splits the lowercased reply into lines and returns "1:" plus the text
     * after the first colon of the "spd mnemonic:" line. For example, "spd mnemonic: abc" gives
     * "1:abc\n". It returns null if there is no such line or the exchange timed out.
     */
    private String sensorHasDefaultSParam() {
        // The nested SendCommand below overwrites requestedCommand, so the caller's entry is saved
        // here and restored afterwards.
        LegacyCommand pre_cmd = requestedCommand;
        String ret[] = null;
        try {
            SendCommand("SYSTEM:INFO?", 1000);
            ret = Read(1000).toLowerCase().split("\n");
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        requestedCommand = pre_cmd;
        if (ret != null) {
            for (int i = 0; i < ret.length; i++)
                if (ret[i].contains("spd mnemonic:")) {
                    String values[] = ret[i].split(":");
                    return "1:" + values[1].trim() + "\n";
                }
        }

        return null;
    }

    /**
     * Drops every ';'-separated part that contains an unknownCommands entry and rejoins the rest.
     * For example, "*CLS;SENS:FREQ 1e9" becomes "sens:freq 1e9".
     */
    private String filterRegularCommands(String command) {
        StringBuffer ret = new StringBuffer();
        String[] parts = command.toLowerCase().split(";");
        for (int i = 0; i < parts.length; i++) {
            boolean containsCommand = false;
            for (int n = 0; n < unknownCommands.length; n++) {
                if (parts[i].contains(unknownCommands[n]))
                    containsCommand = true;
            }
            if (!containsCommand) {
                ret.append(parts[i]);
                ret.append(";");
            }
        }
        // Removes the separator left after the last kept part.
        if (ret.length() > 0 && ret.charAt(ret.length() - 1) == ';')ret.deleteCharAt(ret.length() - 1);
        return ret.toString();
    }

    /**
     * Polls the flag about every millisecond. It throws TimeoutException only when the elapsed
     * time exceeds timeout; an interrupt ends the wait early without an exception.
     */
    private void waitOnReadyBlock(int timeout) throws TimeoutException {
        long startTime = System.currentTimeMillis();
        long nowTime = startTime;
        while (!ReadyBlockReceived && (nowTime - startTime) <= timeout) {
            nowTime = System.currentTimeMillis();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        if ((nowTime - startTime) > timeout)throw new TimeoutException();
    }

    private void SendCommand(byte[] Command, int timeout) throws TimeoutException {
        // Any negative result from bulkTransfer, not only a timeout, is reported as
        // TimeoutException.
        int ret = devCon.bulkTransfer(bulkOut, Command, Command.length, timeout);
        if (ret < 0) throw new TimeoutException();
    }

    @Override
    public void OpenDevice(int timeout) {
        // initVars clears isDeviceInit, so the branch below runs on every call.
        initVars();
        if (!isDeviceInit) {
            devCon.claimInterface(interf, true);
            isDeviceInit = true;
            StartSensorPolling();
        }
    }

    private void initVars() {
        isDeviceInit = false;
        deviceState = STATE_IDLE;
        errorStatus = 0;
        readValue = "";
        requestedCommand = null;
        measurementValue = "";
        ReadyBlockReceived = false;
        sensorThreadAlive = false;
    }

    /**
     * Uses configuration 0 and keeps the last interface of class 255 and, on it, the last IN and
     * last OUT endpoints. With no such interface, error 2 goes to the callback and no connection
     * is opened.
     */
    private void Open() {
        devConfig = device.getConfiguration(0);
        int intCount = devConfig.getInterfaceCount();

        interf = null;
        for (int i = 0; i < intCount; i++) {
            UsbInterface in = device.getInterface(i);
            if (in.getInterfaceClass() == USB_CLASS_TYPE_LEGACY)
                interf = in;
        }
        if(interf == null) CallError(2);
        else {
            for (int i = 0; i < interf.getEndpointCount(); i++) {
                if (interf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = interf.getEndpoint(i);
                }
            }
            for (int i = 0; i < interf.getEndpointCount(); i++) {
                if (interf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT)
                    bulkOut = interf.getEndpoint(i);
            }
            devCon = usbManager.openDevice(device);
            devCon.setConfiguration(devConfig);
            devCon.setInterface(interf);
            devCon.claimInterface(interf, true);
        }
    }

    private void StartSensorPolling() {

        // Each pass queues one 16-byte IN request on its own UsbRequest, waits for it and decodes
        // it, then closes the request.
        sensorPollingThread = new Thread() {
            @Override
            public void run() {
                while (sensorThreadAlive) {
                    if (!isDeviceInit) {
                        // While the device is not initialised, the loop repeats without sleeping.
                        continue;
                    }
                ByteBuffer buffer = ByteBuffer.allocate(16);
                UsbRequest inRequest = new UsbRequest();
                inRequest.initialize(devCon, bulkIn);
                if (inRequest.queue(buffer, 16)){
                    // null when the wait failed, e.g. the device was unplugged
                    if (devCon.requestWait() != null) {
                        AnalyseAnswer(buffer, 16);
                    }
                }
                inRequest.close();
                    try {
                        // Pauses 10 ms between reads; an interrupt ends the loop.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }

            }
        };
        // Set before start so the loop's first check passes; initVars has cleared it earlier.
        sensorThreadAlive = true;
        sensorPollingThread.setDaemon(true);
        sensorPollingThread.setName("LegDev" + device.getDeviceId());
        sensorPollingThread.start();
    }

    private void stopSensorPolling() {
        // The loop ends at its next check of the flag; the thread is not joined.
        sensorThreadAlive = false;
        sensorPollingThread = null;
    }

    /**
     * Byte 0 selects the packet type. Parameter packets put the group and parameter numbers in
     * bytes 2 and 3. Numeric payloads are little-endian 4-byte values starting at byte 4.
     */
    private void AnalyseAnswer(ByteBuffer buffer, int size) {
        char[] daten = new char[size];
        for (int i = 0; i < size; i++) {
            // Masking keeps each byte in 0..255 instead of sign-extending it into the char.
            daten[i] = (char) (buffer.get(i) & 0xff);
        }
        if  (floatArrayData.length() > 0 && daten[0] != 'A') {
            // Drops the trailing comma; for example, packets holding 1.5 and 2.0 build "1.5,2.0,"
            // and store "1.5,2.0".
            floatArrayData.deleteCharAt(floatArrayData.length() - 1);
            measurementValue = floatArrayData.toString();
            floatArrayData.setLength(0);
        }
        switch (daten[0]) {
            case 'R' :
                errorStatus = daten[1];
                ReadyBlockReceived = true;
                break;
            case 'z' :
                measureReadyPercent = (int)(daten[1] / 255.0 * 100);
                break;
            case 'Z' :
                deviceState = daten[2];
                break;
            case 'A' :
                // Three floats at offsets 4, 8 and 12; NaN values are skipped, so a packet may
                // contribute fewer than three.
                for (int i = 0; i < 3; i++) {
                    byte[] ba = new byte[]{(byte) daten[4 + i*4], (byte) daten[5 + i*4], (byte) daten[6 + i*4],(byte) daten[7 + i*4]};
                    float fv = ByteBuffer.wrap(ba).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                    if (!Float.isNaN(fv)) {
                        floatArrayData.append(fv);
                        floatArrayData.append(",");
                    }
                }
                break;
            case 'B' :
                // Binary data is only logged, not stored.
                System.out.println("Binary Data");
                break;
            case 'E' :
                byte[] b = new byte[]{(byte) daten[4], (byte) daten[5], (byte) daten[6],(byte) daten[7]};
                float f = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                measurementValue = Float.toString(f);
                break;
            case 'L' :
                byte[] bL = new byte[]{(byte) daten[4], (byte) daten[5], (byte) daten[6],(byte) daten[7]};
                float fltparam = ByteBuffer.wrap(bL).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                saveValueToLegacyCommand(daten[2], daten[3], String.valueOf(fltparam));
                break;
            case 'M' :
                // Only the single byte at offset 4 is read; unknown codes are stored as that char.
                char val = daten[4];
                // The TRIG_SOUR_TYPE bits are stored as trigger source names.
                switch (val) {
                    case TRIG_SOUR_TYPE_IMM:
                        saveValueToLegacyCommand(daten[2], daten[3],"IMM");
                        break;
                    case TRIG_SOUR_TYPE_INT:
                        saveValueToLegacyCommand(daten[2], daten[3],"INT");
                        break;
                    case TRIG_SOUR_TYPE_BUS:
                        saveValueToLegacyCommand(daten[2], daten[3],"BUS");
                        break;
                    case TRIG_SOUR_TYPE_EXT:
                        saveValueToLegacyCommand(daten[2], daten[3],"EXT");
                        break;
                    default :
                        saveValueToLegacyCommand(daten[2], daten[3], String.valueOf(val));
                }
                break;
            case 'N' :
                byte[] bN = new byte[]{(byte) daten[4], (byte) daten[5], (byte) daten[6],(byte) daten[7]};
                Integer intparam = ByteBuffer.wrap(bN).order(ByteOrder.LITTLE_ENDIAN).getInt();
                saveValueToLegacyCommand(daten[2], daten[3],String.valueOf(intparam));
                break;
            case 'W' :
                // Reads value, maximum and minimum as ints at offsets 4, 8 and 12, then passes
                // them in value, min, max order.
                byte[] liVal = new byte[4];

                liVal[0] = (byte) daten[4];
                liVal[1] = (byte) daten[5];
                liVal[2] = (byte) daten[6];
                liVal[3] = (byte) daten[7];

                int ival = ByteBuffer.wrap(liVal).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] liMax = new byte[4];
                liMax[0] = (byte) daten[8];
                liMax[1] = (byte) daten[9];
                liMax[2] = (byte) daten[10];
                liMax[3] = (byte) daten[11];

                int imax = ByteBuffer.wrap(liMax).order(ByteOrder.LITTLE_ENDIAN).getInt();

                byte[] liMin = new byte[4];
                liMin[0] = (byte) daten[12];
                liMin[1] = (byte) daten[13];
                liMin[2] = (byte) daten[14];
                liMin[3] = (byte) daten[15];


                int imin = ByteBuffer.wrap(liMin).order(ByteOrder.LITTLE_ENDIAN).getInt();
                saveValueToLegacyCommand(daten[2], daten[3],Integer.toString(ival),Integer.toString(imin),Integer.toString(imax)  );
                break;
            case 'T' :
                // Copies up to 10 chars from byte 6. A zero byte ends the string and is stored as
                // '\n'. A chunk with no zero appends all 10 chars and waits for the next 'T'
                // packet; the chunk with the terminator stores the whole string and resets the
                // buffer.
                boolean strReady = false;
                char[] str = new char[10];
                int strLength = str.length;
                for (int i = 0; i < str.length; i++) {
                    if (daten[i+6] == 0) {
                        str[i] = '\n';
                        strReady = true;
                        strLength = i + 1;
                        break;
                    }
                    str[i] = daten[i+6];
                }
                if (recLegacyString == null) recLegacyString = new StringBuffer();
                recLegacyString.append(str, 0, strLength);

                if (strReady) {
                    saveValueToLegacyCommand(daten[2], daten[3],recLegacyString.toString());
                    recLegacyString.setLength(0);
                }
                break;
            case 'U' :
                // Same layout as 'W' but with floats: value at 4, maximum at 8, minimum at 12.
                byte[] defaultVal = new byte[]{(byte) daten[4], (byte) daten[5], (byte) daten[6],(byte) daten[7]};
                float fval = ByteBuffer.wrap(defaultVal).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                byte[] defaultMax = new byte[]{(byte) daten[8], (byte) daten[9], (byte) daten[10],(byte) daten[11]};
                float fmax = ByteBuffer.wrap(defaultMax).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                byte[] defaultMin = new byte[]{(byte) daten[12], (byte) daten[13], (byte) daten[14],(byte) daten[15]};
                float fmin = ByteBuffer.wrap(defaultMin).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                saveValueToLegacyCommand(daten[2], daten[3],Float.toString(fval),Float.toString(fmin),Float.toString(fmax)  );

                break;
        }

    }

    @Override
    public void CloseDevice(int timeout) {
        // Clears the init flag first so the polling loop stops reading before the interface is
        // released.
        isDeviceInit = false;
        devCon.releaseInterface(interf);
        stopSensorPolling();
    }

    @Override
    public void ListenToInterrupts(boolean enable) {

    }

    @Override
    public void ErrorOccurred(int errorCode) {
        // Forwards the error code to the manager callback with the string UsbDeviceController
        // gives for this device.
        devManCallBack.ErrorOccurred(UsbDeviceController.getResString(device), errorCode);
    }

    @Override
    public boolean ClearDevice(int timeout) {
        // Reports success without contacting the device.
        return true;
    }

    private void CallError(int errorNr) {
        devManCallBack.ErrorOccurred(UsbDeviceController.getResString(device), errorNr);
    }

    /**
     * Returns the first table index whose name matches, or -1.
     */
    private int findLegacyCommand(String command) {
        int ret = -1;
        for (int i = 0; i < commands.length; i++) {
            if (isSameCommand(command,commands[i].getCommand())) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the first table index with this group and parameter number, or -1 so that the value
     * is dropped.
     */
    private int findLegacyCommand(int groupNr, int parameterNr) {
        int ret = -1;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].getGroupNr() == groupNr && commands[i].getParameterNr() == parameterNr) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private void saveValueToLegacyCommand(int groupNr, int parameterNr, String value) {
        int index = findLegacyCommand(groupNr, parameterNr);
        if (index >= 0) {
            commands[index].value = value;
        }
    }

    private void saveValueToLegacyCommand(int groupNr, int parameterNr, String value, String minVal, String maxVal) {
        int index = findLegacyCommand(groupNr, parameterNr);
        if (index >= 0) {
            commands[index].value = value;
            commands[index].minValue = minVal;
            commands[index].maxValue = maxVal;
        }
    }

    /**
     * Uppercases the input, removes '?' and newlines, cuts at the first space and splits both
     * strings on ':'. The part counts must match and each part must match its counterpart. For
     * example, "sens:freq 1e9\n" becomes "SENS:FREQ", which matches "SENSe:FREQuency". A trailing
     * colon as in "ABORt:" has no effect because String.split drops trailing empty strings.
     */
    private boolean isSameCommand(String inpCmd, String refCmd) {
        boolean ret = false;
        // normalize inputcommands
        inpCmd = inpCmd.toUpperCase().replace("?","").replace("\n","");
        int in=inpCmd.indexOf(" ");
        if (in > -1) inpCmd = inpCmd.substring(0,in);
        //get parts of commands
        String[] inpSplit = inpCmd.split(":");
        String[] refSplit = refCmd.split(":");

        if (inpSplit.length == refSplit.length) {
            ret = true;

            for (int i = 0; i < inpSplit.length; i++) {
                if (!compareCommandsParts(inpSplit[i],refSplit[i])) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    private boolean compareCommandsParts(String inpPart, String refPart) {
        // A part matches either the full name uppercased or only its uppercase letters and digits;
        // "FREQuency" accepts "FREQUENCY" or "FREQ".
        if (inpPart.equals(refPart.toUpperCase())) return true;
        else
        return (inpPart.equals(refPart.replaceAll("[a-z]", "").toUpperCase()));
    }

    private byte[] createSendCommand(String command) {

        return ConvertToByte(command.toCharArray());
    }

    /**
     * Each char is cast to its low 8 bits, so characters above 255 do not keep their value.
     */
    private byte[] ConvertToByte(char[] in){
        byte out[] = new byte[in.length];
        for (int i = 0; i < out.length ; i++) {
            out[i] = (byte)in[i];
        }
        return out;
    }
}
