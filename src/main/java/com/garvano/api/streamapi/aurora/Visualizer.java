/*
 * Renders a depth frame into a new ARGB_8888 bitmap sized to the frame's width and height. Native
 * code fills the pixels in either grayscale or color.
 */
package com.garvano.api.streamapi.aurora;

import android.graphics.Bitmap;

public class Visualizer {
    private static native void nativeDrawDepthMapInGrayscale(Bitmap pic, long depthHandle);

    private static native void nativeDrawDepthMapInColor(Bitmap pic, long depthHandle);

    public static Bitmap drawDepthMapInGrayscale(Frame depthFrame) {
        Bitmap bmp = Bitmap.createBitmap(depthFrame.getWidth(), depthFrame.getHeight(), Bitmap.Config.ARGB_8888);

        // The returned bitmap is the same object handed to native code, so its contents are
        // whatever that call writes.
        nativeDrawDepthMapInGrayscale(bmp, depthFrame.getFrameHandle());

        return bmp;
    }

    public static Bitmap drawDepthMapInColor(Frame depthFrame) {
        Bitmap bmp = Bitmap.createBitmap(depthFrame.getWidth(), depthFrame.getHeight(), Bitmap.Config.ARGB_8888);

        nativeDrawDepthMapInColor(bmp, depthFrame.getFrameHandle());

        return bmp;
    }
}
