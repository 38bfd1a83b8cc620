/*
 * Opens the first serial port of a USB device at 115200 baud 8N1 without flow control and starts a
 * reader thread that copies incoming bytes into a bounded queue and a LineAssembler. Sessions are
 * created only through open(); read() then drains the queue with a deadline while write() issues
 * bulk transfers directly. usbLock keeps reader and writer transfers from overlapping, and
 * writeInProgress makes the reader step aside while a write is pending. A reader failure is stored
 * and reported by read() once queued bytes run out; close() stops the thread and releases port and
 * connection.
 */
package ru.lorneren.updater;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Одна открытая USB-serial сессия. */
final class UsbSerialSession implements FirmwareSession {
    /**
     * Number of fast failed reads in a row after which the reader thread stops and records an
     * error.
     */
    private static final int MAX_READ_ERRORS = 20;
    private final UsbDevice device;
    private final UsbManager usbManager;
    private final Object writeLock = new Object();
    /**
     * Serializes bulkTransfer calls between the reader thread and write(); writeLock instead
     * serializes write() against the nulling of port and connection in closeResources().
     */
    private final Object usbLock = new Object();
    /**
     * Holds at most 8192 received bytes; when full, enqueue drops the oldest byte, so a slow
     * consumer loses the start of the data rather than the end.
     */
    private final ArrayBlockingQueue<Byte> incoming = new ArrayBlockingQueue<>(8192);
    private final LineAssembler lines = new LineAssembler();

    private UsbDeviceConnection connection;
    private UsbSerialPort port;
    /**
     * Set true only after the port is configured and cleared first in closeResources; the reader
     * loop and ensureOpen both check it.
     */
    private volatile boolean opened;

    private UsbEndpoint outEndpoint;
    private UsbEndpoint readEndpoint;
    private volatile boolean pumpRunning;
    private Thread pumpThread;
    /**
     * First failure of the reader thread; stays null when the thread ends because of close().
     */
    private volatile IOException pumpError;
    private volatile int consecutiveErrors;
    private volatile long rxCount;
    private volatile boolean writeInProgress;
    private volatile long txCount;

    /**
     * Static, so levels armed before open() apply to whichever session opens next; null means no
     * preference and the line is driven high.
     */
    private static volatile Boolean armedDtr;
    private static volatile Boolean armedRts;

    private UsbSerialSession(UsbDevice device, UsbManager usbManager) {
        this.device = device;
        this.usbManager = usbManager;
    }

    static UsbSerialSession open(UsbDevice device, UsbManager usbManager) throws IOException {
        UsbSerialSession session = new UsbSerialSession(device, usbManager);
        session.openPort();
        return session;
    }

    UsbDevice getDevice() {
        return device;
    }

    static void armModemLines(boolean dtr, boolean rts) {
        armedDtr = dtr;
        armedRts = rts;
    }

    static void disarmModemLines() {
        armedDtr = null;
        armedRts = null;
    }

    /**
     * Sets the given levels, flips both lines to the opposite for 40 ms, then restores them; e.g.
     * dtr=false, rts=true ends with DTR low and RTS high after a brief DTR-high, RTS-low pulse.
     * Driver runtime errors become IOException and an interrupt keeps the thread's flag.
     */
    void holdModemLines(boolean dtr, boolean rts) throws IOException {
        UsbSerialPort current = port;
        if (current == null) {
            throw new IOException("USB не открыт");
        }
        try {
            // Короткий импульс противоположного уровня, затем возврат
            // к заданному состоянию линий.
            current.setDTR(dtr);
            current.setRTS(rts);
            current.setDTR(!dtr);
            current.setRTS(!rts);
            Thread.sleep(40);
            current.setDTR(dtr);
            current.setRTS(rts);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Прервано");
        } catch (RuntimeException e) {
            throw new IOException("Модемные линии недоступны: " + e.getMessage());
        }
    }

