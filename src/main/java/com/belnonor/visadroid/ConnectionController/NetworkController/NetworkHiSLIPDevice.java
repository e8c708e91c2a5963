/*
 * Implements a HiSLIP client that talks to one instrument over two TCP sockets opened to the same
 * address and port: a synchronous channel for data, initialize and clear-complete messages, and an
 * asynchronous channel for device clear, lock, status and service-request messages. OpenDevice
 * runs InitChannels, which connects the synchronous socket, exchanges Initialize messages, then
 * connects the asynchronous socket and sends AsyncInitialize with the session ID from the
 * response. It then starts a daemon thread in run() that polls the asynchronous stream for service
 * requests and clear acknowledgements. Write frames each message with a 16-byte header and picks
 * the socket by message type, while ReadSynchron and ReadAsynchron rebuild messages byte by byte
 * through ParseHeader. ClearDevice and run() share the viClearReady semaphore to wait for the
 * clear acknowledgement.
 */
package com.belnonor.visadroid.ConnectionController.NetworkController;

import com.belnonor.visadroid.DeviceManager.DeviceConnection;
import com.belnonor.visadroid.DeviceManager.DeviceManagerCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

/**
 * This is the HiSLIP backend. It handles all (low level) commands to a device via HiSLIP
 *
 */

public class NetworkHiSLIPDevice implements DeviceConnection, Runnable {

    private static final boolean EN_DEBUG_OUT = false;

    /**
     * Incremented by getNextMessageID before each Data, DataEND and Trigger message, so the first
     * such message carries 1; AsyncRemoteLocalControl and AsyncStatusQuery reuse the current value
     * without advancing it.
     */
    private int messageID = 0;
    private int sessionID = 0;
    /**
     * Every header is 2 prologue bytes 'H','S', one type byte, one control byte, a 4-byte
     * parameter and an 8-byte payload length; Write and both read methods use this to split header
     * from payload.
     */
    private int headerLength = 16;
    private String ipAdresse;
    private int port;
    private Socket socketAsync;
    private Socket socketSync;
    private InputStream bufAsyncRead;
    private InputStream bufSyncRead;
    private OutputStream bufAsyncWrite;
    private OutputStream bufSyncWrite;


    /**
     * Mutable holder where each create method overwrites the fields and returns this, so it is
     * chained right after new. Type and control code are chars so Write can copy them straight
     * into the frame; each data char becomes one byte when sent.
     */
    public class HiSlipMessage {
        String data = "";
        char messageTyp = 0;
        char controlCode = 0;
        long messageParameter = 0;
        long messageLength = 0;

        /**
         * Packs version and vendor big-endian into the parameter: HS_VERSION {1,0} and 'R','S'
         * (0x52,0x53) give 0x01005253. The 7-character payload is sent on the synchronous channel.
         */
        public HiSlipMessage createInitialize() {
            data = "HISLIP0";
            this.messageTyp = MSG_TYPE_INITIALIZE;
            this.controlCode = 0x0;  // sub-address
            this.messageParameter = HS_VERSION[0];
            messageParameter <<= 8;
            messageParameter |= HS_VERSION[1];
            messageParameter <<= 8;
            messageParameter |= VENDOR[0];
            messageParameter <<= 8;
            messageParameter |= VENDOR[1];

            this.messageLength = data.length();
            return this;
        }

        /**
         * Consumes the next message ID; only the lowest bit of RMTBit reaches the control code, so
         * 3 becomes 1.
         */
        public HiSlipMessage createData(int RMTBit, String data) {
            this.data = data;
            int msgID = getNextMessageID();
            this.messageTyp = MSG_TYPE_DATA;
            this.controlCode = (char) (RMTBit & 0x01);
            this.messageParameter = msgID;
            this.messageLength = data.length();
            return this;
        }

        /**
         * Same as createData but with the DataEND type that closes a message; SendCommand uses it
         * with RMT 1 and Read uses it only to choose the channel.
         */
        public HiSlipMessage createDataEND(int RMTBit, String data) {
            this.data = data;
            int msgID = getNextMessageID();
            this.messageTyp = MSG_TYPE_DATA_END;
            this.controlCode = (char) (RMTBit & 0x01);
            this.messageParameter = msgID;
            this.messageLength = data.length();
            return this;
        }

