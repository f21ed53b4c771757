/*
 * Allocates a native device-list object on construction. `Device.GetDeviceList` fills it and
 * `Device.nativeCreate` reads it through the handle.
 */
package com.garvano.api.streamapi.aurora;

public class DeviceInfo {

    private native long nativeCreate();

    private  long mDeviceInfoHandle = 0;

    public DeviceInfo() { mDeviceInfoHandle =nativeCreate(); }

    public long getHandle() { return mDeviceInfoHandle; }

}