    /**
     * Variant without the pulse that does nothing when no port is open and swallows driver errors.
     */
    void setModemLinesQuietly(boolean dtr, boolean rts) {
        UsbSerialPort current = port;
        if (current == null) return;
        try {
            current.setDTR(dtr);
            current.setRTS(rts);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    boolean hasReaderError() { return pumpError != null; }

    /**
     * Returns the reader failure message, the exception's simple class name when it has no
     * message, or an empty string when the reader has not failed.
     */
    String getReaderError() {
        IOException e = pumpError;
        if (e == null) return "";
        String msg = e.getMessage();
        return msg == null ? e.getClass().getSimpleName() : msg;
    }

    long getConsecutiveReadErrors() { return consecutiveErrors; }

    @Override
    public void clearInput() {
        // Drops queued bytes only; a partial line held by the LineAssembler is kept.
        incoming.clear();
    }

    private void openPort() throws IOException {
        // A null driver means no known serial driver matches this device.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            throw new IOException("Устройство не поддерживается как USB serial");
        }
        List<UsbSerialPort> ports = driver.getPorts();
        if (ports == null || ports.isEmpty()) {
            throw new IOException("У USB-устройства нет serial-порта");
        }

        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("Не удалось открыть USB-устройство");
        }

        try {
            // Only the first port is used even when the driver reports several.
            port = ports.get(0);
            port.open(connection);

            readEndpoint = port.getReadEndpoint();
            outEndpoint = port.getWriteEndpoint();
            if (readEndpoint == null || outEndpoint == null) {
                throw new IOException("У CH340 нет bulk read/write endpoints");
            }

            port.setParameters(115200, 8,
                    UsbSerialPort.STOPBITS_1,
                    UsbSerialPort.PARITY_NONE);
            port.setFlowControl(UsbSerialPort.FlowControl.NONE);
            // Без заранее заданных значений обе линии выставляются в true.
            try {
                port.setDTR(armedDtr == null || armedDtr);
                port.setRTS(armedRts == null || armedRts);
            } catch (IOException ignore) {
                // ошибка установки линий не прерывает открытие
            }

            // Both flags must be true before the thread starts, or its loop exits at once.
            opened = true;
            pumpRunning = true;
            pumpThread = new Thread(this::readPump, "ch340-reader");
            pumpThread.start();
        } catch (IOException | RuntimeException e) {
            closeResources();
            throw e;
        }
    }

    private void readPump() {
        try {
            // Runs until close() clears either flag or an error is thrown; a null connection or
            // endpoint means closeResources already ran, so the thread exits without recording an
            // error.
            while (pumpRunning && opened) {
                UsbDeviceConnection conn = connection;
                UsbEndpoint ep = readEndpoint;
                if (conn == null || ep == null) return;

                // Пока идёт запись, чтение не занимает USB.
                if (writeInProgress) {
                    sleepQuietly(2);
                    continue;
                }

                // A new buffer per transfer, so bytes handed to the line assembler are not
                // overwritten by the next read.
                byte[] buf = new byte[512];
                int n;
                long started;
                synchronized (usbLock) {
                    // The 60 ms timeout bounds how long the reader holds usbLock.
                    started = System.currentTimeMillis();
                    n = conn.bulkTransfer(ep, buf, 0, buf.length, 60);
                }
                // Data resets the error streak, adds to the received count and goes to the line
                // assembler and, byte by byte, to the queue.
                if (n > 0) {
                    consecutiveErrors = 0;
                    rxCount += n;
                    lines.feed(buf, n);
                    for (int i = 0; i < n; i++) {
                        enqueue(buf[i]);
                    }
                    continue;
                }
                // A negative result well before the timeout is a failed transfer, e.g. a detached
                // device; a timeout is not an error and the loop simply polls again.
                if (n < 0 && System.currentTimeMillis() - started < 30) {
                    // Twenty fast failures, each followed by a 10 ms pause, end the loop; timeouts
                    // between them do not reset the count, only received data does.
                    if (++consecutiveErrors >= MAX_READ_ERRORS) {
                        throw new IOException(MAX_READ_ERRORS + " ошибок чтения USB подряд");
                    }
                    sleepQuietly(10);
                }
            }
        } catch (Throwable t) {
            // Ошибка сохраняется, чтобы read() сообщил о ней вызывающему.
            if (pumpRunning) {
                // close() clears pumpRunning first, so a failure caused by shutdown is not
                // recorded; the message lists up to four links of the cause chain.
                pumpError = new IOException("USB reader failed: " + describe(t), t);
            }
        } finally {
            pumpRunning = false;
        }
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Joins class names and messages of at most four links of the cause chain with " <- ", e.g.
     * "IOException: a <- IllegalStateException: b".
     */
    private static String describe(Throwable t) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        Throwable cur = t;
        while (cur != null && depth < 4) {
            if (depth > 0) sb.append(" <- ");
            sb.append(cur.getClass().getSimpleName());
            if (cur.getMessage() != null) sb.append(": ").append(cur.getMessage());
            cur = cur.getCause();
            depth++;
        }
        return sb.toString();
    }

    long getRxCount() { return rxCount; }

    long getTxCount() { return txCount; }

    /**
     * Diagnostic text with the interface count and the port's read and write endpoints, or only
     * the count once the port is closed.
     */
    String describeUsb() {
        StringBuilder sb = new StringBuilder();
        sb.append("интерфейсов=").append(device.getInterfaceCount());
        UsbSerialPort p = port;
        if (p == null) { sb.append(" порт=null"); return sb.toString(); }
        UsbEndpoint in = p.getReadEndpoint();
        UsbEndpoint out = p.getWriteEndpoint();
        sb.append(" IN=").append(describe(in)).append(" OUT=").append(describe(out));
        return sb.toString();
    }

