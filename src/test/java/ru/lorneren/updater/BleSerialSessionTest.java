/*
 * Drives BleSerialSession under Robolectric with shadow GATT objects. start() grants the connect
 * permission, enables the adapter, and creates and starts a session that records failure reasons.
 * connect() gives one attempt's GATT a service with the serial characteristic and reports it
 * connected, and idle() advances the main looper clock. The tests check that writes fail before
 * the link is ready and after discovery finds no serial service. They also check that a reconnect
 * becomes ready within the looper time stepped through. MainActivityTest reuses connect and idle.
 */
package ru.lorneren.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleSerialSessionTest {
    @Test
    public void refusesWritesBeforeReadyAndFailsWhenNoServiceHasFfe1() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        List<String> failures = new ArrayList<>();
        BleSerialSession session = start(device, failures);
        // Before any connection a write fails with the not-connected message.
        IOException early = assertThrows(IOException.class, () -> session.write(new byte[]{1}, 0, 1));
        assertEquals("BLE не подключено", early.getMessage());

        // start() has opened one GATT; index 0 is that first attempt.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Only an unrelated service is offered, so discovery ends without the serial
        // characteristic.
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0);
        info.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"), 2, 1));
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Five seconds of looper time let discovery finish and the failure be reported.
        idle(5_000);

        String reason = "Не найден FFE0/FFE1 (см. список сервисов выше)";
        // Reported exactly once, and the same reason becomes the message of any later write.
        assertEquals(Collections.singletonList(reason), failures);
        assertFalse(session.isReady());
        IOException late = assertThrows(IOException.class, () -> session.write(new byte[]{1}, 0, 1));
        assertEquals(reason, late.getMessage());
    }

    @Test
    public void aReconnectStillDiscoveringOutlivesTheFirstAttemptsReadyTimeout() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        BleSerialSession session = start(device, new ArrayList<>());
        BluetoothGatt first = connect(device, 0);
        idle(1_000);
        assertTrue(session.isReady());
        // The link drops at 22 s; the reconnect's discovery is still running at 25 s.
        idle(21_000);
        shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Timeline: ready by 1 s, dropped at 22 s, reconnected on the second GATT at 24.5 s,
        // checked at 29.5 s.
        idle(2_500);
        connect(device, 1);
        idle(5_000);

        assertTrue(session.isReady());
        // Two GATTs: the drop caused one reconnect, and nothing failed or started another after
        // it.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    private static BleSerialSession start(BluetoothDevice device, List<String> failures) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleSerialSession session = BleSerialSession.create(app, device, "LRN-DET", new BleSerialSession.StateCallback() {
            @Override public void onReady(String deviceName) {}
            @Override public void onFailed(String reason) { failures.add(reason); }
            @Override public void onDisconnected(String reason) {}
            @Override public void onLog(String line) {}
        });
        session.start();
        return session;
    }

    /**
     * attempt is the index of the GATT the session opened for that try: 0 for the first, 1 after
     * one reconnect.
     */
    static BluetoothGatt connect(BluetoothDevice device, int attempt) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(attempt);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
                UUID.fromString(BleSerialSession.CHARACTERISTIC_UUID), 0x1C, 0);
        serial.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleSerialSession.SERVICE_UUID), 0);
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /**
     * Moves the paused main looper clock forward, running tasks due in that window without real
     * waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
