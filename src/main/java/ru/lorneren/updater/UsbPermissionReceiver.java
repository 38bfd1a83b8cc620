/*
 * Forwards the result of a USB permission request to MainActivity as extras: the granted flag,
 * which is false when the broadcast lacks it, and the device label from
 * UsbAttachReceiver.describe.
 */
package ru.lorneren.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Принимает broadcast с результатом запроса USB-разрешения и передаёт
 * результат в MainActivity.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !"android.hardware.usb.action.USB_PERMISSION".equals(intent.getAction())) {
            return;
        }
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

        // Same flags as the attach receiver, so an existing MainActivity gets this intent instead
        // of a new instance being started.
        Intent activity = new Intent(context, MainActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.putExtra("extra_usb_permission_granted", granted);
        // Without a device in the broadcast, only the granted flag is sent and no device name
        // extra is set.
        if (device != null) {
            activity.putExtra("extra_usb_device_name",
                    UsbAttachReceiver.describe(device));
        }
        context.startActivity(activity);
    }
}
