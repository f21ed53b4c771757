/*
 * Wraps a platform USB device with its camera type, a state that starts at ATTACHED, and the time
 * of the last permission request. The manager reads and sets these while tracking devices by
 * product id.
 */
package com.garvano.api.streamapi.manager;

import android.content.Context;

import com.garvano.api.streamapi.aurora.UsbType;

public class UsbDevice {
    private android.hardware.usb.UsbDevice mUsbDevice;
    private Context mContext;
    private String mDeviceName;
    private DeviceState mState = DeviceState.ATTACHED;
    private UsbType mUsbType = UsbType.UNDEFINE;

    /**
     * Time the permission request was sent.
     */
    private long mRequsetTimestamp;

    public long getRequsetTimestamp() {
        return mRequsetTimestamp;
    }

    public void setRequsetTimestamp(long timestamp) {
        this.mRequsetTimestamp = timestamp;
    }

    /**
     * Retrieve current UsbDevice state.
     */
    public DeviceState getState() {
        return mState;
    }

    public void setState(DeviceState state) {
        this.mState = state;
    }

    /**
     * The manager uses this value as the key of its device map. The product id is read from the
     * wrapped platform device each time.
     */
    int getProductId() {
        return mUsbDevice.getProductId();
    }

    public UsbType getCameraType() {
        return mUsbType;
    }

    /**
     * Package-private, so only the manager's package creates wrappers. The type comes from the
     * table lookup done at creation.
     */
    UsbDevice(Context context, android.hardware.usb.UsbDevice usbDevice, UsbType type) {
        mContext = context;
        this.mUsbDevice = usbDevice;
        this.mUsbType = type;
    }

    public android.hardware.usb.UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /**
     * Implemented by the manager, whose handler removes the device's product id from its map.
     */
    interface IStatusListener {
        void onDeviceDestory(UsbDevice usbDevice);
    }
}
