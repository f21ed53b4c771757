/*
 * Implements `IDevice` as thin calls into native code on a single device handle. That handle comes
 * from `Device.nativeCreate` via `DeviceAssistant`. Camera parts and stream types are sent as enum
 * ordinals, frame formats as their `toInt` values, and most results come back as native int codes.
 * Streams, calibration parameters and version info are returned as Java wrappers around further
 * native handles.
 */
package com.garvano.api.streamapi.aurora;

class DeviceImpl implements IDevice{

    final String TAG = getClass().getName();

    private native int nativeOpen(int irMode, int rgbMode, int depthMode, DownLoadListener downLoadListener, long handle);

    private native long nativeCreateStream(int eStreamType, long mDeviceHandle);

    public native void nativeDestroyStream(long streamHandle, long mDeviceHandle);

    private native void nativeClose(long handle);

    private native int nativeSetGain(int component, int gain, long mHandle);

    private native int nativeGetGain(int component,  long mHandle);

    private native int nativeSetExposure(int component, int exposureInUs, long mHandle);

    private native int nativeGetExposure(int component, long handle);

    private native String nativeGetSerialNumber(long mHandle);

    private native long nativeGetDeviceVersion(long mHandle);

    private native int nativeGetCameraParameters(long cameraParametersHandle, long mDeviceHandle);

    private native int nativeSelfCalibrationTrigger(long handle);

    private native int nativeSetProximitySwitchEnable(long handle);

    private native int nativeSetProximitySwitchDisable(long handle);


    /**
     * Always the handle given by `DeviceAssistant`; every native call on this device passes it.
     */
    private long mHandle = 0;
    private String mDeviceName;
    DeviceImpl(long handle, String deviceName) {
        mHandle = handle;
        mDeviceName = deviceName;
    }

    public long getHandle(){
        return mHandle;
    }

    @Override
    public int open(FrameFormat irMode, FrameFormat rgbMode, FrameFormat depthMode, DownLoadListener downLoadListener) {
        // When all three formats are INVALID, `open` returns -1 without calling native code.
        // Otherwise the INVALID ones are passed as 0.
        if (FrameFormat.INVALID == irMode &&
                FrameFormat.INVALID == rgbMode &&
                FrameFormat.INVALID == depthMode) {
            return -1;
        }

        return nativeOpen(irMode.toInt(), rgbMode.toInt(), depthMode.toInt(), downLoadListener, mHandle);
    }


    @Override
    public StreamImpl createStream(StreamType streamType) {
        long streamHandle= nativeCreateStream(streamType.ordinal(), mHandle);
        // A zero handle means the native side made no stream, so callers get null and must check
        // for it.
        if(streamHandle == 0)
            return null;
        return new StreamImpl(streamHandle,streamType);
    }

    @Override
    public void destroyStream(IStream stream) {
        // Only accepts streams from `createStream`, since it casts to `StreamImpl` to reach the
        // native handle.
        nativeDestroyStream(((StreamImpl)stream).getStreamHandle(), mHandle);
    }

    @Override
    public int setGain(CameraComponent component, int gain) {
        // The component's ordinal is the native selector: IRCAMERA 0, RGBCAMERA 1, LASER 2, LED 3.
        return nativeSetGain(component.ordinal(), gain, mHandle);
    }

    @Override
    public int getGain(CameraComponent component) {
        return nativeGetGain(component.ordinal(), mHandle);
    }

    @Override
    public int setExposure(CameraComponent component, int exposureInUs) { return nativeSetExposure(component.ordinal(), exposureInUs , mHandle); }

    @Override
    public int getExposure(CameraComponent component) { return nativeGetExposure(component.ordinal(), mHandle); }


    @Override
    public String getSerialNumber() { return nativeGetSerialNumber(mHandle); }

    @Override
    public CameraCalibParameters getCameraParameters() {
        // The object is created with empty native storage, then the native call fills it from the
        // device. The native int result is not passed on.
        CameraCalibParameters cameraCalibParameters = new CameraCalibParameters();
        nativeGetCameraParameters(cameraCalibParameters.getHandle(), getHandle());
        return cameraCalibParameters;
    }

    @Override
    public DeviceVersionInfo getDeviceVersion() {
        // Each call builds a new wrapper that owns its own native version handle, freed when that
        // wrapper is finalized.
        return new DeviceVersionInfo(nativeGetDeviceVersion(mHandle), mDeviceName);
    }

    @Override
    public int selfCalibrationTrigger() {
        return nativeSelfCalibrationTrigger(mHandle);
    }

    @Override
    public int setProximitySwitchEnable() { return nativeSetProximitySwitchEnable(mHandle); }

    @Override
    public int setProximitySwitchDisable() { return nativeSetProximitySwitchDisable(mHandle); }
}