        /**
         * The lock timeout travels in the parameter field; Write takes the payload length from
         * data, which is empty on a new message.
         */
        public HiSlipMessage createAsyncLock(byte stat, long timeout) {
            this.messageTyp = MSG_TYPE_ASYNC_LOCK;
            this.controlCode = (char) (stat & 0x01);
            this.messageParameter = timeout;
            this.messageLength = 0;
            return this;
        }

        /**
         * Keeps the low three bits of stat, so values 0 to 7 pass unchanged and 9 becomes 1.
         */
        public HiSlipMessage createAsyncRemoteLocalControl(byte stat) {
            this.messageTyp = MSG_TYPE_ASYNC_REMOTE_LOCAL_CONTROL;
            this.controlCode = (char) (stat & 0x07);
            this.messageParameter = messageID;
            this.messageLength = 0;
            return this;
        }

        /**
         * Not in SynchronCommunication, so Write sends it over the asynchronous socket;
         * ClearDevice uses it to start a clear.
         */
        public HiSlipMessage createAsyncDeviceClear() {
            this.messageTyp = MSG_TYPE_ASYNC_DEVICE_CLEAR;
            this.controlCode = 0;
            this.messageParameter = 0;
            this.messageLength = 0;
            return this;
        }

        /**
         * A synchronous type, sent by ClearDevice only after the asynchronous acknowledgement has
         * arrived.
         */
        public HiSlipMessage createDeviceClearComplete() {
            this.messageTyp = MSG_TYPE_DEVICE_CLEAR_COMPLETE;
            this.controlCode = 0;
            this.messageParameter = 0;
            this.messageLength = 0;
            return this;
        }

        public HiSlipMessage createTrigger(int RMT) {
            this.messageTyp = MSG_TYPE_TRIGGER;
            this.controlCode = (char) (RMT & 0x01);
            this.messageParameter = getNextMessageID();
            this.messageLength = 0;
            return this;
        }

        /**
         * The size is written as eight decimal digits, e.g. 1024 becomes "00001024"; Write sends
         * data.length() bytes, so a value with more digits is sent whole.
         */
        public HiSlipMessage createAsyncMaximumSize(long size) {
            this.data = String.format("%08d", size);                // convert to string
            this.messageTyp = MSG_TYPE_ASYNC_MAXIMUM_MESSAGE_SIZE;
            this.controlCode = 0;
            this.messageParameter = 0;
            this.messageLength = 8;
            return this;
        }

        /**
         * The parameter carries the session ID that InitChannels took from the initialize
         * response.
         */
        public HiSlipMessage createAsyncInitialize(long sessionID) {
            this.messageTyp = MSG_TYPE_ASYNC_INITIALIZE;
            this.controlCode = 0;
            this.messageParameter = sessionID;
            this.messageLength = 0;
            return this;
        }

        public HiSlipMessage createAsyncStatusQuery(int RMT) {
            this.messageTyp = MSG_TYPE_ASYNC_STATUS_QUERY;
            this.controlCode = (char) (RMT & 0x01);
            this.messageParameter = messageID;
            this.messageLength = 0;
            return this;
        }
    }

