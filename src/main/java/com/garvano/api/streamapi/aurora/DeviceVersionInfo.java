/*
 * Wraps a native version record for one device. Each getter asks native code for one version
 * string, and `finalize` frees the record.
 */
package com.garvano.api.streamapi.aurora;

public class DeviceVersionInfo {
    private long mHandle = 0;
    private String mDeviceName;

    /**
     * Takes ownership of the native handle from `DeviceImpl.getDeviceVersion`; this object frees
     * it.
     */
    protected DeviceVersionInfo(long nativeDescVersion, String deviceName){
         mHandle = nativeDescVersion;
         mDeviceName = deviceName;
    }

    private native void nativeDestory(long handle);
    private native String nativeGetCameraVersion(long handle);
    private native String nativeGetIrFirmwareVersion(long handle);
    private native String nativeGetRgbFirmwareVersion(long handle);
    private native String nativeGetKernelVersion(long handle);
    private native String nativeGetCalibVersion(long handle);
    private native String nativeGetDepthVersion(long handle);

    public String getCameraVersion(){ return nativeGetCameraVersion(mHandle); }

    public String getIrFirmwareVersion(){ return nativeGetIrFirmwareVersion(mHandle); }

    public String getRgbFirmwareVersion(){ return nativeGetRgbFirmwareVersion(mHandle); }

    public String getKernelVersion(){ return nativeGetKernelVersion(mHandle); }

    public String getCalibVersion(){ return nativeGetCalibVersion(mHandle); }

    public String getDepthVersion(){ return nativeGetDepthVersion(mHandle); }

    @Override
    protected void finalize() throws Throwable {
        // A zero handle is skipped, so a wrapper built around 0 never calls the native destroy.
        if(mHandle != 0)
            nativeDestory(mHandle);
        super.finalize();
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public String toString() {
        // Builds the text by calling each native getter once, so each `toString` makes six native
        // calls. Fields are separated by tab characters.
        return "DeviceVersionInfo{" + "Device=" + getDeviceName() + '\t' +
                "SdkVersion=" + getCameraVersion() +  '\t' +
                "IrFirmwareVersion=" + getIrFirmwareVersion() +  '\t' +
                "RgbFirmwareVersion=" + getRgbFirmwareVersion() +  '\t' +
                "KernelVersion=" + getKernelVersion() +  '\t' +
                "CalibVersion=" + getCalibVersion() +  '\t' +
                "DepthVersio=" + getDepthVersion() +'}';
    }
}
