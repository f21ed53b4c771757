/*
 * Tracks supported USB cameras by product id and reports attach, detach and permission results to
 * one listener. Devices enter the map when findDevice scans or when a system attach broadcast
 * arrives, wrapped once per product id. They leave on a detach broadcast or when onDeviceDestory
 * is called. Permission answers arrive only through the registered permission receiver, so
 * registerReceiver must run before a request is sent, and unregisterReceiver undoes it.
 * requestDevicePermission either reports an existing grant at once or starts a system request.
 */
package com.garvano.api.streamapi.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.garvano.api.streamapi.aurora.UsbType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Encapsulates USB-related attach, detach and permission request handling.
 * Known Garvano USB devices are identified by product id through UsbMapTable,
 * each new one is wrapped in a UsbDevice and kept in a map,
 * and state changes are reported through DeviceStateListener.
 */
public class GarvanoUsbManager implements UsbDevice.IStatusListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Action of the broadcast the system sends after a permission request. The same string both
     * filters mUsbReceiver and builds the request intent.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";

    private UsbManager mUsbManager;
    private UsbMapTable mUsbMapTable;
    /**
     * Keyed by product id, so a second device with the same id is neither wrapped nor reported
     * separately.
     */
    private Map<Integer, UsbDevice> mAttachedMap;

    private Context mContext;


    private void setDeviceStateListener(DeviceStateListener listener) {
        this.mDmDeviceStateListener = listener;
    }

    private DeviceStateListener mDmDeviceStateListener;

    public GarvanoUsbManager(Context context, DeviceStateListener listener) {
        this.mContext = context;
        this.mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        this.mUsbMapTable = new UsbMapTable();
        this.mAttachedMap = new HashMap<>();
        setDeviceStateListener(listener);
    }

    public interface DeviceStateListener {
        void onDevicePermissionGranted(UsbDevice usbDevice);

        void onDevicePermissionDenied(UsbDevice usbDevice);

        void onAttached(UsbDevice usbDevice);

        void onDetached(UsbDevice usbDevice);
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);
        IntentFilter usbDeviceStateFilter = new IntentFilter();
        usbDeviceStateFilter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceStateFilter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbStateReceiver, usbDeviceStateFilter);
    }

    private void requestPermission(android.hardware.usb.UsbDevice device) {
        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        // Limiting the intent to this app's package keeps the permission answer from going to
        // other apps' receivers.
        permissionIntent.setPackage(mContext.getPackageName());
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, permissionIntent, 0);
        mUsbManager.requestPermission(device, pendingIntent);
    }

    /**
     * The platform throws when an unregistered receiver is removed, so pair this with an earlier
     * registerReceiver.
     */
    public void unregisterReceiver() {
        mContext.unregisterReceiver(mUsbReceiver);
        mContext.unregisterReceiver(mUsbStateReceiver);
    }

    public void requestDevicePermission(UsbDevice usbDevice) {
        // A pending request is not sent again. Nothing in this class resets the state after an
        // answer, so later calls return here until some caller changes the state.
        if (usbDevice.getState() == DeviceState.ON_REQUESTING) {
            return;
        }
        // Timestamp and state are set before the type check, so an UNDEFINE device is also marked
        // as requesting, though no request is sent for it.
        usbDevice.setRequsetTimestamp(System.currentTimeMillis());
        usbDevice.setState(DeviceState.ON_REQUESTING);

        if (usbDevice.getCameraType() != UsbType.UNDEFINE) {
            // An existing permission is reported at once through the listener, with no broadcast
            // involved.
            if (mUsbManager.hasPermission(usbDevice.getUsbDevice())) {
                mDmDeviceStateListener.onDevicePermissionGranted(usbDevice);
            } else {
                requestPermission(usbDevice.getUsbDevice());
            }
        }
    }

    /**
     * Keeps only devices whose product id the table knows. The array is empty when none are
     * connected.
     */
    private android.hardware.usb.UsbDevice[] getGarvanoDeviceList() {
        Vector<android.hardware.usb.UsbDevice> vector = new Vector<>();
        Collection<android.hardware.usb.UsbDevice> set= mUsbManager.getDeviceList().values();

        for (android.hardware.usb.UsbDevice each : set) {
            if(mUsbMapTable.queryDeviceType(each)!=UsbType.UNDEFINE) {
                vector.add(each);
            }
        }
        return vector.toArray(new android.hardware.usb.UsbDevice[vector.size()]);
    }

    /**
     * Finds the attached Garvano USB devices (SL camera or RGB camera),
     * reports new ones as attached and reports again the ones
     * whose permission request is still pending.
     */
    public void findDevice() {
        android.hardware.usb.UsbDevice[] usbDeviceArrayList = getGarvanoDeviceList();

        for (android.hardware.usb.UsbDevice each : usbDeviceArrayList) {
            int productId = each.getProductId();
            // A new id is stored in the map before onAttached fires, so the listener can already
            // find it there.
            if (mUsbMapTable.queryDeviceType(each) != UsbType.UNDEFINE &&
                    !mAttachedMap.containsKey(productId)) {
                UsbDevice device = createDevice(each);
                mAttachedMap.put(productId, device);
                mDmDeviceStateListener.onAttached(device);
            } else if(mAttachedMap.containsKey(productId) &&
                    mAttachedMap.get(productId).getState() == DeviceState.ON_REQUESTING) {
                // A mapped device still marked ON_REQUESTING is reported as attached again on each
                // scan. Mapped devices in any other state produce no callback.
                mDmDeviceStateListener.onAttached(mAttachedMap.get(productId));
            }
        }
    }

    /*
     * Creates a UsbDevice instance with the attached device information.
     *
     * @param each usb object scanned by the system UsbManager.
     */
    private UsbDevice createDevice(android.hardware.usb.UsbDevice each) {
        // Querying sets the device name on the shared UsbType constant that is returned.
        UsbType usbType = mUsbMapTable.queryDeviceType(each);
        return new UsbDevice(mContext, each, usbType);
    }

    @Override
    public void onDeviceDestory(UsbDevice usbDevice) {
        int productId = usbDevice.getProductId();
        // Removing the entry lets a later scan or attach broadcast wrap the device anew.
        if (mAttachedMap.containsKey(productId)) {
            mAttachedMap.remove(productId);
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // This locks the anonymous receiver instance, not the manager.
                    synchronized (this) {
                        android.hardware.usb.UsbDevice device = intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);
                        // A broadcast without a device extra is ignored. This break leaves the
                        // switch.
                        if (device == null) {
                            break;
                        }

                        int productId = device.getProductId();
                        // Answers for ids no longer in the map are dropped, for example when the
                        // device was detached while the request was pending.
                        if (mAttachedMap.containsKey(productId)) {
                            UsbDevice usbDevice = mAttachedMap.get(productId);

                            // Reported as granted only if the broadcast says so and the system
                            // also confirms it; otherwise it is reported as denied.
                            if (intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                    && mUsbManager.hasPermission(device)) {
                                mDmDeviceStateListener.onDevicePermissionGranted(usbDevice);
                            } else {
                                mDmDeviceStateListener.onDevicePermissionDenied(usbDevice);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    };

    private final BroadcastReceiver mUsbStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    android.hardware.usb.UsbDevice device = intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);
                    int productId = device.getProductId();
                    // Attach broadcasts for unknown ids, or for ids already mapped, produce no
                    // callback.
                    if (mUsbMapTable.queryDeviceType(device) != UsbType.UNDEFINE &&
                            !mAttachedMap.containsKey(productId)) {
                        UsbDevice usbDevice = createDevice(device);
                        mAttachedMap.put(productId, usbDevice);
                        mDmDeviceStateListener.onAttached(usbDevice);
                    }
                    break;
                case android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED:
                    android.hardware.usb.UsbDevice detachDevice = intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);
                    int detachProductId = detachDevice.getProductId();
                    // Detach is matched by product id alone. The entry is removed before
                    // onDetached, so the listener no longer finds it in the map.
                    if (mAttachedMap.containsKey(detachProductId)) {
                        Log.d(TAG, "device_detached," + detachDevice.toString());
                        UsbDevice usbDevice = mAttachedMap.get(detachProductId);
                        mAttachedMap.remove(detachProductId);
                        mDmDeviceStateListener.onDetached(usbDevice);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
