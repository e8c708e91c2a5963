package com.belnonor.visadroid.ConnectionController.NetworkController;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.belnonor.visadroid.ConnectionController.ConnectionController;
import com.belnonor.visadroid.DeviceManager.DeviceManagerCallbacks;
import com.belnonor.visadroid.DeviceManager.NrpDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Searches for available network devices.
 * Handles connection via TCP/IP.
 *
 */
public class NetworkDeviceController implements ConnectionController {
    DeviceManagerCallbacks callbacks = null;
    private NsdManager nsdMgr;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.ResolveListener mResolveListener;
    /**
     * Work queue of discovered NRP services; the head entry is the one currently being resolved.
     */
    private Vector<NsdServiceInfo> infoDevicesFound = new Vector<NsdServiceInfo>();           // holds zero conf responses

    Context context;

    public static final int HISLIP = 0;

    private static final boolean EN_DEBUG_OUT = false;

    /**
     * Browses all workstation services; only names containing "NRP" are kept, in onServiceFound.
     */
    private String nsdService = "_workstation._tcp.";
    static final int HISLIP_SERVER_PORT = 4880;

    public NetworkDeviceController(DeviceManagerCallbacks devManCB, Context ct) {
        context = ct;
        callbacks = devManCB;

        nsdMgr = (NsdManager) context.getSystemService(Context.NSD_SERVICE);         // obtain NSD manager at this point

        infoDevicesFound.clear();                                  // clear devices
        // Both listeners must exist before discoverServices below, which uses mDiscoveryListener
        // and later triggers resolves with mResolveListener.
        initializeDiscoveryListener();                              // init the listeners
        initializeResolveListener();

        nsdMgr.discoverServices(nsdService, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);       // discover all Workstation services
    }

    public void ScanAllDevices(int Srqbit) {
    }

    public void Update() {
    }

    public void EnableBackgroundScan() {

    }

    public void DisableBackgroundScan() {

    }


    public void RegisterServices(Context c) {

    }

    public void UnregisterServices(Context c) {

    }

    //----------------------------------------------------------------------------
    // NSD protocol over workstation name service
    //----------------------------------------------------------------------------
    private void initializeDiscoveryListener() {
        // Instantiate a new DiscoveryListener
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            //  Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // A service was found.  Check type and name

                if (service.getServiceName().toUpperCase().contains("NRP")) {          // remove all except device NRP

                    // Collect devices and query for name
                    // add the service info to currently schedule device addresses
                    infoDevicesFound.add(service);

                    // A single resolve listener is shared, so resolves run one at a time: only the
                    // first queued entry starts one, and loadNext chains the rest.
                    if (infoDevicesFound.size() == 1)                          // start next resolve
                    {
                        nsdMgr.resolveService(service, mResolveListener);
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // A service disappeared / removed from the network
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }        };
    }

    private void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // A failed entry is still dropped so the remaining queue keeps moving.
                loadNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // get the ip.
                String addr = serviceInfo.getHost().getHostAddress();

                AddNewDevice(addr, HISLIP);

                loadNext();
            }

            // Removes the head (the service just handled), then resolves the new head if one is
            // left; an empty queue is tolerated.
            private void loadNext() {

                if (infoDevicesFound.size() != 0) {
                    infoDevicesFound.remove(0);                // release current device in the list
                }
                if (infoDevicesFound.size() > 0)                    // resolve next device
                {
                    nsdMgr.resolveService(infoDevicesFound.get(0), mResolveListener);
                }
            }
        };
    }

    /**
     * Always returns 0. Unknown protocols are ignored, an address already known by its resource
     * string is skipped, and an unreachable host is dropped without a report.
     */
    private int AddNewDevice(String address, int protocol) {

        switch (protocol) {
            case HISLIP:
                // check for already added devices...
                if (callbacks.getNrpDeviceFromResString(getResString(address, protocol)) == null) {
                    // first determine if the device is accessible now
                    try {
                        // Blocks the resolve callback for up to 1000 ms per new address.
                        if (InetAddress.getByName(address).isReachable(1000)) {
                            // reachable. create the HiSLIP connection (opened later)
                            NetworkHiSLIPDevice hislipDevice = new NetworkHiSLIPDevice(address, HISLIP_SERVER_PORT, callbacks, this);
                            NrpDevice device = new NrpDevice(hislipDevice);
                            newDeviceReachable(getResString(address, protocol), device);             // report the new device

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
        return 0;
    }

    //----------------------------------------------------------------------------
    // standard protocol serviving:
    //----------------------------------------------------------------------------

    static public String getResString(String address, int protocol) {
        // An unknown protocol yields an empty string; for HISLIP, address A gives
        // "TCPIP::A::HISLIP".
        String resID = "";

        switch (protocol) {
            case HISLIP:
                resID = "TCPIP::" + address + "::HISLIP";         // HiSLIP
                break;
        }
        return resID;
    }


    // actions when a new device has been detected
    public void newDeviceReachable(String resString, NrpDevice dev) {

        // The resource string is the key AddNewDevice uses to detect duplicates.
        callbacks.DeviceConnected(resString, dev);
    }
}
