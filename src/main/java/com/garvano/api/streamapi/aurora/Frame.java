/*
 * Wraps one native frame handle and its stream type, and can render the frame into an Android
 * bitmap whose size is read from native code.
 */
package com.garvano.api.streamapi.aurora;

import android.graphics.Bitmap;

public class Frame {
    String TAG = getClass().getName();
    private long mFrameHandle;
    protected StreamType mStreamType;

    private native void nativeGenerateBitmap(Object bitmapObject,
                                             int frameTypeIndex,
                                             long frameHandle);
    private native int nativeGetWidth(long frameHandle);
    private native int nativeGetHeight(long frameHandle);

    public Frame(long frameHandle, StreamType streamType) {
        mFrameHandle = frameHandle;
        mStreamType = streamType;
    }

    public long getFrameHandle() { return mFrameHandle; }

    public int getWidth() { return nativeGetWidth(mFrameHandle); }

    public int getHeight() { return nativeGetHeight(mFrameHandle); }

    public Bitmap createBitmap() {
        // Width and height are read from native code first, so the bitmap matches the frame.
        // ARGB_8888 uses 4 bytes per pixel, so a 640x480 frame needs 1,228,800 bytes.
        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
        // The native side writes pixels into the given bitmap, told the stream type by its
        // ordinal.
        nativeGenerateBitmap(bm, mStreamType.ordinal(), mFrameHandle);

        return bm;
    }

}
