/*
 * Exercises the device API through its public calls under Robolectric. Shared fixtures record
 * every outcome. The device listener pushes the created IDevice, "failed" or "destroyed" into a
 * blocking queue that tests poll with a timeout. The state listener logs attach and detach events
 * and keeps each attached camera so its permission state can be read. The helpers created and
 * opened set up the usual preconditions: both cameras plugged in and granted, then 480x640 IR,
 * 960x1280 RGB and 480x640 depth.
 */
package com.garvano.api.streamapi.aurora;

import static com.garvano.api.streamapi.UsbCameras.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;

import com.garvano.api.streamapi.GarvanoStreamApiSdk;
import com.garvano.api.streamapi.manager.DeviceState;
import com.garvano.api.streamapi.manager.GarvanoUsbManager;
import com.garvano.api.streamapi.manager.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SDK's calls, each made as an app makes them: plugged cameras, Device.Create, then the IDevice. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Results may arrive after Create returns, so tests poll this queue with a timeout instead of
     * reading it at once.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Holds event strings such as "attached IR" in arrival order; tests count them or search them.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Keeps the SDK's camera wrappers so a test can read a camera's DeviceState after a broadcast.
     */
    private final List<UsbDevice> attached = new ArrayList<>();
    private final Device.DeviceListerer listener = new Device.DeviceListerer() {
        public void onDeviceCreated(IDevice device) { results.add(device); }
        public void onDeviceCreateFailed() { results.add("failed"); }
        public void onDeviceDestroy() { results.add("destroyed"); }
    };
    private final GarvanoUsbManager.DeviceStateListener stateListener = new GarvanoUsbManager.DeviceStateListener() {
        public void onDevicePermissionGranted(UsbDevice device) {}
        public void onDevicePermissionDenied(UsbDevice device) {}
        public void onAttached(UsbDevice device) {
            attached.add(device);
            states.add("attached " + device.getCameraType());
        }
        public void onDetached(UsbDevice device) { states.add("detached " + device.getCameraType()); }
    };

    /**
     * Returns null if nothing arrives within ten seconds; if "failed" arrives, the cast throws
     * ClassCastException and the calling test fails at once.
     */
    private IDevice created() throws InterruptedException {
        GarvanoStreamApiSdk.initialize();
        plug(context, IR_PRODUCT_ID, IR_NAME, true);
        plug(context, RGB_PRODUCT_ID, RGB_NAME, true);
        Device.Create(context, listener, stateListener);
        return (IDevice) results.poll(10, TimeUnit.SECONDS);
    }

    private IDevice opened() throws InterruptedException {
        IDevice device = created();
        // RGB is opened at 960x1280, twice the IR size, so later checks can tell the per-camera
        // sizes apart.
        assertEquals(0, device.open(FrameFormat.RES_480X640_IR_16BIT, FrameFormat.RES_960X1280_RGB_JPEG,
                FrameFormat.RES_480X640_DEPTH_16BIT, null));
        return device;
    }

    @Test
    public void sdkSetupLoadsTheLibraryOnceAndReadsTheVersionResource() {
        GarvanoStreamApiSdk.initialize();
        // A second initialize must be harmless; the test fails if it throws.
        GarvanoStreamApiSdk.initialize();
        assertEquals("1.0.0", GarvanoStreamApiSdk.getApiVersion(context));
        assertEquals("1.0.0", GarvanoStreamApiSdk.getVersion(context));
    }

    @Test
    public void deviceIsCreatedWhenBothCamerasAreGrantedAndDestroyedWithItsReceivers() throws Exception {
        IDevice device = created();
        // By the time the device arrives, each camera has been reported attached exactly once.
        assertEquals(2, states.size());
        assertTrue(states.containsAll(List.of("attached IR", "attached RGB")));
        // Destroy must fire onDeviceDestroy and unregister the receivers, so the detach broadcast
        // afterwards adds no event and the count stays at 2.
        Device.Destroy(device);
        assertEquals("destroyed", results.poll(1, TimeUnit.SECONDS));
        // plug re-adds the IR camera only to obtain a platform UsbDevice to carry in the detach
        // intent.
        android.hardware.usb.UsbDevice ir = plug(context, IR_PRODUCT_ID, IR_NAME, true);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, ir, false);
        assertEquals(2, states.size());
    }

    @Test
    public void deniedPermissionFailsTheCreationAndARetryReplacesTheReceivers() throws Exception {
        GarvanoStreamApiSdk.initialize();
        plug(context, IR_PRODUCT_ID, IR_NAME, true);
        // The RGB camera starts without permission, so creation has to wait for its permission
        // broadcast.
        android.hardware.usb.UsbDevice rgb = plug(context, RGB_PRODUCT_ID, RGB_NAME, false);
        Device.Create(context, listener, stateListener);
        // Polls up to 100 times at 50 ms, about five seconds, until both attach events are in,
        // before the denial is sent.
        for (int i = 0; i < 100 && states.size() < 2; i++) Thread.sleep(50);
        // A broadcast with grant false counts as a denial, and creation is reported as failed.
        broadcast(context, ACTION_USB_PERMISSION, rgb, false);
        assertEquals("failed", results.poll(10, TimeUnit.SECONDS));

        // The user allows the camera and the app retries: only the new receivers hear a detach.
        plug(context, RGB_PRODUCT_ID, RGB_NAME, true);
        // The second Create must replace the first call's receivers; if both stayed registered,
        // the detach below would log "detached RGB" twice.
        Device.Create(context, listener, stateListener);
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof IDevice);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, rgb, false);
        assertEquals(1, Collections.frequency(states, "detached RGB"));
    }

    @Test
    public void aGrantForAnotherIrCameraDeniesTheTrackedIrCameraAndNotTheRgb() throws Exception {
        GarvanoStreamApiSdk.initialize();
        plug(context, IR_PRODUCT_ID, IR_NAME, false);
        // A second non-RGB camera with another product ID and path is plugged between the others,
        // and both non-RGB cameras start without permission.
        plug(context, 0x1501, "/dev/bus/usb/001/004", false);
        plug(context, RGB_PRODUCT_ID, RGB_NAME, true);
        Device.Create(context, listener, stateListener);
        // Waits up to five seconds until three cameras are attached and the third has left the
        // ATTACHED state.
        for (int i = 0; i < 100 && (attached.size() < 3 || attached.get(2).getState() == DeviceState.ATTACHED); i++) {
            Thread.sleep(50);
        }
        // The later of the two IR cameras is the tracked one.
        UsbDevice earlier = null, tracked = null, rgb = null;
        // If only one non-RGB camera were attached, tracked would stay null and the getState check
        // below would throw NullPointerException.
        for (UsbDevice device : attached) {
            if (device.getCameraType() == UsbType.RGB) rgb = device;
            else if (earlier == null) earlier = device;
            else tracked = device;
        }
        // Permission is granted in the fake manager before the broadcast, because a grant counts
        // only when UsbManager confirms it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(earlier.getUsbDevice(), true);
        broadcast(context, ACTION_USB_PERMISSION, earlier.getUsbDevice(), true);
        // The grant names the untracked IR camera, so the tracked one is marked DENIED while RGB
        // stays GRANTED, and creation fails.
        assertEquals(DeviceState.DENIED, tracked.getState());
        assertEquals(DeviceState.GRANTED, rgb.getState());
        assertEquals("failed", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void openReportsTheDownloadAndRefusesAllInvalidFormats() throws Exception {
        IDevice device = created();
        // When all three formats are INVALID, open returns -1, the status Utility names "invalid
        // parameter".
        assertEquals(-1, device.open(FrameFormat.INVALID, FrameFormat.INVALID, FrameFormat.INVALID, null));
        List<String> download = new ArrayList<>();
        // With only IR requested, the listener sees prepare, then progress values ending at 100,
        // then success. Only the first entry and the last two are checked, so the number of
        // progress steps can vary.
        assertEquals(0, device.open(FrameFormat.RES_480X640_IR_16BIT, FrameFormat.INVALID, FrameFormat.INVALID,
                new DownLoadListener() {
                    public void onDownloadPrepare() { download.add("prepare"); }
                    public void onDownloadSuccess() { download.add("success"); }
                    public void onDownloaProgress(int progress) { download.add("" + progress); }
                }));
        assertEquals("prepare", download.get(0));
        assertEquals(List.of("100", "success"), download.subList(download.size() - 2, download.size()));
    }

    @Test
    public void controlsKeepTheirValuesOnceOpened() throws Exception {
        IDevice device = created();
        // Before open, every control call returns the same negative status, whose text is "device
        // not opened"; getExposure returns that status in place of a value.
        int status = device.setGain(CameraComponent.IRCAMERA, 8);
        assertTrue(status < 0);
        assertEquals(status, device.getExposure(CameraComponent.RGBCAMERA));
        assertEquals(status, device.selfCalibrationTrigger());
        assertEquals("device not opened", Utility.getErrorInfo(status));

        device.open(FrameFormat.RES_480X640_IR_16BIT, FrameFormat.INVALID, FrameFormat.INVALID, null);
        assertEquals(0, device.setGain(CameraComponent.IRCAMERA, 8));
        // RGB was left INVALID by open, yet its gain can still be set and read back.
        assertEquals(0, device.setGain(CameraComponent.RGBCAMERA, 3));
        assertEquals(0, device.setExposure(CameraComponent.LASER, 1500));
        // Getters return the stored value rather than a status, so 8, 3 and 1500 read back exactly
        // as set.
        assertEquals(8, device.getGain(CameraComponent.IRCAMERA));
        assertEquals(3, device.getGain(CameraComponent.RGBCAMERA));
        assertEquals(1500, device.getExposure(CameraComponent.LASER));
        assertEquals(0, device.selfCalibrationTrigger());
        assertEquals(0, device.setProximitySwitchEnable());
        assertEquals(0, device.setProximitySwitchDisable());
    }

    @Test
    public void identityComesFromTheIrCamera() throws Exception {
        IDevice device = created();
        // The serial joins the IR camera's vendor and product IDs in hex with the numbers from its
        // path: 2BC5 and 1301 give 2BC51301, and /dev/bus/usb/001/002 gives 001002.
        assertEquals("2BC51301-001002", device.getSerialNumber());
        DeviceVersionInfo version = device.getDeviceVersion();
        assertEquals("Aurora 300i", version.getDeviceName());
        // Each firmware string carries that camera's own vendor and product IDs in lower-case hex,
        // while the calibration string carries the serial.
        assertEquals("ir-firmware 2bc5.1301", version.getIrFirmwareVersion());
        assertEquals("rgb-firmware 2bc5.0010", version.getRgbFirmwareVersion());
        assertEquals("calibration 2BC51301-001002", version.getCalibVersion());
        // toString lists name=value fields separated by tabs, and the check depends on the tab
        // after the IR firmware.
        assertTrue(version.toString().contains("IrFirmwareVersion=ir-firmware 2bc5.1301\t"));
    }

    @Test
    public void calibrationFollowsTheOpenedSizes() throws Exception {
        CameraCalibParameters parameters = opened().getCameraParameters();
        Intrinsic ir = parameters.getIrIntri(), rgb = parameters.getRgbIntri();
        // Intrinsic sizes follow the open formats: IR has 480 rows by 640 columns, and RGB has 960
        // by 1280.
        assertEquals(480, ir.getRows());
        assertEquals(640, ir.getCols());
        assertEquals(960, rgb.getRows());
        assertEquals(1280, rgb.getCols());
        // The principal point is half the columns and rows, so 1280 by 960 gives (640, 480). Focal
        // length scales with resolution, making RGB's twice IR's within 0.01.
        assertArrayEquals(new float[] {640, 480}, rgb.getPrincipalPoint(), 0);
        assertEquals(ir.getFocalLength()[0] * 2, rgb.getFocalLength()[0], 0.01);
        // Five zero distortion coefficients and an identity rotation mean no lens distortion and
        // no rotation between the cameras.
        assertArrayEquals(new float[5], ir.getDistortionCoeffs(), 0);
        assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, parameters.getExt().getRotationMatrix(), 0);
        assertEquals(3, parameters.getExt().getTranslationVector().length);
    }

    @Test
    public void streamsGiveFramesOfTheOpenedSizesOnlyWhileStarted() throws Exception {
        IDevice device = opened();
        IStream stream = device.createStream(StreamType.RGBD_IR);
        Frames frames = stream.allocateFrames();
        // Before start, getFrame returns a negative status whose text is "stream not started"; it
        // is kept to compare against the status after stop.
        int status = stream.getFrame(frames, 100);
        assertTrue(status < 0);
        assertEquals("stream not started", Utility.getErrorInfo(status));

        assertEquals(0, stream.start());
        assertEquals(0, stream.getFrame(frames, 100));
        Frame rgb = frames.getFrame(0), depth = frames.getFrame(1), ir = frames.getFrame(2);
        // Sizes follow the open formats: RGB is 1280x960, and depth and IR are each 640x480.
        assertEquals(List.of(1280, 960, 640, 480, 640, 480), List.of(rgb.getWidth(), rgb.getHeight(),
                depth.getWidth(), depth.getHeight(), ir.getWidth(), ir.getHeight()));
        stream.stop();
        // After stop, getFrame fails with the same status it gave before start.
        assertEquals(status, stream.getFrame(frames, 100));
        stream.releaseFrame(frames);
        device.destroyStream(stream);

        // A stream of another type can be created once the first is destroyed; a single-type
        // stream fills one Frame from allocateFrame instead of a Frames set.
        IStream depthStream = device.createStream(StreamType.DEPTH);
        Frame frame = depthStream.allocateFrame();
        depthStream.start();
        assertEquals(0, depthStream.getFrame(frame, 100));
        assertEquals(640, frame.getWidth());
        depthStream.releaseFrame(frame);
    }

    @Test
    public void streamsOfCamerasNotOpenedAreRefused() throws Exception {
        IDevice device = created();
        device.open(FrameFormat.RES_480X640_IR_16BIT, FrameFormat.INVALID, FrameFormat.RES_480X640_DEPTH_16BIT, null);
        // createStream returns null for UNKNOWN and for any type that needs a camera open left
        // INVALID, here RGB and so also RGBD; IR was opened and succeeds.
        assertNull(device.createStream(StreamType.UNKNOWN));
        assertNull(device.createStream(StreamType.RGB));
        assertNull(device.createStream(StreamType.RGBD));
        assertNotNull(device.createStream(StreamType.IR));
    }

    @Test
    public void frameImagesAndDepthMapsShowTheScene() throws Exception {
        IStream stream = opened().createStream(StreamType.RGBD_IR);
        Frames frames = stream.allocateFrames();
        stream.start();
        stream.getFrame(frames, 100);
        // The first frame's disc is centred at a third of the width, halfway down.
        Bitmap rgb = frames.getFrame(0).createBitmap();
        // At a width of 1280, a third is about 426, so (384, 480) lies inside the disc, which is a
        // solid red of D0, 20, 20.
        assertEquals(Color.rgb(0xD0, 0x20, 0x20), rgb.getPixel(384, 480));
        Bitmap ir = frames.getFrame(2).createBitmap();
        // In a 640x480 IR frame, (192, 240) is the disc centre, a third across and halfway down,
        // and it is brighter than (400, 20) near the top.
        assertTrue(Color.red(ir.getPixel(192, 240)) > Color.red(ir.getPixel(400, 20)));

        Frame depth = frames.getFrame(1);
        Bitmap grey = Visualizer.drawDepthMapInGrayscale(depth);
        // The left-edge pixel is black in both mappings, while the disc centre takes an end of
        // each scale: white in grey and pure red in colour.
        assertEquals(Color.BLACK, grey.getPixel(5, 240));
        assertEquals(Color.WHITE, grey.getPixel(192, 240));
        // Grey brightness changes from top to bottom, with (400, 20) darker than (400, 460).
        assertTrue(Color.red(grey.getPixel(400, 20)) < Color.red(grey.getPixel(400, 460)));
        Bitmap colour = Visualizer.drawDepthMapInColor(depth);
        assertEquals(Color.BLACK, colour.getPixel(5, 240));
        assertEquals(Color.RED, colour.getPixel(192, 240));
        assertEquals(255, Color.blue(colour.getPixel(400, 0)));

        // The next fetch overwrites the same Frame, so redrawing it must give different pixels.
        // This shows that frames change from set to set and that Visualizer reads the frame's
        // current data.
        stream.getFrame(frames, 100);
        assertFalse(Arrays.equals(pixels(grey), pixels(Visualizer.drawDepthMapInGrayscale(depth))));
    }

    /**
     * Copies the whole bitmap into one int array with a stride equal to the width, so two bitmaps
     * can be compared with Arrays.equals.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void utilityGivesTheVersionAndTheTextOfEachStatus() {
        GarvanoStreamApiSdk.initialize();
        assertFalse(Utility.getVersion().isEmpty());
        assertEquals("success", Utility.getErrorInfo(0));
        assertEquals("invalid parameter", Utility.getErrorInfo(-1));
        // Any status without its own text, such as -99, maps to "unknown error".
        assertEquals("unknown error", Utility.getErrorInfo(-99));
    }
}
