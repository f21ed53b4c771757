/*
 * Drives GarvanoUsbManager directly with a recording listener, registering its receiver before
 * each test. Each callback appends an event such as "attached IR" in order, and the most recently
 * attached camera is kept so a test can request its permission and read its DeviceState. The tests
 * cover scans through findDevice, attach and detach broadcasts, and permission broadcasts. They
 * show that each known camera is reported once, unknown product IDs are ignored, and a grant
 * counts only when the fake UsbManager also holds the permission.
 */
package com.garvano.api.streamapi.manager;

import static com.garvano.api.streamapi.UsbCameras.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.garvano.api.streamapi.aurora.UsbType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Camera discovery: the manager as Device.Create's assistant joins it, with a listener. */
@RunWith(RobolectricTestRunner.class)
public class GarvanoUsbManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private UsbDevice attached;
    private final GarvanoUsbManager manager = new GarvanoUsbManager(context, new GarvanoUsbManager.DeviceStateListener() {
        public void onDevicePermissionGranted(UsbDevice device) { events.add("granted " + device.getCameraType()); }
        public void onDevicePermissionDenied(UsbDevice device) { events.add("denied " + device.getCameraType()); }
        public void onAttached(UsbDevice device) {
            attached = device;
            events.add("attached " + device.getCameraType());
        }
        public void onDetached(UsbDevice device) { events.add("detached " + device.getCameraType()); }
    });

    @Before
    public void registerReceiver() {
        // Without this registration no broadcast reaches the manager, so the broadcast tests
        // depend on it.
        manager.registerReceiver();
    }

    @Test
    public void scanReportsEachKnownCameraOnceAndIgnoresOthers() {
        plug(context, IR_PRODUCT_ID, IR_NAME, true);
        // This product ID is unknown, so every scan ignores it.
        plug(context, 0x9999, "/dev/bus/usb/001/009", true);
        manager.findDevice();
        // The second scan adds nothing, so a camera already found is not reported again.
        manager.findDevice();
        assertEquals(List.of("attached IR"), events);
        assertEquals("Aurora 300i", UsbType.IR.getDeviceName());
        // A camera from the TOF table is a depth camera too.
        plug(context, 0x2201, "/dev/bus/usb/001/005", true);
        manager.findDevice();
        assertEquals(List.of("attached IR", "attached IR"), events);
        // attached holds the newest camera, and its product ID confirms which one was reported.
        assertEquals(0x2201, attached.getProductId());
    }

    @Test
    public void attachAndDetachBroadcastsAreReported() {
        android.hardware.usb.UsbDevice rgb = plug(context, RGB_PRODUCT_ID, RGB_NAME, true);
        android.hardware.usb.UsbDevice other = plug(context, 0x9999, "/dev/bus/usb/001/009", true);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, rgb, false);
        // The repeated attach and the later scan still give one RGB event, and the unknown camera
        // gives none for either attach or detach.
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, rgb, false);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, other, false);
        manager.findDevice();
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, rgb, false);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, other, false);
        assertEquals(List.of("attached RGB", "detached RGB"), events);
    }

    @Test
    public void permissionIsReportedFromTheBroadcastOnlyWhenUsbManagerConfirmsIt() {
        android.hardware.usb.UsbDevice ir = plug(context, IR_PRODUCT_ID, IR_NAME, false);
        manager.findDevice();
        // Requesting permission moves the camera to ON_REQUESTING.
        manager.requestDevicePermission(attached);
        assertEquals(DeviceState.ON_REQUESTING, attached.getState());
        // A camera whose request is pending is reported again by a scan.
        manager.findDevice();
        assertEquals(List.of("attached IR", "attached IR"), events);

        // Both a denial and a grant broadcast sent while the fake manager lacks permission are
        // reported as denied. Only after addOrUpdateUsbDevice grants it does the same broadcast
        // report granted.
        broadcast(context, ACTION_USB_PERMISSION, ir, false);
        broadcast(context, ACTION_USB_PERMISSION, ir, true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ir, true);
        broadcast(context, ACTION_USB_PERMISSION, ir, true);
        assertEquals(List.of("attached IR", "attached IR", "denied IR", "denied IR", "granted IR"), events);
    }
}
