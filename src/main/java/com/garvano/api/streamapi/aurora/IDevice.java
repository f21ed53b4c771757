/*
 * Operations on an opened camera: opening with IR, RGB and depth formats, and creating and
 * destroying streams. It also reads and sets gain and exposure per component, and reads the serial
 * number, calibration and versions. The last group triggers self-calibration and switches the
 * proximity sensor.
 */
package com.garvano.api.streamapi.aurora;

public interface IDevice {

    /**
     * In `DeviceImpl`, this returns -1 when all three formats are INVALID, otherwise the native
     * result.
     */
    public int open(FrameFormat irMode, FrameFormat rgbMode, FrameFormat depthMode, DownLoadListener downLoadListener);

    /**
     * In `DeviceImpl`, this returns null when native code gives no stream.
     */
    public IStream createStream(StreamType streamType);

    public void destroyStream(IStream stream);

    public int setGain(CameraComponent component, int gain);

    public int getGain(CameraComponent component);

    public int setExposure(CameraComponent component, int exposureInUs);

    public int getExposure(CameraComponent component);

    public String getSerialNumber();

    public CameraCalibParameters getCameraParameters();

    public DeviceVersionInfo getDeviceVersion();

    public int selfCalibrationTrigger();

    public int setProximitySwitchEnable();

    public int setProximitySwitchDisable();
}
