/*
 * Fakes USB hardware for tests. plug builds a platform UsbDevice with a fixed vendor ID plus the
 * given product ID and path, then adds it to Robolectric's shadow UsbManager together with its
 * permission flag. broadcast sends a USB intent of the kind the system sends and flushes the main
 * looper, so receivers have run by the time it returns. Calling plug again for the same device
 * updates its permission, which tests use to grant a camera after a denial.
 */
package com.garvano.api.streamapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

/**
 * Plugs cameras into Robolectric's UsbManager, which stands in for the host's USB bus, and sends
 * the broadcasts that the system would send for them.
 */
public final class UsbCameras {
    public static final int VENDOR_ID = 0x2BC5;
    public static final int IR_PRODUCT_ID = 0x1301;
    public static final int RGB_PRODUCT_ID = 0x0010;
    public static final String IR_NAME = "/dev/bus/usb/001/002";
    public static final String RGB_NAME = "/dev/bus/usb/001/003";
    /** The manager's private permission action, which the permission's PendingIntent carries. */
    public static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";

    private UsbCameras() {}

    public static UsbDevice plug(Context context, int productId, String name, boolean granted) {
        // Only the path, vendor ID, product ID and version are filled in, and the empty
        // configuration array leaves the device with no configurations.
        UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides what UsbManager reports for this device, which is what the
        // SDK checks before treating a grant as real.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** Sends a broadcast about the device and delivers it on the main looper. */
    public static void broadcast(Context context, String action, UsbDevice device, boolean granted) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Broadcasts are queued on the main looper, so without idle the receivers would not yet
        // have run when the caller checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
