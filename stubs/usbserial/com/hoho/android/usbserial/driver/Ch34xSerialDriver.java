/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: a CH340 driver
 * with only the members that UsbSerialSession calls. The chip is driven by vendor control
 * transfers: serial init (0xA1), register writes (0x9A) for the baud divisor and the line
 * control, and modem control (0xA4) with DTR and RTS active low.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class Ch34xSerialDriver implements UsbSerialDriver {
    static final int REQUEST_SERIAL_INIT = 0xA1;
    static final int REQUEST_WRITE_REGISTER = 0x9A;
    static final int REQUEST_MODEM_CONTROL = 0xA4;
    static final int BIT_DTR = 0x20;
    static final int BIT_RTS = 0x40;
    private static final long BAUD_BASE = 1532620800L;
    private static final int LCR_ENABLE_RX_TX = 0xC0;
    private static final int TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private final UsbSerialPort port = new Ch34xPort();

    public Ch34xSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private final class Ch34xPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Port already open");
            if (device.getInterfaceCount() == 0) throw new IOException("CH340 has no interface");
            usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim the CH340 interface");
            }
            this.connection = connection;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
                else writeEndpoint = endpoint;
            }
            controlOut(REQUEST_SERIAL_INIT, 0, 0);
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection current = connection;
            connection = null;
            readEndpoint = null;
            writeEndpoint = null;
            if (current != null) current.releaseInterface(usbInterface);
        }

        @Override
        public UsbEndpoint getReadEndpoint() {
            return readEndpoint;
        }

        @Override
        public UsbEndpoint getWriteEndpoint() {
            return writeEndpoint;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // This stub accepts only 1 stop bit and no parity, and throws IllegalArgumentException
            // for anything else. The usb-serial-for-android CH34x driver also sets two stop bits
            // and odd, even, mark or space parity through the line control register.
            if (dataBits < 5 || dataBits > 8 || stopBits != STOPBITS_1 || parity != PARITY_NONE) {
                throw new IllegalArgumentException("Only 5-8 data bits, 1 stop bit, no parity");
            }
            // The chip divides BAUD_BASE by a 16-bit factor and a prescaler of 8^(3 - divisor).
            long factor = BAUD_BASE / baudRate;
            int divisor = 3;
            while (factor > 0xFFF0 && divisor > 0) {
                factor >>= 3;
                divisor--;
            }
            if (factor > 0xFFF0) throw new IOException("Unsupported baud rate " + baudRate);
            factor = 0x10000 - factor;
            controlOut(REQUEST_WRITE_REGISTER, 0x1312, (int) (factor & 0xFF00) | divisor);
            controlOut(REQUEST_WRITE_REGISTER, 0x0F2C, (int) (factor & 0xFF));
            controlOut(REQUEST_WRITE_REGISTER, 0x2518, LCR_ENABLE_RX_TX | (dataBits - 5));
        }

        @Override
        public void setFlowControl(FlowControl flowControl) {
            // NONE is the chip's state after init: nothing to send.
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            writeModemLines();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            writeModemLines();
        }

        private void writeModemLines() throws IOException {
            int bits = (dtr ? BIT_DTR : 0) | (rts ? BIT_RTS : 0);
            controlOut(REQUEST_MODEM_CONTROL, ~bits & 0xFF, 0);
        }

        private void controlOut(int request, int value, int index) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) throw new IOException("Port not open");
            int type = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
            if (current.controlTransfer(type, request, value, index, null, 0, TIMEOUT_MS) < 0) {
                throw new IOException(String.format("CH340 request 0x%02X failed", request));
            }
        }
    }
}