    /**
     * Type codes are the byte at header offset 2.
     */
    static final int MSG_TYPE_INITIALIZE = 0;
    static final int MSG_TYPE_INITIALIZE_RESPONSE = 1;
    static final int MSG_TYPE_FATAL_ERROR = 2;
    static final int MSG_TYPE_ERROR = 3;
    static final int MSG_TYPE_ASYNC_LOCK = 4;
    static final int MSG_TYPE_ASYNC_RESPONSE = 5;
    static final int MSG_TYPE_DATA = 6;
    static final int MSG_TYPE_DATA_END = 7;
    static final int MSG_TYPE_DEVICE_CLEAR_COMPLETE = 8;
    static final int MSG_TYPE_CLEAR_ACKNOWLEDGE = 9;
    static final int MSG_TYPE_ASYNC_REMOTE_LOCAL_CONTROL = 10;
    static final int MSG_TYPE_ASYNC_REMOTE_LOCAL_RESPONSE = 11;
    static final int MSG_TYPE_TRIGGER = 12;
    static final int MSG_TYPE_INTERRUPTED = 13;
    static final int MSG_TYPE_ASYNC_INTERRUPTED = 14;
    static final int MSG_TYPE_ASYNC_MAXIMUM_MESSAGE_SIZE = 15;
    static final int MSG_TYPE_ASYNC_MAXIMUM_MESSAGE_SIZE_RESPONSE = 16;
    static final int MSG_TYPE_ASYNC_INITIALIZE = 17;
    static final int MSG_TYPE_ASYNC_INITIALIZE_RESPONSE = 18;
    static final int MSG_TYPE_ASYNC_DEVICE_CLEAR = 19;
    static final int MSG_TYPE_ASYNC_SERVICE_REQUEST = 20;
    static final int MSG_TYPE_ASYNC_STATUS_QUERY = 21;
    static final int MSG_TYPE_ASYNC_STATUS_RESPONSE = 22;
    static final int MSG_TYPE_ASYNC_DEVICE_CLEAR_ACKNOWLEDGE = 23;
    static final int MSG_TYPE_ASYNC_LOCK_INFO = 24;
    static final int MSG_TYPE_ASYNC_LOCK_INFO_RESPONSE = 25;
    /**
     * Types that Write sends over the synchronous socket and that callers pass to
     * isSynchronCommunication to choose the read channel; every other type uses the asynchronous
     * socket.
     */
    static final int[] SynchronCommunication = {
            MSG_TYPE_INITIALIZE,
            MSG_TYPE_INITIALIZE_RESPONSE,
            MSG_TYPE_FATAL_ERROR,
            MSG_TYPE_ERROR,
            MSG_TYPE_DATA,
            MSG_TYPE_DATA_END,
            MSG_TYPE_DEVICE_CLEAR_COMPLETE,
            MSG_TYPE_TRIGGER,
            MSG_TYPE_INTERRUPTED
    };
    DeviceManagerCallbacks devManCallbacks;
    private Thread myThread;
    /**
     * Volatile because OpenDevice and CloseDevice set it on the caller's thread while run() reads
     * it on the listener thread.
     */
    private volatile boolean initReady = false;
    /**
     * One fair permit: ClearDevice takes it before sending AsyncDeviceClear, then blocks taking it
     * again until run() releases it on the acknowledgement.
     */
    private final Semaphore viClearReady = new Semaphore(1, true);
    private NetworkDeviceController netDevController;


    static char[] VENDOR = {'R', 'S'};
    static char[] HS_VERSION = {1, 0};

    /**
     * Only stores the target; no socket is opened until OpenDevice.
     */
    public NetworkHiSLIPDevice(String ipAdresse, int port, DeviceManagerCallbacks devManCallbacks, NetworkDeviceController netDevController) {
        this.ipAdresse = ipAdresse;
        this.port = port;
        this.devManCallbacks = devManCallbacks;
        this.netDevController = netDevController;
    }

    @Override
    public String Read(int timeoutMS) throws TimeoutException {
        HiSlipMessage snd = new HiSlipMessage().createDataEND(0, "");
        HiSlipMessage msg = null;

        try {
            msg = Read(isSynchronCommunication(snd.messageTyp), timeoutMS);
        } catch (IOException e) {
            throw new TimeoutException();
        }
        return (msg != null ? msg.data : null);
    }

    @Override
    public void SendCommand(String cmd, int timeoutMS) throws TimeoutException {

        try {
            Write(new HiSlipMessage().createDataEND(1, cmd), timeoutMS);
        } catch (IOException e) {
            throw new TimeoutException();
        }
    }

    @Override
    public void OpenDevice(int timeoutMS) throws IOException {
        if (!initReady) {
            int ret = InitChannels(timeoutMS);
            if (ret < 0) {
                // The device never counts as open, so CloseDevice would not close these.
                if (socketSync != null) socketSync.close();
                if (socketAsync != null) socketAsync.close();
                throw new IOException();
            } else {
                myThread = new Thread(this);
                myThread.setDaemon(true);
                myThread.setName("HiSLIP" + ipAdresse.substring(ipAdresse.length() - 3));
                myThread.start();
                initReady = true;
            }
        }
    }

    @Override
    public void CloseDevice(int timeoutMS) throws IOException {
        if (initReady) {
            if (bufAsyncRead != null) bufAsyncRead.close();
            if (bufSyncRead != null) bufSyncRead.close();

            if (bufAsyncWrite != null) bufAsyncWrite.close();
            if (bufSyncWrite != null) bufSyncWrite.close();
            if (socketAsync != null) socketAsync.close();
            if (socketSync != null) socketSync.close();
            if (socketAsync != null) socketAsync = null;
            if (socketSync != null) socketSync = null;
            if (myThread != null) {
                myThread.interrupt();
                myThread = null;
            }
            initReady = false;
        }
    }

