/*
 * Gives Java access to a native stream handle. Each operation forwards the handle stored at
 * construction to a matching native method. Frames and frame sets are allocated natively and
 * wrapped with this stream's type. getFrame fills them using a caller-given timeout, and
 * releaseFrame hands them back along with the stream handle. Integer results from start and
 * getFrame are returned unchanged from native code.
 */
package com.garvano.api.streamapi.aurora;

class StreamImpl implements IStream {
    final String TAG = getClass().getName();

    private long mStreamHandle = 0;
    private StreamType mStreamType = StreamType.UNKNOWN;
    private volatile boolean mOnStopping = false;

    public long getStreamHandle() {
        return mStreamHandle;
    }

    @Override
    public StreamType getStreamType() {
        return mStreamType;
    }


    /**
     * The handle and type are stored as given. Every later native call here depends on this
     * handle.
     */
    public StreamImpl(long streamHandle, StreamType streamType) {
        mStreamHandle = streamHandle;
        mStreamType = streamType;
    }


    @Override
    public Frame allocateFrame() {
        long frameHandle = nativeAllocateFrame(mStreamHandle);
        // The wrapper takes this stream's type rather than a type reported by the native side.
        return new Frame(frameHandle, mStreamType);
    }

    @Override
    public Frames allocateFrames() {
        long frameHandle = nativeAllocateFrames(mStreamHandle);
        return new Frames(frameHandle, mStreamType);
    }

    @Override
    public void releaseFrame(Frame frame) {
        nativeReleaseFrame(frame.getFrameHandle(), mStreamHandle);
    }

    @Override
    public void releaseFrame(Frames frames) {
        // A frame set exposes getHandle, while a single frame exposes getFrameHandle. Both release
        // paths pass the stream handle last.
        nativeReleaseFrames(frames.getHandle(), mStreamHandle);
    }


    @Override
    public int getFrame(Frame frame, int timeout) {
        // The timeout goes to native code as is, and its status code comes back unchanged.
        return nativeGetFrame(frame.getFrameHandle(), timeout, mStreamHandle);
    }

    @Override
    public int getFrame(Frames frames, int timeout) {
        return nativeGetFrames(frames.getHandle(), timeout, mStreamHandle);
    }


    @Override
    public int start() {
        return nativeStart(mStreamHandle);
    }

    @Override
    public void stop() {
        nativeStop(mStreamHandle);
    }

    @Override
    public int setConcurrency(int numConcurrentFrames, int threadsPerFrame) {
        return 0;
    }


    private native long nativeAllocateFrame(long streamHandle);

    private native long nativeAllocateFrames(long streamHandle);

    private native int nativeStart(long streamHandle);

    private native int nativeGetFrame(long frameHandle, int timeout, long streamHandle);

    private native int nativeGetFrames(long framesHandle, int timeout, long streamHandle);

    private native void nativeReleaseFrame(long frame, long streamHandle);

    private native void nativeReleaseFrames(long frame, long streamHandle);

    private native void nativeStop(long streamHandle);
}
