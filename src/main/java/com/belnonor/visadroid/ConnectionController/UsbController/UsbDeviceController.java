/*
 * Finds USB instruments with vendor ID 0x0AAD, asks Android for access to them one at a time, and
 * hands each granted device to the callbacks wrapped in an NrpDevice. Attach broadcasts and
 * ScanAllDevices put candidates into a pending queue. Update takes the head of that queue and
 * starts a permission request. The broadcast receiver handles the answer, removes the device from
 * the queue and clears the in-progress flag so the next Update can continue. Denied devices stay
 * on a blocklist of resource strings until they are attached again.
 */
package com.belnonor.visadroid.ConnectionController.UsbController;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.belnonor.visadroid.ConnectionController.ConnectionController;
import com.belnonor.visadroid.DeviceManager.DeviceManagerCallbacks;
import com.belnonor.visadroid.DeviceManager.NrpDevice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class UsbDeviceController implements ConnectionController {

    static final String ACTION_USB_PERMISSION = "VISADROID.USB_PERMISSION";
    static final int ROHDE_SCHWARZ_VENDOR = 0x0AAD;
    private final static boolean EN_DEBUG_OUT = false;
    IntentFilter filter;
    PendingIntent mPermissionIntent;
    /**
     * Queue of devices waiting for a permission request; addNewDeviceToList keeps it free of
     * duplicates.
     */
    Vector<UsbDevice> newDevices = new Vector<UsbDevice>();
    /**
     * Resource strings of devices whose permission was denied; scans skip them, and a new attach
     * event removes the entry.
     */
    Vector<String> blockedDevices = new Vector<String>();
    UsbDevice permRequestedUsbDevice;
    BroadcastReceiver usbPermReceiver;
    UsbManager usbManager;
    DeviceManagerCallbacks callbacks;
    /**
     * True while a permission request is outstanding, so Update starts at most one request at a
     * time and UnregisterBroadCast keeps the receiver alive to get the answer.
     */
    boolean requestingUSBRights = false;
    boolean isRegisterBroadCast = false;
    Thread myThread;

    public UsbDeviceController(DeviceManagerCallbacks callbacks, Context context) {

        this.callbacks = callbacks;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        initBroadcastReceiver();
    }

    public void Update() {

        // Only the first queued device is requested; it stays in the queue until the permission
        // broadcast removes it.
        if (!newDevices.isEmpty() && !requestingUSBRights) {
            permRequestedUsbDevice = newDevices.get(0);
            requestingUSBRights = true;
            usbManager.requestPermission(permRequestedUsbDevice, mPermissionIntent);
        }
    }

    private void initBroadcastReceiver() {
        usbPermReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(); // filter for actions
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String resDesc = "";
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Only attaches with vendor ID 0x0AAD are queued; removing the device from the
                    // blocklist first lets a replugged device that was denied before be asked
                    // again.
                    if (dev.getVendorId() == ROHDE_SCHWARZ_VENDOR) {
                        blockedDevices.remove(getResString(dev));
                        addNewDeviceToList(dev);
                    }
                }

                // Detach events are reported to the callbacks for any vendor, not only 0x0AAD.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    newDevices.remove(dev);
                    callbacks.DeviceRemoved(getResString(dev));
                }
                if (ACTION_USB_PERMISSION.equals(action)) {

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        resDesc = getResString(permRequestedUsbDevice);
                        // A product ID of 0xE2 or higher builds a UsbTmcDevice, any lower one a
                        // UsbLegacyDevice.
                        if (isTMCDevice(dev)) {
                            callbacks.DeviceConnected(resDesc, new NrpDevice(new UsbTmcDevice(usbManager, permRequestedUsbDevice, callbacks)));
                        } else {
                            callbacks.DeviceConnected(resDesc, new NrpDevice(new UsbLegacyDevice(usbManager, permRequestedUsbDevice, callbacks)));
                        }
                    } else {
                        if (!blockedDevices.contains(getResString(dev))) {
                            blockedDevices.add(getResString(dev));
                        }
                        System.err.println("UsbDeviceController:Boradcastreceiver:permission denied for device " + dev + "Added to Blocklist");
                    }
                    // Runs after both a grant and a denial, so the queue moves on and the next
                    // Update can request the following device.
                    newDevices.remove(permRequestedUsbDevice);
                    requestingUSBRights = false;
                }
            }

        };
        filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void UnregisterBroadCast(Context context) {
        // While a request is pending the receiver stays registered and this call does nothing, so
        // a later call must unregister it; an IllegalArgumentException from a receiver that is not
        // registered is only printed.
        if (!requestingUSBRights) {
            try {
                context.unregisterReceiver(usbPermReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

            }
            isRegisterBroadCast = false;
        }
    }

    public void RegisterBroadCast(Context context) {
        // Creates the intent that Update passes to requestPermission, so this must run before the
        // first Update.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        context.registerReceiver(usbPermReceiver, filter);
        isRegisterBroadCast = true;
    }

    private boolean isTMCDevice(UsbDevice dev) {
        return dev.getProductId() >= 0xE2;
    }

    public static String getResString(UsbDevice dev) {
        String resDes;
        // USB0::<VendorID>::<ProductID>::<Serial>
        resDes = "USB0::" + String.format("0x%04X", dev.getVendorId()) + "::" + String.format("0x%04X", dev.getProductId()) + "::" + dev.getSerialNumber();
        return resDes;
    }

    public void ScanAllDevices(int timeout) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int vendorId;
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            vendorId = device.getVendorId();
            if (vendorId == ROHDE_SCHWARZ_VENDOR) {
                // A device the device manager already knows but that has lost permission is
                // reported removed and queued again; an unknown device is queued unless it is
                // blocked.
                NrpDevice nrpDev = callbacks.getNrpDeviceFromResString(getResString(device));
                if (nrpDev == null) {
                    if (!blockedDevices.contains(getResString(device))) {
                        addNewDeviceToList(device);
                    }
                } else {
                    if (!usbManager.hasPermission(device)) {
                        callbacks.DeviceRemoved(getResString(device));
                        addNewDeviceToList(device);
                    }
                }
            }
        }
    }

    public void EnableBackgroundScan() {
    }

    public void DisableBackgroundScan() {
    }

    public void RegisterServices(Context context) {
        RegisterBroadCast(context);
    }

    public void UnregisterServices(Context context) {
        UnregisterBroadCast(context);
    }

    /**
     * Vector.contains compares with equals, so repeated attach events or scans do not queue the
     * same device twice.
     */
    private void addNewDeviceToList(UsbDevice dev) {
        if (!newDevices.contains(dev)) {
            newDevices.add(dev);
        }
    }


}
