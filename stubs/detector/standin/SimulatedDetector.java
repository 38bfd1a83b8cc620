/*
 * Stand-in for the drone detector on the CH340 cable, for runs under Robolectric: the detector is
 * a device, so it is not rebuilt, only answered for at the USB level (see
 * DetectorConnectionShadow). It sends the detection lines it is given, keeps the DTR/RTS levels
 * that the CH340's control transfers set (both dropped restarts it), and once "DownLoad.txt" +
 * CRLF has put it in download mode it receives one file over YMODEM for real: C, block 0 with
 * name and size, each block's sequence, complement and CRC-16 checked and answered with ACK or
 * NAK, C for the first data block, ACK for EOT. Each reply follows from the bytes received.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class SimulatedDetector {
    private static final int SOH = 1, STX = 2, EOT = 4, ACK = 6, NAK = 0x15, C = 'C';
    private static final byte[] TRIGGER = "DownLoad.txt\r\n".getBytes(StandardCharsets.US_ASCII);
    // After the trigger the bootloader sends a burst of C, 100 ms apart, then waits for block 0.
    private static final int BURST = 15;

    private enum Mode { LINES, HEADER, FIRST_BLOCK, DATA }

    public final UsbDevice device = ch340();
    private final ArrayDeque<Byte> toHost = new ArrayDeque<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private Mode mode = Mode.LINES;
    private int burstLeft;
    private long nextC;
    private int expected;
    private ByteArrayOutputStream file;
    private boolean detached;
    public volatile boolean dtr;
    public volatile boolean rts;
    public volatile int restarts;
    public volatile String fileName;
    public volatile int fileSize = -1;
    public volatile byte[] received;

    /** Plugs a new detector in: its CH340 appears in UsbManager's device list. */
    public static SimulatedDetector plugIn(Context context, boolean permission) {
        SimulatedDetector detector = new SimulatedDetector();
        DetectorConnectionShadow.detector = detector;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(detector.device, permission);
        return detector;
    }

    private static UsbDevice ch340() {
        UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        serial.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 49);
        configuration.setInterfaces(new Parcelable[]{serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523,
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "wch.cn", "USB Serial", "2.64",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** The detector prints a line to the cable. */
    public synchronized void sendLine(String line) {
        for (byte b : (line + "\r\n").getBytes(StandardCharsets.US_ASCII)) toHost.add(b);
        notifyAll();
    }

    /** The cable is pulled: every transfer fails at once from now on, with -1 as Android gives. */
    public synchronized void detach() {
        detached = true;
    }

    /** A vendor control transfer of the CH340: init, a register write or the modem lines. */
    synchronized int control(int request, int value) {
        if (detached) return -1;
        if (request == 0xA4) {
            boolean wasAsserted = dtr || rts;
            // The chip takes both lines active low.
            dtr = (value & 0x20) == 0;
            rts = (value & 0x40) == 0;
            if (wasAsserted && !dtr && !rts) restart();
            return 0;
        }
        return request == 0xA1 || request == 0x9A ? 0 : -1;
    }

    private void restart() {
        restarts++;
        mode = Mode.LINES;
        pending.reset();
        toHost.clear();
    }

    /** Bytes the host sent on the bulk OUT endpoint. */
    synchronized int receive(byte[] data, int offset, int length) {
        if (detached) return -1;
        pending.write(data, offset, length);
        byte[] input = pending.toByteArray();
        int used = mode == Mode.LINES ? takeText(input) : takeFrames(input);
        pending.reset();
        pending.write(input, used, input.length - used);
        notifyAll();
        return length;
    }

    /** What the detector has sent, on the bulk IN endpoint: -1 when nothing came in time. */
    synchronized int read(byte[] buffer, int offset, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (detached) return -1;
            long now = System.currentTimeMillis();
            askForBlock(now);
            if (!toHost.isEmpty()) {
                int n = 0;
                while (n < length && !toHost.isEmpty()) buffer[offset + n++] = toHost.poll();
                return n;
            }
            if (now >= deadline) return -1;
            try {
                wait(Math.min(deadline - now, 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }

    private void askForBlock(long now) {
        if (now < nextC) return;
        if (mode == Mode.HEADER && burstLeft > 0) {
            burstLeft--;
            reply(C);
            nextC = now + 100;
        } else if (mode == Mode.FIRST_BLOCK) {
            reply(C);
            nextC = now + 1000;
        }
    }

    private void reply(int value) {
        toHost.add((byte) value);
    }

    private int takeText(byte[] input) {
        for (int i = 0; i + TRIGGER.length <= input.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(input, i, i + TRIGGER.length), TRIGGER)) {
                mode = Mode.HEADER;
                burstLeft = BURST;
                nextC = 0;
                return i + TRIGGER.length;
            }
        }
        // Keeps a tail that may be the start of the trigger.
        return Math.max(0, input.length - TRIGGER.length + 1);
    }

    private int takeFrames(byte[] input) {
        int i = 0;
        while (i < input.length) {
            int start = input[i] & 0xFF;
            if (start == EOT && mode == Mode.DATA) {
                received = Arrays.copyOf(file.toByteArray(), fileSize);
                mode = Mode.LINES;
                reply(ACK);
                i++;
                continue;
            }
            if (start != SOH && start != STX) {
                i++;
                continue;
            }
            int size = start == SOH ? 128 : 1024;
            if (input.length - i < size + 5) break;
            takeBlock(input, i, size);
            i += size + 5;
        }
        return i;
    }

    private void takeBlock(byte[] input, int at, int size) {
        int sequence = input[at + 1] & 0xFF;
        byte[] data = Arrays.copyOfRange(input, at + 3, at + 3 + size);
        int crc = ((input[at + 3 + size] & 0xFF) << 8) | (input[at + 4 + size] & 0xFF);
        if ((input[at + 2] & 0xFF) != (sequence ^ 0xFF) || crc != crc16(data)) {
            reply(NAK);
            return;
        }
        if (mode == Mode.HEADER) {
            if (sequence != 0) {
                reply(NAK);
                return;
            }
            int nameEnd = indexOf(data, 0, 0);
            int sizeEnd = indexOf(data, nameEnd + 1, 0);
            fileName = new String(data, 0, nameEnd, StandardCharsets.US_ASCII);
            fileSize = Integer.parseInt(new String(data, nameEnd + 1, sizeEnd - nameEnd - 1, StandardCharsets.US_ASCII).trim());
            file = new ByteArrayOutputStream();
            expected = 1;
            mode = Mode.FIRST_BLOCK;
            nextC = System.currentTimeMillis() + 300;
            reply(ACK);
            return;
        }
        // A block sent again after a lost ACK is acknowledged and not kept twice.
        if (sequence == ((expected - 1) & 0xFF) && mode == Mode.DATA) {
            reply(ACK);
            return;
        }
        if (sequence != expected) {
            reply(NAK);
            return;
        }
        file.write(data, 0, size);
        expected = (expected + 1) & 0xFF;
        mode = Mode.DATA;
        reply(ACK);
    }

    private static int indexOf(byte[] data, int from, int value) {
        for (int i = from; i < data.length; i++) if (data[i] == value) return i;
        return data.length;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
