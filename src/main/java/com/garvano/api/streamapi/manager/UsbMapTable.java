/*
 * Classifies a USB device by its product id, using three fixed tables of known ids and model
 * names.
 */
package com.garvano.api.streamapi.manager;

import com.garvano.api.streamapi.aurora.UsbType;

import java.util.HashMap;
import java.util.Map;

class UsbMapTable {
    private Map<Integer, String> mSlMap;
    private Map<Integer, String> mRgbMap;
    private Map<Integer, String> mTofMap;

    public UsbMapTable() {
        initSlMap();
        initRgbMap();
        initTofMap();
    }

    private void initSlMap() {
        mSlMap = new HashMap<>();
        mSlMap.put(0x1301,"Aurora 300i");
        mSlMap.put(0x1501,"Aurora 500i");
        mSlMap.put(0x1300,"Aurora 300");
        mSlMap.put(0x1500,"Aurora 500");
        mSlMap.put(0x1502,"Aurora 500f");
        mSlMap.put(0x0B20,"Aurora UNDEFINE");
    }

    private void initTofMap() {
        mTofMap = new HashMap<>();
        mTofMap.put(0x2201,"Stellar 200i");
        mTofMap.put(0x2200,"Stellar 200");
    }

    private void initRgbMap() {
        mRgbMap = new HashMap<>();
        mRgbMap.put(0x0010,"AR0230");
        mRgbMap.put(0x0020,"HM2131");
        mRgbMap.put(0x0030,"OV9712");
    }

    /**
     * Looks up the usb device's product id in the known lists to get the physical camera type.
     * @param usbDevice queried USB Device
     */
    public UsbType queryDeviceType(android.hardware.usb.UsbDevice usbDevice) {
        // An id found in no table yields UNDEFINE, which callers treat as an unsupported device.
        UsbType usbType = UsbType.UNDEFINE;
        int pid = usbDevice.getProductId();

        // Tables are checked in the order Sl, Tof, RGB, and ids from both Sl and Tof map to IR.
        // The name is stored on the shared enum constant, so each call overwrites the name seen
        // through any earlier result of the same type.
        if (mSlMap.containsKey(pid)) {
            usbType = UsbType.IR;
            usbType.setDeviceName(mSlMap.get(pid));
        } else if (mTofMap.containsKey(pid)) {
            usbType = UsbType.IR;
            usbType.setDeviceName(mTofMap.get(pid));
        } else if (mRgbMap.containsKey(pid)) {
            usbType = UsbType.RGB;
            usbType.setDeviceName(mRgbMap.get(pid));
        }
        return usbType;
    }
}
