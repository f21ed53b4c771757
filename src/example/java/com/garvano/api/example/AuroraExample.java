/*
 * Runs the stream SDK from start to finish the way an app would, with Robolectric acting as the
 * Android host. It registers two granted cameras with the fake USB manager, loads the SDK, and
 * then blocks on a future that the device listener either completes or fails. Once opened, the
 * device prints its identity and IR intrinsics. A combined RGB, depth and IR stream refills one
 * reusable Frames object three times, and the last set is written out as PNG files. Teardown runs
 * in the reverse order of setup: stop, release the frames, destroy the stream, destroy the device.
 */
package com.garvano.api.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvano.api.streamapi.GarvanoStreamApiSdk;
import com.garvano.api.streamapi.UsbCameras;
import com.garvano.api.streamapi.aurora.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * An app's use of the SDK, run under Robolectric, which plays the Android host: two cameras plugged
 * in, the device created and opened, three frame sets taken and the last one saved as PNG files.
 */
@RunWith(RobolectricTestRunner.class)
public class AuroraExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both cameras are added with permission already granted before Device.Create runs;
        // DeviceTest shows that a denied camera makes creation fail.
        UsbCameras.plug(context, UsbCameras.IR_PRODUCT_ID, UsbCameras.IR_NAME, true);
        UsbCameras.plug(context, UsbCameras.RGB_PRODUCT_ID, UsbCameras.RGB_NAME, true);

        GarvanoStreamApiSdk.initialize();
        System.out.println("API version: " + GarvanoStreamApiSdk.getApiVersion(context));
        System.out.println("Library version: " + Utility.getVersion());

        // Create reports its result through callbacks, so a future turns them into a blocking
        // result; on refusal, get throws an ExecutionException that wraps the
        // IllegalStateException.
        CompletableFuture<IDevice> created = new CompletableFuture<>();
        Device.Create(context, new Device.DeviceListerer() {
            public void onDeviceCreated(IDevice device) { created.complete(device); }
            public void onDeviceCreateFailed() { created.completeExceptionally(new IllegalStateException("refused")); }
            public void onDeviceDestroy() { System.out.println("Device destroyed"); }
        });
        // Waits at most ten seconds; if neither callback fires in that time, get throws
        // TimeoutException and the run fails.
        IDevice device = created.get(10, TimeUnit.SECONDS);
        // The three formats pick the IR, RGB and depth modes, and the null is the download
        // listener. The returned status is printed through getErrorInfo rather than checked, where
        // 0 reads as success.
        int status = device.open(FrameFormat.RES_480X640_IR_16BIT, FrameFormat.RES_480X640_RGB_JPEG,
                FrameFormat.RES_480X640_DEPTH_16BIT, null);
        System.out.println("Open: " + Utility.getErrorInfo(status));
        System.out.println("Serial number: " + device.getSerialNumber());
        System.out.println(device.getDeviceVersion());
        Intrinsic ir = device.getCameraParameters().getIrIntri();
        System.out.printf("IR intrinsics: %dx%d, principal point (%.1f, %.1f), focal length (%.1f, %.1f)%n",
                ir.getCols(), ir.getRows(), ir.getPrincipalPoint()[0], ir.getPrincipalPoint()[1],
                ir.getFocalLength()[0], ir.getFocalLength()[1]);

        IStream stream = device.createStream(StreamType.RGBD_IR);
        // One Frames holder is allocated before start and reused by every getFrame call, so each
        // set overwrites the previous one and only the final set is left to save.
        Frames frames = stream.allocateFrames();
        stream.start();
        String[] names = {"RGB", "depth", "IR"};
        for (int set = 1; set <= 3; set++) {
            // The timeout argument is 1000, and the status text is printed whether or not the
            // fetch succeeded; the loop never stops early.
            System.out.println("Frame set " + set + ": " + Utility.getErrorInfo(stream.getFrame(frames, 1000)));
            for (int i = 0; i < 3; i++) {
                // In an RGBD_IR set, index 0 is RGB, 1 is depth and 2 is IR, which matches names.
                // For a 640 by 480 frame the centre pixel is read at (320, 240).
                Frame frame = frames.getFrame(i);
                Bitmap bitmap = frame.createBitmap();
                // %08X prints the ARGB int as eight hex digits, with alpha as the first pair.
                System.out.printf("  %s %dx%d, centre pixel #%08X%n", names[i], frame.getWidth(), frame.getHeight(),
                        bitmap.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
            }
        }
        File folder = new File("target/example");
        // The result of mkdirs is ignored; when the folder already exists, the PNGs inside it are
        // overwritten.
        folder.mkdirs();
        save(frames.getFrame(0).createBitmap(), new File(folder, "rgb.png"));
        save(frames.getFrame(2).createBitmap(), new File(folder, "ir.png"));
        // Depth is saved twice, once through each of Visualizer's grayscale and colour mappings,
        // instead of through the frame's own createBitmap.
        save(Visualizer.drawDepthMapInGrayscale(frames.getFrame(1)), new File(folder, "depth-grayscale.png"));
        save(Visualizer.drawDepthMapInColor(frames.getFrame(1)), new File(folder, "depth-colour.png"));

        stream.stop();
        stream.releaseFrame(frames);
        device.destroyStream(stream);
        Device.Destroy(device);
    }

    /**
     * Android ignores the quality value for lossless PNG, and try-with-resources closes the file
     * even if compress throws.
     */
    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
