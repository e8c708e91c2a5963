/*
 * Answers HiSLIP messages for one SimulatedPowerSensor on loopback port 4880. An accept thread
 * gives each connection a daemon thread that reads a 16-byte header and its payload and passes
 * them to handle, which replies through send. announce passes the service to the discovery and
 * resolve listeners of ShadowNsdManager.
 */
package com.belnonor.stubs;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the network side of a power sensor: a HiSLIP server on 127.0.0.1, port 4880, in
 * front of one SimulatedPowerSensor, announced and resolved through Robolectric's ShadowNsdManager
 * as a "_workstation._tcp." service. It speaks the messages that NetworkHiSLIPDevice sends on its
 * synchronous and asynchronous channels.
 */
public class HiSlipSensorServer {
    public static final int PORT = 4880;
    public static final String SERVICE_TYPE = "_workstation._tcp.";

    static final int INITIALIZE = 0, INITIALIZE_RESPONSE = 1, DATA = 6, DATA_END = 7,
            DEVICE_CLEAR_COMPLETE = 8, DEVICE_CLEAR_ACKNOWLEDGE = 9, ASYNC_INITIALIZE = 17,
            ASYNC_INITIALIZE_RESPONSE = 18, ASYNC_DEVICE_CLEAR = 19, ASYNC_STATUS_QUERY = 21,
            ASYNC_STATUS_RESPONSE = 22, ASYNC_DEVICE_CLEAR_ACKNOWLEDGE = 23;

    private final SimulatedPowerSensor sensor;
    private final String serviceName;
    private final Map<Socket, Boolean> sockets = new ConcurrentHashMap<Socket, Boolean>();
    private ServerSocket server;
    private int nextSessionID = 1;

    public HiSlipSensorServer(SimulatedPowerSensor sensor, String serviceName) {
        this.sensor = sensor;
        this.serviceName = serviceName;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread("HiSlipSensorServer") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        sockets.put(socket, true);
                        Thread channel = new Thread("HiSlipChannel") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        };
                        channel.setDaemon(true);
                        channel.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** The sensor is lost: the server and every open channel close. */
    public void stop() throws IOException {
        server.close();
        for (Socket socket : sockets.keySet()) socket.close();
    }

    /**
     * Announces the service to every discovery of "_workstation._tcp." and answers its resolve
     * with this machine's loopback address.
     */
    public void announce(Context context) {
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(serviceName);
        found.setServiceType(SERVICE_TYPE);
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(SERVICE_TYPE)) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(serviceName);
        resolved.setServiceType(SERVICE_TYPE);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(PORT);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                if (header[0] != 'H' || header[1] != 'S') return;
                int type = header[2] & 0xff;
                long parameter = 0;
                for (int i = 4; i < 8; i++) parameter = parameter << 8 | (header[i] & 0xff);
                long length = 0;
                for (int i = 8; i < 16; i++) length = length << 8 | (header[i] & 0xff);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                handle(type, (int) parameter, new String(payload, StandardCharsets.ISO_8859_1), out);
            }
        } catch (IOException e) {
            // the client closed the channel
        } finally {
            sockets.remove(socket);
        }
    }

    private void handle(int type, int parameter, String payload, OutputStream out) throws IOException {
        switch (type) {
            case INITIALIZE: {
                int session;
                synchronized (this) {
                    session = nextSessionID++;
                }
                // protocol version 1.0 in the upper half, the session ID in the lower half
                send(out, INITIALIZE_RESPONSE, 0, 0x01000000 | session, "");
                break;
            }
            case ASYNC_INITIALIZE:
                send(out, ASYNC_INITIALIZE_RESPONSE, 0, ('R' << 8) | 'S', "");
                break;
            case DATA:
            // In HiSLIP, Data messages are parts of one message that DataEnd completes. This
            // server instead executes each Data payload on its own and answers every result with
            // DataEnd.
            case DATA_END:
                for (String answer : sensor.execute(payload)) {
                    send(out, DATA_END, 0, parameter, answer + "\n");
                }
                break;
            case ASYNC_DEVICE_CLEAR:
                send(out, ASYNC_DEVICE_CLEAR_ACKNOWLEDGE, 0, 0, "");
                break;
            case DEVICE_CLEAR_COMPLETE:
                send(out, DEVICE_CLEAR_ACKNOWLEDGE, 0, 0, "");
                break;
            case ASYNC_STATUS_QUERY:
                send(out, ASYNC_STATUS_RESPONSE, sensor.errorCount() > 0 ? 0x04 : 0, 0, "");
                break;
            // Unknown message types are ignored here, whereas a HiSLIP server answers them with an
            // Error message.
            default:
                break;
        }
    }

    private static synchronized void send(OutputStream out, int type, int control, int parameter, String payload)
            throws IOException {
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] message = new byte[16 + data.length];
        message[0] = 'H';
        message[1] = 'S';
        message[2] = (byte) type;
        message[3] = (byte) control;
        for (int i = 0; i < 4; i++) message[4 + i] = (byte) (parameter >> (8 * (3 - i)));
        for (int i = 0; i < 8; i++) message[8 + i] = (byte) ((long) data.length >> (8 * (7 - i)));
        System.arraycopy(data, 0, message, 16, data.length);
        out.write(message);
        out.flush();
    }
}
