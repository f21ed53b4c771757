/*
 * Wraps a native set of frames from one capture and hands out single `Frame` objects. It picks
 * each frame's stream type from its index.
 */
package com.garvano.api.streamapi.aurora;

public class Frames {
    private long mHandle;
    protected StreamType mStreamType;

    private native long nativeGetFrame(int frameIndex, long handle);

    protected Frames(long handle, StreamType streamType) {
        mHandle = handle;
        mStreamType = streamType;
    }

    public long getHandle() { return mHandle; }


    public Frame getFrame(int frameIndex) {
        long framehandle =  nativeGetFrame(frameIndex, mHandle);
        StreamType streamtype = mStreamType;
        // Index 0 is RGB, 1 is DEPTH and 2 is IR. Any other index keeps the stream type this
        // `Frames` was created with.
        switch (frameIndex) {
            case 0:streamtype = StreamType.RGB;break;
            case 1:streamtype = StreamType.DEPTH;break;
            case 2:streamtype = StreamType.IR;break;
        }
        return new Frame(framehandle, streamtype);
    }
}
