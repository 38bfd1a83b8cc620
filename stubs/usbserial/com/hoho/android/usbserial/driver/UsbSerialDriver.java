/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: only the members
 * that UsbSerialSession calls. A driver owns the ports of one USB device.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
