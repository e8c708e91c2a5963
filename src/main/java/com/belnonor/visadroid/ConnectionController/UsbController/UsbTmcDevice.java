/*
 * Talks to a USB test-and-measurement class (USBTMC) instrument through Android's USB host API.
 * The constructor opens the device by finding the class-0xFE interface, taking its endpoints by
 * position and claiming it. The volatile isDeviceInit flag then gates reads, clears, boot checks
 * and the interrupt listener. Commands go out on bulk-out as a 12-byte header plus zero-padded
 * payload. Read sends a request header, then gathers bulk-in packets until the end-of-message bit
 * is set. A daemon thread polls the interrupt endpoint and forwards service-request codes, and
 * errors go to the same DeviceManagerCallbacks.
 */
package com.belnonor.visadroid.ConnectionController.UsbController;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.belnonor.visadroid.DeviceManager.DeviceConnection;
import com.belnonor.visadroid.DeviceManager.DeviceManager;
import com.belnonor.visadroid.DeviceManager.DeviceManagerCallbacks;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbTmcDevice implements DeviceConnection {
    /**
     * Interface class code that Open compares against each interface to find the TMC one.
     */
    private final static int USB_CLASS_TYPE_TMC = 0xfe;
    private final static boolean EN_DEBUG_OUT = false;

    UsbManager usbManager;
    UsbDevice device;
    UsbDeviceConnection devCon;
    UsbConfiguration devConfig;
    UsbInterface interf;
    UsbEndpoint bulkOut;
    UsbEndpoint bulkIn;
    UsbEndpoint interfIn;

    private volatile boolean isDeviceInit = false;
    /**
     * Tag written to header byte 1, with its bitwise complement in byte 2. IncTransID advances it
     * before every header, so once used it stays in 1..255.
     */
    private int transferID = 0;

    static final int GET_STATUS = 0;
    static final int TEST_MODE = 2;
    static final int VRI_DEVICE_BITMASK = 1;

    static final int CLEAR_FEATURE = 1;
    static final int ENDPOINT_HALT = 0;
    static final int DEVICE_REMOTE_WAKEUP = 1;
    static final int VRI_HW_VERSION = 2;
    static final int VRI_HW_VARIANT = 3;
    static final int VRI_HW_SUB_VARIANT = 4;
    static final int VRI_DEVICE_NAME = 5;
    static final int VRI_DEVICE_READY = 6;

    static final int RECIPIENT_DEVICE = 0;
    static final int RECIPIENT_INTERFACE = 1;
    static final int RECIPIENT_ENDPOINT = 2;
    static final int RECIPIENT_OTHER = 3;

    static final int TYPE_CLASS_REQUEST = 1;
    static final int TYPE_VENDOR_REQUEST = 2;

    static final int CHECK_ABORT_BULK_OUT_STATUS = 2;
    static final int CHECK_ABORT_BULK_IN_STATUS  = 4;
    static final  int CHECK_CLEAR_STATUS          = 6;

    static final int INITIATE_ABORT_BULK_IN   = 3;
    static final int INITIATE_ABORT_BULK_OUT  = 1;
    static final int INITIATE_CLEAR           = 5;
    static final  int GET_CAPABILITIES         = 7;

    static final int CLEAR_STATUS_SUCCESS = 1;

    static final int EP_IN=1;
    static final int EP_OUT=0;
    static final int VRT_RESET_ALL             = 1;
    static final int VRT_SEND_DATA             = 2;
    static final int VRT_INIT_PROCESS          = 3;
    static final int VRT_GET_DOWNLOAD_STATUS   = 4;
    static final int VRT_GET_MANIFESTATION_STATUS = 5;
    static final int VRT_GET_DEVICE_INFO       = 6;
    static final int VRT_SET_DEVICE_BITMASK    = 7;
    static final int VRT_SET_DEVICE_CLEAR      = 8;
    static final int VRT_SET_LEGACY_OPEN       = 9;
    static final int VRT_SET_LEGACY_CLOSE      = 10;
    static final int VRT_FORCE_FULLSPEED       = 11;
    static final int VRT_FWU_REQUEST           = 0;

    volatile Thread serviceCallListener;
    DeviceManagerCallbacks devManCallBack;

    /**
     * Open runs right away, so the object may come out closed. That happens when there is no TMC
     * interface (reported as an error) or when openDevice fails (reported silently), so callers
     * check isDeviceOpen.
     */
    public UsbTmcDevice(UsbManager usbManager, UsbDevice dev, DeviceManagerCallbacks devManCallBack) {
        this.device = dev;
        this.devManCallBack = devManCallBack;
        this.usbManager = usbManager;
        Open();
    }

    @Override
    public String Read(int to) throws TimeoutException  {
        String Read = null;
        StringBuffer strErg = new StringBuffer();

        int MaxPacketSize =200;
        int headerLength = 12;
        // The device is asked for 188 bytes, so a reply plus its 12-byte header fits in one
        // 200-byte buffer.
        int BufferSize   = MaxPacketSize - headerLength;
        long StartTime = System.currentTimeMillis();
        long NowTime   = StartTime;
        int dTime = (int)(to-(NowTime-StartTime));
        if (dTime <= 0)  throw (new TimeoutException());

        while (isDeviceInit) {
            NowTime = System.currentTimeMillis();
            dTime= (int)(to-(NowTime-StartTime));
            if (dTime <= 0)  throw (new TimeoutException());
            // Each pass sends a fresh request header with a new tag before reading the next chunk.
            SendCommand(createRequestRead(BufferSize),dTime);
            byte[] buffer	 = new byte[MaxPacketSize];
            NowTime = System.currentTimeMillis();
            dTime= (int)(to-(NowTime-StartTime));
            if (dTime <= 0)  throw (new TimeoutException());
            int ret	 = devCon.bulkTransfer(bulkIn, buffer, buffer.length, dTime);
            // Any negative result from bulkTransfer, not only an expired wait, surfaces as
            // TimeoutException.
            if (ret < 0) throw (new TimeoutException());
            // transfer size, little endian in header bytes 4..7
            int shift=0;
            long DLength=0;
            // For example, bytes 4..7 of 0x2C,0x01,0x00,0x00 give DLength 300, which the clamp
            // below then cuts down.
            for (int i=4;i<=7;i++){
                char c=(char)(buffer[i]&0xff);
                DLength=DLength|(c<<(shift*8));
                shift++;
            }
            // payload cannot extend past the bytes actually received
            long available = Math.min(ret, buffer.length) - headerLength;
            // For example, ret=20 leaves 8 payload bytes, so a claimed length of 10 becomes 8. If
            // ret is below 12, available is negative and nothing is appended.
            if (DLength > available) DLength = available;
            for (int i=0;i<DLength;i++) {
                // Each byte becomes a char in 0..255 with no charset decoding, mirroring how
                // createSendCommand narrows chars to bytes.
                char c = (char)(buffer[headerLength+i]&0xff);
                strErg.append(c);
            }
            // Bit 0 of byte 8 marks end of message. While it is clear, the loop requests and
            // appends further chunks.
            boolean eom = (buffer[8]&1)>0;
            if (eom) {
                Read = strErg.toString();
                return Read;
            }
        }

        // Reached only when the device is not open; reports the failure and returns null.
        CallError(DeviceManager.ERROR_COMMUNICATION_FAIL);

        return Read;
    }

    public void SendCommand(byte[] Command, int to) throws TimeoutException {
        // Sends the bytes as given. Only a negative result is treated as failure.
        int ret = devCon.bulkTransfer(bulkOut, Command, Command.length, to);
        if (ret < 0) {
            throw (new TimeoutException());
        }
    }

    @Override
    public void SendCommand(String command, int to) throws TimeoutException {
        // Wraps the text in a bulk-out header with a new tag before sending.
        byte[] daten = createSendCommand(command);
        SendCommand(daten,to);
    }

    @Override
    public void OpenDevice(int to) {
        // Reopens only when closed, repeating the interface search and claim in Open.
        if (!isDeviceInit) {
            Open();
        }
    }

    private void Open() {
        //Get Device Config
        devConfig = device.getConfiguration(0);
        //find TMC Interface via Interface class Type
        int intCount = devConfig.getInterfaceCount();
        interf = null;
        // Keeps the last interface whose class is 0xFE; if none matches, the device is reported as
        // no TMC device and stays closed.
        for(int i=0; i<intCount; ++i) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == USB_CLASS_TYPE_TMC) {
                interf=iface;
            }
        }

        if (interf == null) {
            CallError(DeviceManager.ERROR_DEVICE_IS_NO_TMC_DEVICE);
        }
        else {
            //SetEndpoints
            interfIn   = interf.getEndpoint(0);
            bulkOut    = interf.getEndpoint(1);
            bulkIn     = interf.getEndpoint(2);
            devCon = usbManager.openDevice(device);
            // When openDevice returns null, the flag stays false and no error callback is made.
            if (devCon != null) {
                devCon.setConfiguration(devConfig);
                devCon.setInterface(interf);
                // force=true lets the claim detach a kernel driver bound to the interface.
                devCon.claimInterface(interf, true);
                isDeviceInit = true;
            }
        }
    }

    @Override
    public void CloseDevice(int to) {
        // The flag is cleared before the connection is closed, so the Read loop and the listener
        // thread stop using it. devCon is used without a check, so a prior successful Open is
        // required.
        isDeviceInit = false;
        devCon.releaseInterface(interf);
        devCon.close();
    }

    @Override
    public boolean isDeviceBootReady() {
        // Any non-empty reply to "*idn?" within 100 ms counts as ready, after which the device is
        // cleared to drop leftover state. A timeout yields false.
        boolean ret = false;
        String erg="";
        if (isDeviceInit) {
            try {
                SendCommand("*idn?\n",100);
                erg=Read(100);
                if (erg.length() > 0) {
                    ret=true;
                    ClearDevice(1000);
                }
            }
            catch (TimeoutException e) {
            }

        }
        return ret;
    }

    @Override
    public boolean isDeviceOpen() {
        return isDeviceInit;
    }

    @Override
    public boolean isDeviceReachable() {
        return usbManager.getDeviceList().containsKey(device);
    }

    @Override
    public void ListenToInterrupts(boolean status) {
        // true starts a listener only if none is referenced; false interrupts it and drops the
        // reference.
        if (status){
            if (serviceCallListener==null){
                serviceCallListener = new Thread(){
                    @Override
                    public void run() {
                        while (true) {
                            if (isInterrupted()) break;

                            // Once the device is closed, the thread drops its own reference and
                            // interrupts itself, so a later call can start a new listener. A newer
                            // listener's reference is left alone.
                            if (!isDeviceInit) {
                                interrupt();
                                if (serviceCallListener == this) serviceCallListener = null;
                            }
                            else {
                                int bufferMaxLength=4;
                                // The buffer holds 4 bytes, but only 2 are queued; byte 1 is read
                                // as the service-request code.
                                ByteBuffer buffer = ByteBuffer.allocate(bufferMaxLength);
                                UsbRequest inRequest = new UsbRequest();
                                inRequest.initialize( devCon, interfIn );
                                if( inRequest.queue(buffer, 2)) {
                                    // null when the wait failed, e.g. the connection was closed
                                    if (devCon.requestWait() != null && isDeviceInit) {
                                        char irqCode=(char) (buffer.get(1)&0xff);

                                        // The code is reported along with the device's resource
                                        // string.
                                        devManCallBack.ServiceRequestRecieved(UsbDeviceController.getResString(device),irqCode);
                                    }
                                }
                                // Each poll allocates, queues and closes its own UsbRequest.
                                inRequest.close();
                            }
                            try {
                                // Polls are spaced 100 ms apart. An interrupt during sleep clears
                                // the interrupt status, so it is re-raised for the check at the
                                // top of the loop to end it.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                interrupt();
                            }
                        }
                    }
                };
                // Daemon, so a blocked listener does not keep the process alive.
                serviceCallListener.setDaemon(true);
                serviceCallListener.setName("TmcDev"+device.getDeviceId());
                serviceCallListener.start();
            }
        }
        else {
            if (serviceCallListener != null){
                serviceCallListener.interrupt();
                // The reference is cleared at once, so a later true call can start a new thread
                // even while the old one is still blocked in requestWait.
                serviceCallListener = null;
            }
        }
    }

    @Override
    public void ErrorOccurred(int err) {
        devManCallBack.ErrorOccurred(UsbDeviceController.getResString(device),err);
    }

    @Override
    public boolean ClearDevice(int to) {

        // Runs INITIATE_CLEAR, then polls CHECK_CLEAR_STATUS until success or `to` ms pass, then
        // clears the halt on the bulk-in endpoint. For example, results 1 and 0 sum to 1, giving
        // true; an InitClear result of -1 makes the sum negative and gives false.
        boolean ret = false;
        int clearResult =0;
        int clearStatus =0;
        if (isDeviceInit) {
            clearResult = InitClear();
            long startTime = System.currentTimeMillis();
            long nowTime =  startTime;
            // Polls back to back without a pause.
            while ((nowTime-startTime)<=to) {
                clearStatus=CheckClearStatus();
                if (clearStatus == CLEAR_STATUS_SUCCESS) {
                    clearResult = clearResult + HaltEndpoint(EP_IN, 0);
                    break;
                }
                nowTime = System.currentTimeMillis();
            }
            if ((clearResult>=0) && (clearStatus == CLEAR_STATUS_SUCCESS)) {
                ret=true;
            }
            // The interface is released and re-claimed whether or not the clear succeeded.
            devCon.releaseInterface(interf);
            devCon.setInterface(interf);
            devCon.claimInterface(interf, true);
        }

        return ret;
    }

    private  int InitClear() {
        byte [] daten=new byte[1];
        // Request type 0xA1 means device-to-host (0x80), class request (0x20), interface recipient
        // (1). wIndex 0 addresses interface 0, and 1 status byte is expected.
        int ret= devCon.controlTransfer( 0x80|(TYPE_CLASS_REQUEST<<5)|RECIPIENT_INTERFACE, INITIATE_CLEAR,0,0,daten,0,daten.length,2000 );
        return ret;
    }

    private int CheckClearStatus() {
        byte [] daten=new byte[2];
        int ret= devCon.controlTransfer( 0x80|(TYPE_CLASS_REQUEST<<5)|RECIPIENT_INTERFACE, CHECK_CLEAR_STATUS,0,0,daten,0,daten.length,2000 );
        // A failed transfer gives -1, which never equals CLEAR_STATUS_SUCCESS, so ClearDevice
        // keeps polling.
        return ret>-1 ? daten[0] : -1;

    }

    private int  HaltEndpoint(int EpNr, int dir) {
        int ret = 0;
        int timeout =2000;
        byte [] daten=new byte[1];
        // Request type 2 is a host-to-device standard request to an endpoint. wIndex is
        // dir<<7|EpNr, so the call (1, 0) from ClearDevice yields 1. No data stage is sent.
        ret = devCon.controlTransfer(RECIPIENT_ENDPOINT,CLEAR_FEATURE, ENDPOINT_HALT, dir<<7|EpNr, daten, 0, 0, timeout);
        return ret;
    }

    private byte[] createSendCommand(String command) {
        int msgLength = 12 + command.length();
        // Pads to a multiple of 4. For example, "*idn?\n" gives 12+6=18, padded to 20 with two
        // zero bytes.
        if ((msgLength)%4 >0) msgLength=(msgLength+4-(msgLength%4));

        char[] cmds = new char[msgLength];
        IncTransID();
        // Message ID 1 is the USBTMC device-dependent command message. Byte 8 set to 1 below marks
        // it as end of message.
        cmds[0]=0x01;
        cmds[1]=(char)transferID; //Bulk-OUT Header tag
        cmds[2]=(char)(~transferID); //Bulk-OUT Header tag
        cmds[3]=0x00;

        //Transfer Size
        cmds[4] = (char) (command.length() & 0xFF);
        cmds[5] = (char) ((command.length() >> 8) & 0xFF);
        cmds[6] = (char) ((command.length() >> 16) & 0xFF);
        cmds[7] = (char) ((command.length() >> 24) & 0xFF);

        cmds[8] = 0x01; //bmTransferAttributes
        cmds[9] = 0x00;
        cmds[10] = 0x00;
        cmds[11] = 0x00;

        for (int i = 12; i < cmds.length; i++) {
            if (((i - 12) < command.length()))
                cmds[i] = command.charAt(i - 12);
            else
                cmds[i] = 0;
        }
        return ConvertToByte(cmds);
    }

    private byte[] createRequestRead(int BufferSize) {
        int msgLength = 12 ;
        char[] cmds = new char[msgLength];

        IncTransID();
        // Message ID 2 requests device-dependent input. Byte 8 set to 2 enables a termination
        // character, which is byte 9, 0x0A (newline).
        cmds[0]=0x02;
        cmds[1]=(char)transferID; //Bulk-OUT Header tag
        cmds[2]=(char)(~transferID); //Bulk-OUT Header tag
        cmds[3]=0x00;

        //transfer Size
        cmds[4] = (char) (BufferSize & 0xFF);
        cmds[5] = (char) ((BufferSize >> 8) & 0xFF);
        cmds[6] = (char) ((BufferSize >> 16) & 0xFF);
        cmds[7] = (char) ((BufferSize >> 24) & 0xFF);

        cmds[8] = 0x02;          //bmTransferAttributes
        cmds[9] = 0x0A;
        cmds[10] = 0x00;
        cmds[11] = 0x00;

        return ConvertToByte(cmds);
    }

    private void IncTransID() {
        transferID++;
        // Wraps from 255 back to 1, so 0 is never used as a tag.
        if (transferID > 0xff) transferID=1;
    }

    private byte[] ConvertToByte(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i< bytes.length; i++) {
            // The cast keeps only the low 8 bits of each char.
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }


    /**
     * Reports through the same callback as ErrorOccurred, tagged with this device's resource
     * string.
     */
    private void CallError(int errornr) {
        devManCallBack.ErrorOccurred(UsbDeviceController.getResString(device),errornr);
    }

}
