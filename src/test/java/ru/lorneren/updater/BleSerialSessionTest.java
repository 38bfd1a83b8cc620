package ru.lorneren.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        List<String> failures = new ArrayList<>();
        BleSerialSession session = BleSerialSession.create(app, device, "LRN-DET", new BleSerialSession.StateCallback() {
            @Override public void onReady(String deviceName) {}
            @Override public void onFailed(String reason) { failures.add(reason); }
            @Override public void onDisconnected(String reason) {}
            @Override public void onLog(String line) {}
        });
        session.start();
        IOException early = assertThrows(IOException.class, () -> session.write(new byte[]{1}, 0, 1));
        assertEquals("BLE не подключено", early.getMessage());

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0);
        info.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"), 2, 1));
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        String reason = "Не найден FFE0/FFE1 (см. список сервисов выше)";
        assertEquals(Collections.singletonList(reason), failures);
        assertFalse(session.isReady());
        IOException late = assertThrows(IOException.class, () -> session.write(new byte[]{1}, 0, 1));
        assertEquals(reason, late.getMessage());
    }
}
