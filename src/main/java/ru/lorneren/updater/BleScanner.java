/*
 * Runs one timed Bluetooth LE scan and reports the devices it saw through Callback. start() picks
 * an adapter, starts an unfiltered low-latency scan and schedules finish() after 12 s. Every
 * result passes through collect(), which resolves a display name and keeps one Candidate per
 * address. Once 1.2 s have passed and at least one named device is known, a sorted snapshot goes
 * out once via onEarlyDevices. finish() stops the scan and delivers the final sorted list once via
 * onDevices, also after setup errors and after scan failures, where it follows onScanFailed.
 */
package ru.lorneren.updater;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BleScanner {
    private static final long SCAN_MS = 12_000;
    /**
     * Results that arrive before this delay are stored but cannot trigger the early report; the
     * first result after it can.
     */
    private static final long EARLY_MS = 1_200;

    interface Callback {
        void onEarlyDevices(List<Candidate> devices);
        void onDevices(List<Candidate> devices);
        void onScanFailed(int errorCode);
    }

    static final class Candidate {
        final String name;
        final String address;
        final BluetoothDevice device;
        /**
         * name holds either the trimmed real name or the fixed placeholder label; named tells
         * which, and it drives the sort order.
         */
        final boolean named;

        Candidate(String name, String address, BluetoothDevice device, boolean named) {
            this.name = name;
            this.address = address;
            this.device = device;
            this.named = named;
        }
    }

    private final Context context;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor, because both scan callbacks and sorted() touch it.
     */
    private final List<Candidate> found = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private long startedAt;
    /**
     * Set by the first finish(); it makes later finish() calls no-ops and blocks the early report.
     */
    private boolean finished;
    private boolean earlyShown;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            collect(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) collect(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onScanFailed(errorCode);
            finish();
        }
    };

    BleScanner(Context context, BluetoothAdapter adapter, Callback callback) {
        this.context = context.getApplicationContext();
        this.adapter = adapter;
        this.callback = callback;
    }

    void start() {
        startedAt = System.currentTimeMillis();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The system service's adapter takes precedence, so the constructor argument is only a
        // fallback.
        if (manager != null && manager.getAdapter() != null) adapter = manager.getAdapter();
        if (adapter == null) { finish(); return; }
        ScanSettings.Builder settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        try {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) { finish(); return; }
            settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            // A null filter list means every advertising device is reported.
            scanner.startScan(null, settings.build(), scanCallback);
        } catch (RuntimeException e) {
            finish();
            return;
        }
        // This timer is not cancelled when the scan ends early; because finished is already set,
        // its run does nothing.
        handler.postDelayed(this::finish, SCAN_MS);
    }

    private void collect(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device == null) return;
        String advertisementName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        // A blank advertised name falls back to the device's own name, which safeName() turns into
        // null when permission is missing.
        String name = advertisementName == null || advertisementName.trim().isEmpty() ? safeName(device) : advertisementName;
        boolean named = name != null && !name.trim().isEmpty();
        String address;
        // The address is the dedup key, so a result whose address cannot be read is dropped.
        try { address = device.getAddress(); }
        catch (SecurityException e) { return; }
        synchronized (found) {
            for (Candidate candidate : found) {
                // Repeat sightings are ignored, so a Candidate keeps the name from its first
                // result.
                if (candidate.address.equals(address)) return;
            }
            found.add(new Candidate(named ? name.trim() : "Без имени", address, device, named));
        }
        maybeShowEarly();
    }

    private void maybeShowEarly() {
        if (finished || earlyShown || System.currentTimeMillis() - startedAt < EARLY_MS) return;
        List<Candidate> snapshot;
        synchronized (found) {
            boolean has = false;
            // The early list is sent only if some device has a real name, so an all-unnamed list
            // waits for finish().
            for (Candidate candidate : found) if (candidate.named) { has = true; break; }
            if (!has) return;
            snapshot = sorted();
        }
        earlyShown = true;
        callback.onEarlyDevices(snapshot);
    }

    private List<Candidate> sorted() {
        List<Candidate> snapshot;
        synchronized (found) { snapshot = new ArrayList<>(found); }
        // Named devices sort before unnamed ones, then by lower-cased name, then by address.
        // Example: "beta", "Alpha" and an unnamed device sort as Alpha, beta, unnamed. Unnamed
        // devices all share the placeholder name, so among them the address decides the order.
        snapshot.sort((a, b) -> {
            if (a.named != b.named) return a.named ? -1 : 1;
            int byName = a.name.toLowerCase(Locale.ROOT).compareTo(b.name.toLowerCase(Locale.ROOT));
            return byName != 0 ? byName : a.address.compareTo(b.address);
        });
        return snapshot;
    }

    private String safeName(BluetoothDevice device) {
        try { return device.getName(); }
        catch (SecurityException e) { return null; }
    }

    private void finish() {
        if (finished) return;
        finished = true;
        if (scanner != null) {
            // Errors from stopScan are swallowed so the final list is still delivered.
            try { scanner.stopScan(scanCallback); } catch (RuntimeException ignored) {}
        }
        List<Candidate> snapshot = sorted();
        callback.onDevices(snapshot);
    }
}
