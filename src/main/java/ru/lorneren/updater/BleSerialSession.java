/*
 * Turns a Bluetooth LE GATT characteristic into a byte-stream FirmwareSession, with link setup,
 * retries and outgoing packet pacing all run as posted steps on the main-thread handler. A connect
 * attempt goes from start or reopen through connectGatt, onConnectionStateChange,
 * postDiscoverServices, onServicesDiscovered, findCharacteristic and enableNotifications, which
 * marks the session ready. The subscription confirmation then requests a larger MTU, and
 * onMtuChanged starts sending. write splits data into packets queued under lock, and pump sends
 * them one at a time, each guarded by writeWatchdog. Notifications feed both the LineAssembler and
 * a bounded byte queue drained by read. Each callback and watchdog first checks that its
 * BluetoothGatt is still the current gatt, so an abandoned connection cannot disturb its
 * replacement.
 */
package ru.lorneren.updater;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class BleSerialSession implements FirmwareSession {
    /**
     * Event sink for session progress. onReady comes from enableNotifications before the
     * subscription is confirmed, onFailed comes from fail or from hitting the reconnect limit, and
     * onDisconnected comes on each link loss that close did not cause.
     */
    interface StateCallback {
        void onReady(String deviceName);

        void onFailed(String reason);

        void onDisconnected(String reason);

        void onLog(String line);
    }

    /**
     * Both UUIDs are compared case-insensitively against the string form of the discovered UUIDs
     * in findCharacteristic.
     */
    static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * turns on notifications from the peripheral.
     */
    private static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Each connect attempt gets this long to reach ready before the ready watchdog drops the link
     * and schedules a reconnect.
     */
    private static final long READY_TIMEOUT_MS = 25000L;
    private static final long WRITE_TIMEOUT_MS = 4000L;
    /**
     * DISCOVERY_TIMEOUT_MS is how long discovery may stay silent before it is retried;
     * DISCOVERY_DELAY_MS is the wait before each discoverServices call.
     */
    private static final long DISCOVERY_TIMEOUT_MS = 5000L;
    private static final long DISCOVERY_DELAY_MS = 600L;
    private static final long RECONNECT_DELAY_MS = 1500L;
    private static final int MAX_DISCOVERY_RETRIES = 3;
    private static final int MAX_RECONNECTS = 8;
    /**
     * Capacity in bytes of incoming; once it is full, enqueue drops the oldest byte for each new
     * one.
     */
    private static final int QUEUE_LIMIT = 65536;

    private final Context context;
    private final BluetoothDevice device;
    private final String deviceName;
    private final StateCallback callback;
    /**
     * Guards pendingWrites and writing, and is held while close clears characteristic.
     */
    private final Object lock = new Object();
    private final Queue<byte[]> pendingWrites = new ArrayDeque<byte[]>();
    private final ArrayBlockingQueue<Byte> incoming = new ArrayBlockingQueue<Byte>(QUEUE_LIMIT);
    private final LineAssembler lines = new LineAssembler();

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic characteristic;
    private volatile boolean opened;
    private volatile boolean ready;
    private volatile boolean closing;
    /**
     * Default ATT MTU until onMtuChanged reports another value; write subtracts the 3-byte ATT
     * header to size its packets.
     */
    private volatile int mtu = 23;
    private volatile int reconnectAttempts;
    private volatile int writeTimeouts;
    /**
     * Set by writeWatchdog after two unconfirmed writes in a row; nothing in this class clears it
     * again.
     */
    private volatile boolean useNoResponseWrite;
    /**
     * Counts discoverServices calls on the current connection; reopen, enableNotifications and
     * onServiceChanged reset it to zero.
     */
    private int discoveryRetries;
    private volatile String error = "";
    /**
     * True while one packet is handed to the stack and not yet confirmed or timed out; pump sends
     * nothing while it is set.
     */
    private boolean writing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks cancels whichever timeout is pending; firing
     * re-enters postDiscoverServices and so uses up the same retry budget.
     */
    private final Runnable discoveryTimeout = new Runnable() {
        @Override
        public void run() {
            if (ready || closing || gatt == null) return;
            log("ответ на discoverServices() не пришёл");
            postDiscoverServices(gatt);
        }
    };

    private BleSerialSession(Context context, BluetoothDevice device, String deviceName, StateCallback callback) {
        this.context = context;
        this.device = device;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    /**
     * From API 31 both runtime BLE permissions must be granted; below that the method reports true
     * without checking.
     */
    static boolean hasPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    static BleSerialSession create(Context context, BluetoothDevice device, String deviceName, StateCallback callback) {
        // The session keeps the application context, not the caller's context.
        return new BleSerialSession(context.getApplicationContext(), device, deviceName, callback);
    }

    String getDeviceName() {
        return deviceName;
    }

    /**
     * Reports through fail and stops when there is no adapter or it is off. The ready watchdog is
     * armed only once connectGatt has produced a gatt.
     */
    void start() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                fail("Bluetooth выключен");
                return;
            }
            log("подключаюсь к " + device.getAddress());
            if (!connectGatt()) return;
            armReadyWatchdog();
        } catch (SecurityException error) {
            fail("Нет доступа к BLE: " + error.getMessage());
        }
    }

    private boolean connectGatt() {
        try {
            // autoConnect is false, and TRANSPORT_LE forces an LE link on dual-mode devices. Each
            // call gets a fresh callback object, and stale objects are filtered by comparing
            // against the gatt field.
            gatt = device.connectGatt(context, false, callbacks(), BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                fail("Не удалось открыть GATT");
                return false;
            }
            return true;
        } catch (SecurityException error) {
            fail("Нет доступа к BLE: " + error.getMessage());
            return false;
        } catch (RuntimeException error) {
            fail("Не удалось открыть GATT: " + error.getMessage());
            return false;
        }
    }

    /**
     * Each call posts its own check, which acts only while the connection it was armed for is
     * still the current one.
     */
    private void armReadyWatchdog() {
        final BluetoothGatt armed = gatt;
        handler.postDelayed(() -> {
            // After a reconnect the field holds a new object, and after closeGatt it holds null,
            // so either case leaves this check idle. The reconnect it triggers counts toward
            // MAX_RECONNECTS.
            if (!ready && !closing && gatt == armed) {
                log("таймаут: дескрипторы не получены, переподключаюсь");
                opened = false;
                ready = false;
                closeGatt();
                scheduleReconnect();
            }
        }, READY_TIMEOUT_MS);
    }

    /**
     * Setting gatt to null is what lets reopen open a new link and makes every identity check
     * reject callbacks from the released object.
     */
    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException ignored) {
            }
            gatt = null;
        }
    }

    /**
     * The parameter shadows the field, and the this.gatt comparison drops runs meant for a
     * replaced connection. With the counter starting at 0, runs 1 to 3 call discoverServices and a
     * fourth run calls fail, so each connection gets three discovery calls.
     */
    private void postDiscoverServices(final BluetoothGatt gatt) {
        handler.removeCallbacks(discoveryTimeout);
        handler.postDelayed(() -> {
            if (closing || ready || gatt == null || this.gatt != gatt) return;
            if (discoveryRetries >= MAX_DISCOVERY_RETRIES) {
                fail("Сервисы не найдены после " + MAX_DISCOVERY_RETRIES + " попыток");
                return;
            }
            discoveryRetries++;
            log("ищу сервисы, попытка " + discoveryRetries);
            try {
                boolean started = gatt.discoverServices();
                // A rejected request still arms the timeout below, so it is retried like a silent
                // one.
                if (!started) log("discoverServices() отклонён");
            } catch (SecurityException error) {
                fail("Нет доступа к BLE");
                return;
            }
            handler.postDelayed(discoveryTimeout, DISCOVERY_TIMEOUT_MS);
        }, DISCOVERY_DELAY_MS);
    }

    // Prefers FFE1 inside the FFE0 service; otherwise takes the first FFE1 found anywhere.
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null) return null;
        BluetoothGattCharacteristic fallback = null;
        for (BluetoothGattService service : services) {
            boolean serviceMatch = SERVICE_UUID.equalsIgnoreCase(service.getUuid().toString());
            for (BluetoothGattCharacteristic item : service.getCharacteristics()) {
                String uuid = item.getUuid().toString();
                if (serviceMatch && CHARACTERISTIC_UUID.equalsIgnoreCase(uuid)) return item;
                if (CHARACTERISTIC_UUID.equalsIgnoreCase(uuid) && fallback == null) fallback = item;
            }
        }
        return fallback;
    }

    /**
     * Keeps the first 18 characters for log lines, e.g. "0000ffe1-0000-1000" from
     * CHARACTERISTIC_UUID.
     */
    private static String shortUuid(String uuid) {
        return uuid.length() > 18 ? uuid.substring(0, 18) : uuid;
    }

    private void log(String line) {
        if (callback != null) callback.onLog(line);
    }

    /**
     * Marks the session opened and ready and resets every retry counter before subscribing. This
     * means write is accepted and onReady fires even when the descriptor is missing or the
     * subscription call throws. Confirmation arrives in onDescriptorWrite.
     */
    private void enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (closing) return;
        this.opened = true;
        this.ready = true;
        this.reconnectAttempts = 0;
        this.discoveryRetries = 0;
        this.writeTimeouts = 0;
        if (callback != null) callback.onReady(deviceName);
        try {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
            if (descriptor == null) {
                log("нет дескриптора 2902: уведомления не включены, приём данных не работает");
                return;
            }
            // API 33 added the overload that takes the value; older levels set the value on the
            // descriptor object and then write it.
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            log("запрос подписки отправлен");
        } catch (SecurityException error) {
            log("нет доступа к BLE: " + error.getMessage());
        } catch (RuntimeException error) {
            log("не удалось включить уведомления: " + error.getMessage());
        }
    }

    /**
     * Only enableNotifications resets the counter, so the limit counts attempts since the session
     * was last ready. At the limit only the callback is told; error keeps its previous value.
     */
    private void scheduleReconnect() {
        if (reconnectAttempts >= MAX_RECONNECTS) {
            log("превышен лимит переподключений");
            if (callback != null) callback.onFailed("Связь не устанавливается после " + MAX_RECONNECTS + " попыток");
            return;
        }
        reconnectAttempts++;
        try {
            handler.postDelayed(this::reopen, RECONNECT_DELAY_MS);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns early when ready, closing or a gatt already exists, so a second posted reopen does
     * nothing once the first has opened a connection.
     */
    private synchronized void reopen() {
        if (ready || closing || gatt != null) return;
        discoveryRetries = 0;
        if (connectGatt()) armReadyWatchdog();
    }

    private BluetoothGattCallback callbacks() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Events for an object that is no longer current are answered by closing that
                // object, so an abandoned connection does not stay allocated.
                if (gatt != BleSerialSession.this.gatt) {
                    try {
                        gatt.close();
                    } catch (SecurityException ignored) {
                    }
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A non-success status is only logged; discovery proceeds anyway.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        log("соединение установлено, статус " + status);
                    } else {
                        log("соединение установлено");
                    }
                    postDiscoverServices(gatt);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A lost link discards queued packets, unread bytes and any partial line.
                    // closeGatt then sets gatt to null, which reopen requires before connecting
                    // again.
                    opened = false;
                    ready = false;
                    synchronized (lock) {
                        pendingWrites.clear();
                        writing = false;
                    }
                    incoming.clear();
                    lines.reset();
                    handler.removeCallbacks(discoveryTimeout);
                    closeGatt();
                    if (!closing) {
                        if (callback != null) callback.onDisconnected("Связь потеряна");
                        // The number shown is the attempt about to be scheduled, e.g. 1 after the
                        // first drop since ready.
                        log("снова отвалилось, переподключаюсь #" + (reconnectAttempts + 1));
                        scheduleReconnect();
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // A callback with mtu 0 or below is ignored, so write never sizes packets from it.
                if (gatt == BleSerialSession.this.gatt && mtu > 0) {
                    BleSerialSession.this.mtu = mtu;
                    // The MTU request ends each setup, so packets queued meanwhile, e.g. during a
                    // rediscovery, go out now.
                    pump();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // The timeout is cancelled first because a result arrived, even if it is then
                // rejected as stale.
                handler.removeCallbacks(discoveryTimeout);
                if (closing || BleSerialSession.this.gatt != gatt) {
                    try {
                        gatt.close();
                    } catch (SecurityException ignored) {
                    }
                    return;
                }
                List<BluetoothGattService> services = gatt.getServices();
                log("сервисы получены, статус " + status + ", всего " + (services == null ? 0 : services.size()));
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failure status is retried only when there has been no reconnect since the
                    // last ready state; after a reconnect it fails at once.
                    if (reconnectAttempts == 0 && discoveryRetries < MAX_DISCOVERY_RETRIES) {
                        log("поиск сервисов не удался, повторяю");
                        postDiscoverServices(gatt);
                    } else {
                        fail("Сервисы не найдены (статус " + status + ")");
                    }
                    return;
                }
                if (services != null) {
                    for (BluetoothGattService service : services) {
                        // Logs each characteristic as its short UUID plus its property bit mask in
                        // brackets.
                        StringBuilder chars = new StringBuilder();
                        for (BluetoothGattCharacteristic item : service.getCharacteristics()) {
                            chars.append(' ').append(shortUuid(item.getUuid().toString()));
                            chars.append("[p").append(item.getProperties()).append(']');
                        }
                        log("  сервис " + shortUuid(service.getUuid().toString()) + ":" + chars);
                    }
                }
                BluetoothGattCharacteristic found = findCharacteristic(gatt);
                if (found == null) {
                    // Discovery can succeed without listing the service yet, so a miss is retried
                    // within the same three-call budget before failing.
                    if (discoveryRetries < MAX_DISCOVERY_RETRIES) {
                        log("FFE0/FFE1 не найдены, повторяю поиск");
                        postDiscoverServices(gatt);
                    } else {
                        fail("Не найден FFE0/FFE1 (см. список сервисов выше)");
                    }
                    return;
                }
                characteristic = found;
                log("рабочая характеристика " + characteristic.getUuid().toString());
                enableNotifications(gatt, found);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (gatt == BleSerialSession.this.gatt) {
                    log("подписка подтверждена, статус " + status);
                    if (BleSerialSession.this.gatt == gatt) {
                        try {
                            // Asking for 247 allows 244-byte payloads, which matches the upper
                            // clamp in write; onMtuChanged then starts pump.
                            gatt.requestMtu(247);
                        } catch (SecurityException ignored) {
                        }
                    }
                }
            }

            @Override
            public void onServiceChanged(BluetoothGatt gatt) {
                log("список сервисов изменился, обновляю");
                if (closing || BleSerialSession.this.gatt != gatt) return;
                ready = false;
                discoveryRetries = 0;
                postDiscoverServices(gatt);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                if (!closing && gatt == BleSerialSession.this.gatt) enqueue(value);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (!closing && gatt == BleSerialSession.this.gatt) enqueue(characteristic.getValue());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (gatt != BleSerialSession.this.gatt) return;
                writeTimeouts = 0;
                synchronized (lock) {
                    writing = false;
                }
                handler.removeCallbacks(writeWatchdog);
                pump();
            }
        };
    }

    /**
     * Records the reason for getError and write's exception and clears the flags, but leaves the
     * gatt open and closing unset.
     */
    private void fail(String reason) {
        error = reason;
        opened = false;
        ready = false;
        log("ошибка: " + reason);
        if (callback != null) callback.onFailed(reason);
    }

    String getError() {
        return error;
    }

    /**
     * The whole packet goes to the line assembler first, then byte by byte into incoming. For
     * example, with 65536 bytes already queued, a 3-byte notification evicts the 3 oldest bytes.
     */
    private void enqueue(byte[] value) {
        if (value == null) return;
        lines.feed(value, value.length);
        for (byte item : value) {
            if (!incoming.offer(item)) {
                incoming.poll();
                incoming.offer(item);
            }
        }
    }

    @Override
    public void setLineListener(LineAssembler.Listener listener) {
        lines.setListener(listener);
        // Detaching the listener also drops any partial line collected so far.
        if (listener == null) lines.reset();
    }

    /**
     * Takes one packet and sets writing under lock, then makes the GATT calls outside it. Sending
     * waits while not ready or before a characteristic exists.
     */
    private void pump() {
        byte[] value;
        BluetoothGattCharacteristic out;
        BluetoothGatt gatt;
        synchronized (lock) {
            if (writing || this.characteristic == null || this.gatt == null || !ready) return;
            value = pendingWrites.poll();
            if (value == null) return;
            out = this.characteristic;
            gatt = this.gatt;
            writing = true;
        }
        // The watchdog is re-armed for each packet, so its timeout runs from that packet's send.
        handler.removeCallbacks(writeWatchdog);
        handler.postDelayed(writeWatchdog, WRITE_TIMEOUT_MS);
        try {
            out.setValue(value);
            out.setWriteType(useNoResponseWrite
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(out);
        } catch (SecurityException error) {
            synchronized (lock) {
                writing = false;
            }
            handler.removeCallbacks(writeWatchdog);
            fail("Нет доступа к BLE: " + error.getMessage());
        } catch (RuntimeException error) {
            // Any other runtime failure only logs. writing is cleared, but the next packet waits
            // for a later pump call.
            synchronized (lock) {
                writing = false;
            }
            handler.removeCallbacks(writeWatchdog);
            log("запись не удалась: " + error.getMessage());
        }
    }

    /**
     * If a packet is still unconfirmed after WRITE_TIMEOUT_MS, the session stops waiting and moves
     * on; that packet is not re-queued. Two timeouts with no completion between them switch the
     * rest of the session to no-response writes.
     */
    private final Runnable writeWatchdog = new Runnable() {
        @Override
        public void run() {
            boolean wasWriting;
            synchronized (lock) {
                wasWriting = writing;
                writing = false;
            }
            if (wasWriting && !closing && ready) {
                writeTimeouts++;
                if (writeTimeouts >= 2 && !useNoResponseWrite) {
                    useNoResponseWrite = true;
                    log("запись без ответа поддерживается, переключаюсь");
                }
                log("нет подтверждения записи, продолжаю");
                pump();
            }
        }
    };


    @Override
    public int write(byte[] data, int offset, int length) throws IOException {
        if (!opened) throw new IOException(error.isEmpty() ? "BLE не подключено" : error);
        if (length <= 0) throw new IOException("Нет данных для отправки");
        synchronized (lock) {
            int chunkSize = mtu - 3;
            if (chunkSize < 20) chunkSize = 20;
            if (chunkSize > 244) chunkSize = 244;
            for (int done = 0; done < length; done += chunkSize) {
                int packetSize = Math.min(chunkSize, length - done);
                byte[] packet = new byte[packetSize];
                System.arraycopy(data, offset + done, packet, 0, packetSize);
                pendingWrites.add(packet);
            }
        }
        pump();
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeoutMs) throws IOException {
        if (length <= 0) return 0;
        long deadline = System.currentTimeMillis() + Math.max(1, timeoutMs);
        int count = 0;
        while (count < length) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            try {
                Byte value = incoming.poll(left, TimeUnit.MILLISECONDS);
                if (value == null) break;
                buffer[offset + count] = value;
                count++;
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("Чтение BLE прервано", error);
            }
        }
        return count == 0 ? -1 : count;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    boolean isReady() {
        return ready;
    }

    @Override
    public void clearInput() {
        incoming.clear();
    }

    @Override
    public void close() {
        closing = true;
        opened = false;
        ready = false;
        handler.removeCallbacks(discoveryTimeout);
        handler.removeCallbacks(writeWatchdog);
        synchronized (lock) {
            pendingWrites.clear();
            writing = false;
            characteristic = null;
        }
        closeGatt();
    }
}
