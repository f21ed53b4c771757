/*
 * Wraps a native intrinsic record, read through its rows, columns, principal point, focal length
 * and distortion coefficients. `CameraCalibParameters` builds one from each camera's sub-handle,
 * and `finalize` frees the native record.
 */
package com.garvano.api.streamapi.aurora;

public class Intrinsic {
    private long mIntrinsicHandle = 0;

    private native long nativeCreate();

    private native int nativeGetRows(long mIntrinsicHandle);
    private native int nativeGetCols(long mIntrinsicHandle);
    private native float[] nativeGetPrincipalPoint(long mIntrinsicHandle);
    private native float[] nativeGetFocalLength(long mIntrinsicHandle);
    private native float[] nativeGetDistortionCoeffs(long mIntrinsicHandle);
    private native void nativeDestory(long mIntrinsicHandle);

    protected Intrinsic(long handle) { mIntrinsicHandle = handle; }

    public int getRows() {    return nativeGetRows(mIntrinsicHandle); }

    public int getCols() {    return nativeGetCols(mIntrinsicHandle); }

    public float[] getPrincipalPoint() {  return nativeGetPrincipalPoint(mIntrinsicHandle); }

    public float[] getFocalLength() {  return nativeGetFocalLength(mIntrinsicHandle); }

    public float[] getDistortionCoeffs() {   return nativeGetDistortionCoeffs(mIntrinsicHandle); }

    public long getHandle() { return mIntrinsicHandle; }

    @Override
    protected void finalize() throws Throwable {
        // The handle is zeroed after freeing, so a second `finalize` pass would not free it again.
        if(mIntrinsicHandle != 0){
            nativeDestory(mIntrinsicHandle);
            mIntrinsicHandle = 0;
        }
        super.finalize();
    }
}
