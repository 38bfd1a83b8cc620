/*
 * Brings MainActivity to the front when a USB device is attached, passing a readable device label
 * built by describe, which UsbPermissionReceiver also uses. Broadcasts with another action or
 * without a device extra are ignored.
 */
package ru.lorneren.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Locale;

/** Запускает UI при подключении USB-устройства. */
public final class UsbAttachReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            return;
        }
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) return;

        Intent activity = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP with
        // CLEAR_TOP reuses an existing MainActivity instead of stacking another copy.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.putExtra("extra_usb_device_name", describe(device));
        context.startActivity(activity);
    }

    /**
     * Formats ids as four-digit uppercase hex, e.g. vendor 4660 and product 22136 give "Adapter
     * (VID 1234, PID 5678)"; a blank or missing product name becomes "USB serial".
     */
    static String describe(UsbDevice device) {
        if (device == null) return "USB";
        String product = device.getProductName();
        if (product == null || product.trim().isEmpty()) {
            product = "USB serial";
        }
        return product
                + " (VID " + String.format(Locale.ROOT, "%04X", device.getVendorId())
                + ", PID " + String.format(Locale.ROOT, "%04X", device.getProductId())
                + ")";
    }
}
