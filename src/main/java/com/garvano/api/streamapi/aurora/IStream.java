/*
 * Operations on a stream created by `IDevice.createStream`. It allocates and releases `Frame` or
 * `Frames` holders, fills them through `getFrame` with a timeout, starts and stops, and sets
 * concurrency.
 */
package com.garvano.api.streamapi.aurora;

public interface IStream {
    public StreamType getStreamType();

    public Frame allocateFrame();

    public Frames allocateFrames();

    public void releaseFrame(Frame frame);

    public void releaseFrame(Frames frames);

    public int getFrame(Frame frame, int timeout);

    public int getFrame(Frames frames, int timeout);

    public int start();

    public void stop();

    public int setConcurrency(int streamType, int concurrency);

}
