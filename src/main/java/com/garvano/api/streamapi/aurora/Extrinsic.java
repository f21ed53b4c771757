/*
 * Wraps a native extrinsic record, usually one of the sub-handles of `CameraCalibParameters`, and
 * reads its rotation and translation arrays from native code.
 */
package com.garvano.api.streamapi.aurora;

public class Extrinsic {
    private long mExtrinsicHandle;

    private native long nativeCreate();
    private native float[] nativeGetRotationMatrix(long extrinctHandle);
    private native float[] nativeGetTranslationVector(long extrinctHandle);

    /**
     * Has no finalizer, so this class never frees the handle it wraps.
     */
    protected Extrinsic(long extrinctHandle) { mExtrinsicHandle = extrinctHandle; }

    public float[] getRotationMatrix() { return nativeGetRotationMatrix(mExtrinsicHandle); }

    public float[] getTranslationVector() { return nativeGetTranslationVector(mExtrinsicHandle); }

    public long getHandle(){return mExtrinsicHandle;}
}
