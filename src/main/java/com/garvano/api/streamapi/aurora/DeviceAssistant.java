/*
 * Drives device discovery. It registers for USB events through `GarvanoUsbManager`, keeps the
 * latest IR and RGB devices, and requests permission for each. Once both are granted, it registers
 * them natively, creates the device handle and hands a `DeviceImpl` to the `DeviceListerer`. In
 * parallel, a background thread calls `findDevice` every 5 seconds. It stops when both devices are
 * OPENED, or reports failure once either is DENIED. The USB callbacks and that thread share
 * `mIrDevice`, `mRgbDevice` and their states.
 */
package com.garvano.api.streamapi.aurora;

import android.content.Context;

import com.garvano.api.streamapi.manager.GarvanoUsbManager;
import com.garvano.api.streamapi.manager.DeviceState;
import com.garvano.api.streamapi.manager.UsbDevice;

class DeviceAssistant implements GarvanoUsbManager.DeviceStateListener {

    String TAG = getClass().getName();

    private Context mContext;
    private GarvanoUsbManager mGarvanoUsbManager;
    GarvanoUsbManager.DeviceStateListener mDeviceStateListener;
    public Device.DeviceListerer mDeviceListerer;

    public DeviceAssistant(Context context, Device.DeviceListerer deviceListerer, GarvanoUsbManager.DeviceStateListener deviceStateListener) {
        mDeviceStateListener = deviceStateListener;
        mContext = context;
        mDeviceListerer = deviceListerer;
        // The receiver is registered as soon as the assistant exists, which is why `Device.Create`
        // unregisters any earlier assistant first.
        mGarvanoUsbManager = new GarvanoUsbManager(context, this);
        mGarvanoUsbManager.registerReceiver();

    }

    public void unregisterReceiver() {
            mGarvanoUsbManager.unregisterReceiver();
    }

    @Override
    public void onDevicePermissionGranted(final UsbDevice usbDevice) {
        usbDevice.setState(DeviceState.GRANTED);
        switch (usbDevice.getCameraType()) {
            case IR: {
                // This check fires only when the tracked IR object is not the one just granted,
                // because that one is now GRANTED. The tracked one is then marked DENIED, which
                // makes the search thread call `onDeviceCreateFailed`.
                if (mIrDevice.getState() == DeviceState.ON_REQUESTING) {
                    onDevicePermissionDenied(mIrDevice);
                }
            }break;

            case RGB: {
                if (mRgbDevice.getState() == DeviceState.ON_REQUESTING) {
                    onDevicePermissionDenied(mRgbDevice);
                }
            }break;
        }

        // Nothing is created until both an IR and an RGB device have been attached.
        if (mIrDevice == null || mRgbDevice == null) {
            return;
        }

        if (mIrDevice.getState() == DeviceState.GRANTED
                &&  mRgbDevice.getState() == DeviceState.GRANTED) {
            // Both cameras are granted: register them natively, then create the device handle
            mIrDevice.setState(DeviceState.OPENED);
            mRgbDevice.setState(DeviceState.OPENED);
            Device.registerDevice(mContext, mIrDevice, mRgbDevice);
            DeviceInfo deviceInfo = Device.GetDeviceList();
            long handle = Device.nativeCreate(deviceInfo.getHandle());
            // The device name passed to `DeviceImpl` comes from the IR camera's type.
            mDeviceListerer.onDeviceCreated(new DeviceImpl(handle, mIrDevice.getCameraType().getDeviceName()));
        }

    }

    @Override
    public void onDevicePermissionDenied(UsbDevice usbDevice) {
        usbDevice.setState(DeviceState.DENIED);
    }

    @Override
    public void onAttached(UsbDevice usbDevice) {
        // A newly attached device restarts the search thread if an earlier search has already
        // ended.
        if (!mIsOnDeviceSearching) {
            searchDeviceWithThread();
        }
        // A pending request is repeated only after more than 3000 ms. For example, an attach event
        // 2000 ms after the request does nothing, while one at 3500 ms requests again. In both
        // cases the method returns without changing the tracked devices.
        if (usbDevice.getState() == DeviceState.ON_REQUESTING) {
            long current = System.currentTimeMillis();
            // Re-request permission if the previous request has been pending too long
            if (current - usbDevice.getRequsetTimestamp() > 3000) {
                usbDevice.setState(DeviceState.ATTACHED);
                mGarvanoUsbManager.requestDevicePermission(usbDevice);
            }
            return;
        } else {
            usbDevice.setState(DeviceState.ATTACHED);
            if(mDeviceStateListener != null)
                mDeviceStateListener.onAttached(usbDevice);
            // Only IR and RGB devices are tracked and asked for permission; any other type returns
            // after the listener is notified.
            if (usbDevice.getCameraType() == UsbType.IR) {
                mIrDevice = usbDevice;
            } else if (usbDevice.getCameraType() == UsbType.RGB) {
                mRgbDevice = usbDevice;
            } else {
                return;
            }
        }

        mGarvanoUsbManager.requestDevicePermission(usbDevice);
    }

    @Override
    public void onDetached(final UsbDevice usbDevice) {
        usbDevice.setState(DeviceState.DETACHED);
        if(mDeviceStateListener != null)
            mDeviceStateListener.onDetached(usbDevice);
    }


    /**
     * Written by the search thread and read by USB callbacks, so it is volatile to make each side
     * see the other's writes.
     */
    volatile boolean mIsOnDeviceSearching = false;
    protected void searchDeviceWithThread(){
        if(mIsOnDeviceSearching)
        {
            return;
        }
        mIsOnDeviceSearching = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt during the sleep is swallowed and the loop continues; it ends only
                // through the two breaks below.
                while(true) {
                    try {
                        mGarvanoUsbManager.findDevice();
                        if ((mIrDevice != null && mRgbDevice != null)) {
                            if (mIrDevice.getState() == DeviceState.OPENED
                                    && mRgbDevice.getState() == DeviceState.OPENED) {
                                mIsOnDeviceSearching = false;
                                break;
                            }
                            if (mIrDevice.getState() == DeviceState.DENIED
                                    || mRgbDevice.getState() == DeviceState.DENIED) {
                                mDeviceListerer.onDeviceCreateFailed();
                                mIsOnDeviceSearching = false;
                                break;
                            }
                        }
                        // Polls every 5 seconds until both devices are OPENED or one is DENIED.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }).start();
    }

    /**
     * Set only in `onAttached`, so both stay null until a camera of that type has been attached.
     */
    private UsbDevice mIrDevice;
    private UsbDevice mRgbDevice;
}
