/*
 * Static entry point for finding and tearing down the camera. `Create` builds a `DeviceAssistant`,
 * which watches USB events and reports success or failure through a `DeviceListerer`. When both
 * cameras are granted, the assistant calls `registerDevice` to hand each camera's file descriptor
 * and bus path to native code. It then calls `GetDeviceList` and `nativeCreate` to get the device
 * handle. `mDeviceAssistant` is the shared state: one assistant at a time, replaced on each
 * `Create` and used again by `Destroy`.
 */
package com.garvano.api.streamapi.aurora;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.garvano.api.streamapi.manager.GarvanoUsbManager;
import com.garvano.api.streamapi.manager.UsbDevice;

public class Device {

    private static DeviceAssistant mDeviceAssistant;

    private static native void nativeRegisterDevice(int vid, int pid, int fd, int busnum, int devaddr, String devName, int type);

    private static native int nativeGetDeviceList(long handle);

    static native  long nativeCreate(long handle);

    private static native void nativeDestory(long handle);

    public static void registerDevice(Context context, UsbDevice device) {
        android.hardware.usb.UsbDevice usbDevice = device.getUsbDevice();
        UsbManager usbManager = ((UsbManager) context.getSystemService(Context.USB_SERVICE));
        // Opens a connection to get a file descriptor; only the descriptor, not the connection
        // object, is handed to native code.
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        String name = usbDevice.getDeviceName();
        // The bus and device numbers come from the last two path parts. For
        // "/dev/bus/usb/001/002", busnum is 1 and devnum is 2. An empty name gives 0 for both.
        String[] pathParts = !TextUtils.isEmpty(name) ? name.split("/") : null;
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        int fd = connection.getFileDescriptor();
        int busnum = pathParts != null ? Integer.parseInt(pathParts[pathParts.length - 2]) : 0;
        int devnum = pathParts != null ? Integer.parseInt(pathParts[pathParts.length - 1]) : 0;
        // The camera type is sent as its ordinal, so the order of `UsbType` values is part of the
        // native contract.
        nativeRegisterDevice(vid, pid, fd, busnum, devnum, name, device.getCameraType().ordinal());

    }

    /**
     * Either camera may be null and is then skipped, so a single camera can be registered alone.
     */
    public static void registerDevice(Context context, UsbDevice irDevice, UsbDevice rgbDevice){
        if (irDevice != null)
            registerDevice(context, irDevice);

        if(rgbDevice != null)
            registerDevice(context, rgbDevice);
    }

    public static DeviceInfo GetDeviceList() {
        DeviceInfo deviceInfo = new DeviceInfo();
        // The native call fills the native list behind the new `DeviceInfo`'s handle; that object
        // is what `nativeCreate` later consumes.
        nativeGetDeviceList(deviceInfo.getHandle());
        return deviceInfo;
    }

    /**
     * Replaces any earlier assistant, whose receivers are unregistered first. The result arrives
     * through the listener, never as a return value.
     */
    public static void Create(Context context, DeviceListerer deviceCreateListerer) {
        unregisterEarlierReceivers();
        mDeviceAssistant = new DeviceAssistant(context, deviceCreateListerer, null);
        mDeviceAssistant.searchDeviceWithThread();
    }

    public static void Create(Context context, DeviceListerer deviceCreateListerer, GarvanoUsbManager.DeviceStateListener deviceStateListener) {
        unregisterEarlierReceivers();
        mDeviceAssistant = new DeviceAssistant(context, deviceCreateListerer, deviceStateListener);
        mDeviceAssistant.searchDeviceWithThread();
    }

    /**
     * Stops an earlier assistant's receivers, so that only the newest one hears USB events.
     */
    private static void unregisterEarlierReceivers() {
        if (mDeviceAssistant == null)
            return;
        try {
            mDeviceAssistant.unregisterReceiver();
        } catch (IllegalArgumentException e) {
            // Already unregistered: by Destroy, or by the system when the earlier context ended.
        }
    }

    /**
     * Requires an earlier `Create` and a device made by this SDK, since it casts to `DeviceImpl`.
     * Receivers are unregistered first, so no USB event reaches the assistant while the native
     * device is destroyed. Only then is the listener told.
     */
    public static void Destroy(IDevice device){
        mDeviceAssistant.unregisterReceiver();
        nativeDestory(((DeviceImpl)device).getHandle());
        mDeviceAssistant.mDeviceListerer.onDeviceDestroy();
    }

    public interface DeviceListerer{
        void onDeviceCreated(IDevice device);
        void onDeviceCreateFailed();
        void onDeviceDestroy();

    }
}
