/*
 * Wraps a native calibration object and exposes its IR intrinsics, RGB intrinsics and IR-to-RGB
 * extrinsics as Java objects. Those objects are built from sub-handles of the same native object.
 */
package com.garvano.api.streamapi.aurora;

public class CameraCalibParameters {
    /**
     * Field initializers run in declaration order, so this handle exists before the three lines
     * below ask the native side for its sub-handles.
     */
    private long mHandle = natiiveCreate();
    public Intrinsic mIrIntri = new Intrinsic(nativeGetIrIntriHandle(mHandle));
    public Intrinsic mRgbIntri = new Intrinsic(nativeGetRgbIntriHandle(mHandle));
    public Extrinsic mExt = new Extrinsic(nativeGetExtHandle(mHandle));

    private native long natiiveCreate();
    private native long nativeGetIrIntriHandle(long mHandle);
    private native long nativeGetRgbIntriHandle(long mHandle);
    private native long nativeGetExtHandle(long mHandle);

    public long getHandle() { return mHandle; }

    public Intrinsic getIrIntri() { return mIrIntri; }

    public Intrinsic getRgbIntri() { return mRgbIntri; }

    public Extrinsic getExt() { return mExt; }
}