    @Override
    public void ListenToInterrupts(boolean enable) {
        // todo comeback on this interrupt list

    }

    @Override
    public void ErrorOccurred(int errCode) {
        devManCallbacks.ErrorOccurred(NetworkDeviceController.getResString(ipAdresse, NetworkDeviceController.HISLIP), errCode);
    }

    @Override
    public boolean ClearDevice(int timeoutMS) throws TimeoutException {
        boolean ret = false;
        if (isDeviceOpen()) {
            // send Async Device Clear ---
            try {
                viClearReady.acquire();
                Write(new HiSlipMessage().createAsyncDeviceClear(), timeoutMS);
            } catch (IOException e) {
                // No acknowledge will come to release the permit.
                viClearReady.release();
                throw new TimeoutException();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return ret;
            }

        }
        try {
            // If the listener thread has ended or was never started, nothing would release the
            // permit, so the wait is skipped.
            if (myThread == null || !myThread.isAlive()) {
                return ret;
            }
            // Blocks until run() receives AsyncDeviceClearAcknowledge and releases the permit
            // taken before the write.
            viClearReady.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // send Device Clear
        HiSlipMessage msg = new HiSlipMessage().createDeviceClearComplete();
        // Returned here so the next ClearDevice can take it again.
        viClearReady.release();
        try {
            int res = Write(msg, timeoutMS);
            if (res >= 0) {
                // The synchronous reply is read only to consume it; its content is not checked.
                Read(isSynchronCommunication(msg.messageTyp), timeoutMS);
                ret = true;
            }

        } catch (IOException e) {
            throw new TimeoutException();
        }

        return ret;
    }

    @Override
    public boolean isDeviceBootReady() {
        return true;   //TODO kein Plan wie das zu initialisieren ist !!!
    }

    @Override
    public boolean isDeviceOpen() {
        return initReady;
    }

    @Override
    public boolean isDeviceReachable() {
        boolean reach = false;
        try {
            // Uses a 100 ms reachability probe; a lookup or probe error counts as unreachable.
            reach = InetAddress.getByName(ipAdresse).isReachable(100);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reach;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            while (initReady) {
                try {
                    if (bufAsyncRead.available() > 0) {
                        HiSlipMessage msg = ReadAsynchron(0);
                        switch (msg.messageTyp) {
                            case MSG_TYPE_ASYNC_SERVICE_REQUEST: // Service Request
                            {
                                // The control code of a service request carries the status byte
                                // passed on to the callbacks.
                                devManCallbacks.ServiceRequestRecieved(NetworkDeviceController.getResString(ipAdresse, NetworkDeviceController.HISLIP), msg.controlCode);
                                Write(new HiSlipMessage().createAsyncStatusQuery(0), 1000);
                            }
                            break;

                            case MSG_TYPE_ASYNC_DEVICE_CLEAR_ACKNOWLEDGE: // Device clear acknowledge
                                viClearReady.release();
                                break;
                        }
                    }
                    // Sets the 100 ms polling interval between checks of the asynchronous stream.
                    Thread.sleep(100);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a negative value on any failure and leaves cleanup of opened sockets to OpenDevice.
     * The asynchronous socket is connected only after the initialize response, because
     * AsyncInitialize needs the session ID it carries.
     */
    private int InitChannels(int timeoutMS) throws IOException {
        int ret = -1;
        ret = ConnectSynchron();
        if (ret < 0) {
            return ret;
        }
        try {
            HiSlipMessage msg = new HiSlipMessage().createInitialize();
            ret = Write(msg, timeoutMS);
            if (ret < 0) {
                return ret;
            }
            HiSlipMessage initializeResponse = Read(isSynchronCommunication(msg.messageTyp), timeoutMS);        // initialize response
            ret = ConnectAsynchron();                       // message sent, now open the asynchronous connection
            if (ret < 0) {
                return ret;
            }
            // Create session
            sessionID = (int) (initializeResponse.messageParameter & 0xffffL);                        // lower 16 bits

            Write(new HiSlipMessage().createAsyncInitialize(sessionID), timeoutMS);
            // Consumes the AsyncInitialize response header with a 100 ms limit; its content is not
            // used.
            ReadAsynchron(100);
        } catch (TimeoutException e) { // sync read  / write failed
            ret = -1;
        }
        return ret;
    }

    private HiSlipMessage Read(boolean sync, int timeoutMS) throws TimeoutException, IOException {
        if (sync)
            return ReadSynchron(timeoutMS);
        else
            return ReadAsynchron(timeoutMS);
    }

    /**
     * Polls available() and appends one char per byte; at 16 bytes the header is parsed, and the
     * message is complete when the count reaches 16 plus its length, e.g. 21 bytes for a 5-byte
     * payload. A zero-length message completes at 16.
     */
    private HiSlipMessage ReadSynchron(int timeoutMS) throws IOException, TimeoutException {
        HiSlipMessage msg = new HiSlipMessage();
        boolean strRdy = false;
        char c;
        StringBuffer out = new StringBuffer();
        int count = 0;
        long timeoutStart = System.currentTimeMillis();        // ms
        long timeoutNow = timeoutStart;

        // Read in a charge of byte data from socket
        while (!strRdy && (((timeoutNow - timeoutStart) <= timeoutMS))) {     // keep in buffer until the message is complete or timeout

            if (bufSyncRead.available() > 0)

            {
                c = (char) (bufSyncRead.read());
                if (c >= 0) {
                    out.append(c);
                    count++;                                  // raw byte data
                    if (count == headerLength) {
                        ParseHeader(out, msg);
                    }
                    if (count >= headerLength) {
                        if (count == headerLength + msg.messageLength) {
                            strRdy = true;
                        }
                    }
                }
            }
            timeoutNow = System.currentTimeMillis();
            Thread.yield();
        }
        // Only elapsed time is checked here, so a message finished after the deadline also throws.
        if ((timeoutNow - timeoutStart) > timeoutMS) {
            throw new TimeoutException();
        }
        out.delete(0, headerLength);
        msg.data = out.toString();
        return msg;
    }


    /**
     * A timeout of zero or less waits without limit on a blocking read(); a positive timeout reads
     * only available bytes so the deadline is checked.
     */
    private HiSlipMessage ReadAsynchron(int timeoutMS) throws IOException, TimeoutException {
        HiSlipMessage msg = new HiSlipMessage();
        boolean strRdy = false;
        char c;
        int msgLen = 0;                 // only the header is awaited on the asynchronous channel
        StringBuffer out = new StringBuffer();
        int count = 0;
        long timeoutStart = System.currentTimeMillis();        // ms
        long timeoutNow = timeoutStart;


        // Read in a charge of byte data from socket
        while (!strRdy && ((timeoutMS <= 0) || ((timeoutNow - timeoutStart) <= timeoutMS))) {     // keep in buffer until the message is complete or timeout

            // With a timeout, only bytes that have arrived are read, so the timeout check is reached.
            if ((timeoutMS <= 0) || (bufAsyncRead.available() > 0)) {
                // TODO : check for error "Exception in thread "Thread-375" java.net.SocketException: Broken pipe (Write failed)"
                c = (char) (bufAsyncRead.read());
                if (c >= 0) {
                    out.append(c);
                    count++;                                  // raw byte data
                    if (count == headerLength) {
                        ParseHeader(out, msg);
                    }
                    if (count >= headerLength) {
                        if (count == headerLength + msgLen) {
                            strRdy = true;
                        }
                    }
                }
            }
            timeoutNow = System.currentTimeMillis();
        }
        // With no limit set, this method never throws a timeout.
        if ((timeoutMS > 0))
            if ((timeoutNow - timeoutStart) > timeoutMS) {
                throw new TimeoutException();
            }
        out.delete(0, headerLength);
        msg.data = out.toString();
        return msg;
    }


    /**
     * The frame is built in chars and narrowed to bytes when written. The payload length is taken
     * from data, not messageLength.
     */
    private int Write(HiSlipMessage msg, int timeoutMS) throws TimeoutException, IOException {
        int ret;
        long payloadLength = msg.data.length();
        char[] daten = new char[(int) (headerLength + payloadLength)];
        daten[0] = 'H';
        daten[1] = 'S';
        daten[2] = msg.messageTyp;
        daten[3] = msg.controlCode;
        // Writes the 32-bit parameter big-endian into bytes 4 to 7, e.g. 0x01005253 gives 01 00 52
        // 53.
        for (int i = 4, n = 0; i < 8; i++, n++) {
            daten[i] = (char) (((msg.messageParameter) >> (8 * (3 - n))) & 0xFF);
        }
        // Writes the payload length as 64-bit big-endian into bytes 8 to 15, so "*IDN?" leaves
        // bytes 8 to 14 zero and byte 15 equal to 5.
        for (int i = 8, n = 7; i < 16; i++, n--) {
            daten[i] = (char) ((payloadLength >> (8 * n)) & 0xFF);
        }
        for (int i = headerLength, n = 0; i < daten.length; i++, n++) {
            daten[i] = msg.data.charAt(n);
        }
        if (isSynchronCommunication(msg.messageTyp)) {
            ret = WriteSynchron(daten, timeoutMS);
        } else {
            ret = WriteAsynchron(daten, timeoutMS);
        }
        return ret;
    }

    /**
     * Returns 0 after flushing; socket errors propagate as IOException.
     */
    private int WriteAsynchron(char[] daten, int timeoutMS) throws IOException, TimeoutException {
        //TODO Write mit timeout implementieren

        bufAsyncWrite.write(CharArrayToByteArray(daten));
        bufAsyncWrite.flush();
        return 0;
    }

    private int WriteSynchron(char[] daten, int timeoutMS) throws IOException, TimeoutException
    {
        //TODO Write mit timeout implementieren

        bufSyncWrite.write(CharArrayToByteArray(daten));
        bufSyncWrite.flush();
        return 0;
    }

    /**
     * Linear scan over SynchronCommunication.
     */
    private boolean isSynchronCommunication(int messageTyp) {
        for (int i = 0; i < SynchronCommunication.length; i++) {
            if (messageTyp == SynchronCommunication[i]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Probes reachability for one second before the blocking connect; an unreachable host or any
     * IOException returns -1 instead of throwing.
     */
    private int ConnectSynchron() throws IOException // blocking socket call
    {
        // TODO: set port from active device. try reconnections if socket error handle in UI

        int ret = 0;
        try {

            if (InetAddress.getByName(ipAdresse).isReachable(1000)) {           // one second timeout- should be fast on Ethernet within a subnet.

                socketSync = new Socket(ipAdresse, port);                                   // open synchronous channel
                bufSyncRead = socketSync.getInputStream();
                bufSyncWrite = socketSync.getOutputStream();
            } else {
                ret = -1;
            }
        } catch (IOException e) {
            ret = -1;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Connects to the same address and port as the synchronous channel without a reachability
     * probe; failure returns -1.
     */
    private int ConnectAsynchron() throws IOException // blocking socket call
    {
        // TODO: set port from active device. try reconnections if socket error handle in UI

        int ret = 0;
        try {
            {
                socketAsync = new Socket(ipAdresse, port);                                   // open port asyncronously
                bufAsyncRead = socketAsync.getInputStream();
                bufAsyncWrite = socketAsync.getOutputStream();
            }
        } catch (IOException e) {
            ret = -1;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Pre-increments, so IDs start at 1.
     */
    private int getNextMessageID() {
        messageID++;
        return messageID;
    }

    /**
     * Keeps only the low 8 bits of each char.
     */
    private byte[] CharArrayToByteArray(char[] chrData) {
        byte[] dat = new byte[chrData.length];
        for (int i = 0; i < dat.length; i++) {
            dat[i] = (byte) (chrData[i]);
        }
        return dat;
    }

    /**
     * Fills fields only when the prologue is 'H','S'; otherwise messageLength stays 0 and the
     * synchronous read ends after the 16 header bytes. The parameter is ORed onto the existing
     * value, which is 0 on a new message.
     */
    private HiSlipMessage ParseHeader(StringBuffer out, HiSlipMessage msg) {
        if ((out.charAt(0) == 'H' && out.charAt(1) == 'S')) {
            msg.messageTyp = out.charAt(2);
            msg.controlCode = out.charAt(3);
            for (int i = 0; i < 4; i++) {
                msg.messageParameter |= (out.charAt(i + 4) << (8 * (3 - i)));
            }

            int tmpMessageLength = 0;
            // Builds the length from the eight bytes high-to-low, e.g. bytes ending 00 05 give 5.
            for (int i = 0; i < 8; i++) {
                tmpMessageLength += out.charAt(i + 8) << (8 * (7 - i));
            }
            msg.messageLength = tmpMessageLength;
        }
        return msg;
    }
}
