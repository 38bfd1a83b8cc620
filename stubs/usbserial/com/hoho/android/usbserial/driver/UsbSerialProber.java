/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: only the members
 * that UsbSerialSession calls. It knows the one chip the detector's cable carries, the CH340.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final int VENDOR_WCH = 0x1A86;
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for a CH340 (products 0x7523 and 0x5523), null for anything else. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device == null || device.getVendorId() != VENDOR_WCH) return null;
        int product = device.getProductId();
        return product == 0x7523 || product == 0x5523 ? new Ch34xSerialDriver(device) : null;
    }
}
