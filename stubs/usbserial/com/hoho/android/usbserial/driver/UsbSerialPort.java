/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: only the members
 * that UsbSerialSession calls. One serial port of a USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    enum FlowControl { NONE }

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    UsbEndpoint getReadEndpoint();

    UsbEndpoint getWriteEndpoint();

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setFlowControl(FlowControl flowControl) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;
}