    private static String describe(UsbEndpoint ep) {
        if (ep == null) return "null";
        return "addr=" + ep.getAddress()
                + " dir=" + ep.getDirection()
                + " type=" + ep.getType()
                + " maxpkt=" + ep.getMaxPacketSize();
    }

    private void enqueue(byte value) {
        // offer fails only when all 8192 slots are full; only the reader thread adds, so after the
        // poll the second offer has room.
        if (!incoming.offer(value)) {
            // Очередь полна: вытесняем самый старый байт.
            incoming.poll();
            incoming.offer(value);
        }
    }

    @Override
    public void setLineListener(LineAssembler.Listener listener) {
        lines.setListener(listener);
        // Clearing the listener also resets the assembler, discarding any partly collected line.
        if (listener == null) lines.reset();
    }

    @Override
    public int write(byte[] buf, int off, int len) throws IOException {
        // One write at a time, and closeResources cannot null the connection while a write is
        // running.
        synchronized (writeLock) {
            ensureOpen();
            if (len <= 0) {
                throw new IOException("Нет данных для отправки");
            }
            UsbDeviceConnection conn = connection;
            UsbEndpoint ep = outEndpoint;
            if (conn == null || ep == null) {
                throw new IOException("Нет write endpoint");
            }

            // Raised before the 3 ms pause so the reader, which checks it every 2 ms, starts no
            // new transfer; a reader transfer already running still holds usbLock for up to its 60
            // ms timeout.
            writeInProgress = true;
            int sent = 0;
            try {
                // Короткая пауза перед отправкой.
                sleepQuietly(3);
                synchronized (usbLock) {
                    while (sent < len) {
                        // A transfer may send only part of the data and waits up to 1 s; a zero or
                        // negative result ends the loop, so fewer than len bytes can be returned,
                        // e.g. 100 of 256.
                        int n = conn.bulkTransfer(ep, buf, off + sent, len - sent, 1000);
                        if (n > 0) {
                            sent += n;
                            continue;
                        }
                        break;
                    }
                }
                // Counts bytes actually sent; the finally lowers the flag even when a transfer
                // throws.
                txCount += sent;
                return sent;
            } finally {
                writeInProgress = false;
            }
        }
    }

    @Override
    public int read(byte[] buf, int off, int len, int timeoutMs) throws IOException {
        // A timeoutMs of zero or less still waits 1 ms; the result is the number of bytes copied,
        // or -1 when none arrived before the deadline.
        if (len <= 0) return 0;
        long deadline = System.currentTimeMillis() + Math.max(1, timeoutMs);
        int read = 0;
        while (read < len) {
            // Reader остановлен с ошибкой и непрочитанных данных не осталось.
            if (pumpError != null && incoming.isEmpty()) {
                throw new IOException("USB reader stopped: " + getReaderError());
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) break;
            try {
                Byte value = incoming.poll(remaining, TimeUnit.MILLISECONDS);
                // A poll timeout ends the read early with what was collected, e.g. 3 of 10
                // requested bytes.
                if (value == null) break;
                buf[off + read] = value;
                read++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Чтение USB прервано", e);
            }
        }
        return read == 0 ? -1 : read;
    }

    @Override
    public void close() {
        closeResources();
    }

    private void ensureOpen() throws IOException {
        if (!opened || port == null) {
            throw new IOException("USB-порт закрыт");
        }
    }

    /**
     * Runs both from close() and from openPort's failure path; the fields are nulled under
     * writeLock, so it waits for a running write() to finish.
     */
    private void closeResources() {
        // Both flags go false before anything else so the reader loop stops and an error it hits
        // during shutdown is not recorded.
        opened = false;
        pumpRunning = false;

        UsbSerialPort localPort;
        UsbDeviceConnection localConnection;
        synchronized (writeLock) {
            localPort = port;
            localConnection = connection;
            port = null;
            connection = null;
            readEndpoint = null;
            outEndpoint = null;
        }

        Thread localThread = pumpThread;
        pumpThread = null;
        // The reader is interrupted and awaited for up to 1 s; the thread check avoids joining
        // itself.
        if (localThread != null && localThread != Thread.currentThread()) {
            localThread.interrupt();
            try {
                localThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The port is closed before the connection it was opened on.
        if (localPort != null) {
            try {
                localPort.close();
            } catch (IOException ignore) {
            }
        }
        if (localConnection != null) {
            localConnection.close();
        }
        // Bytes still queued are discarded, so read() after close returns -1 or the stored reader
        // error.
        incoming.clear();
    }
}
