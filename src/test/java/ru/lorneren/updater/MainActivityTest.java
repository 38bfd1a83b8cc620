/*
 * Runs MainActivity under Robolectric with the detector link served by DetectorConnectionShadow. A
 * USB detector is plugged in, granted and made to send lines through DetectorStart and the
 * detector object it returns. Each test builds a fresh screen from a launcher intent and destroys
 * it afterwards. The tests cover the first screen and page switching, USB permission handling,
 * detections becoming tracks and history, alerts and stored switch states, and history export.
 * They also cover the BLE scan, pick and connect path and a firmware transfer with its cancel.
 */
package ru.lorneren.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorneren.updater.BleSerialSessionTest.idle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.DetectorConnectionShadow;
import standin.DetectorStart;
import standin.SimulatedDetector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetectorConnectionShadow.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() runs create, start and resume; the launcher intent carries no USB extras.
     */
    private final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    private final MainActivity activity = screen.get();

    @After
    public void close() {
        // Destroy runs onDestroy, which removes the tick and closes the session.
        screen.pause().stop().destroy();
    }

    @Test
    public void startsWithStatusButtonsAndAlertSwitches() {
        assertEquals("Нет подключения", activity.status.getText().toString());
        assertEquals("Сигналов нет", activity.tracks.getText().toString());
        // Both alert switches start on here.
        assertTrue(activity.vibration.isChecked());
        assertTrue(activity.sound.isChecked());
        assertEquals(View.VISIBLE, activity.bleButton.getVisibility());
        assertEquals(View.GONE, activity.updateView.getVisibility());
        // The update button swaps pages and the back arrow swaps them back.
        activity.updateButton.performClick();
        assertEquals(View.VISIBLE, activity.updateView.getVisibility());
        activity.backButton.performClick();
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
    }

    @Test
    public void usbAttachAsksPermissionAndOpensThePortOnlyWhenGranted() {
        // Plugged in without permission, only a request is made; a refusal sets the status and DTR
        // stays low.
        SimulatedDetector detector = DetectorStart.plugIn(app, screen);
        assertTrue(activity.status.getText().toString().startsWith("USB: запрос доступа"));
        DetectorStart.answerPermission(app, screen, detector, false);
        assertEquals("USB: доступ не разрешён", activity.status.getText().toString());
        assertFalse(detector.dtr);

        // A granted plug-in opens the port, the status names the device and the log gets the USB
        // description.
        DetectorStart.plugInAndGrant(app, screen);
        assertEquals("USB: USB Serial (VID 1A86, PID 7523)", activity.status.getText().toString());
        assertTrue(activity.log.getText().toString().contains("интерфейсов=1 IN=addr=130"));
    }

    @Test
    public void detectionLinesBecomeTracksAndHistoryAndTracksLeaveAfterSixSeconds() throws Exception {
        SimulatedDetector detector = DetectorStart.plugInAndGrant(app, screen);
        detector.sendLine("F5800R500T02");
        detector.sendLine("F5830R200T02");
        detector.sendLine("VER 2.1");
        DetectorStart.run(500);

        Spanned tracks = (Spanned) activity.tracks.getText();
        assertTrue(tracks.toString(), tracks.toString().startsWith("DJI  5800 МГц  ▮▮▯  Видеопередача DJI OCU"));
        assertTrue(tracks.toString().contains("каналов: 2"));
        // Only the bars carry the colour span; a level of 500 reads as 50 percent.
        ForegroundColorSpan bars = tracks.getSpans(0, tracks.length(), ForegroundColorSpan.class)[0];
        assertEquals("▮▮▯", tracks.subSequence(tracks.getSpanStart(bars), tracks.getSpanEnd(bars)).toString());
        assertEquals(0xFFF39C12, bars.getForegroundColor());
        assertTrue(activity.history.getText().toString().startsWith("История (1):\n"));
        assertTrue(activity.log.getText().toString().contains("VER 2.1\n"));

        // Real time passes, then the tick sweeps: the track older than six seconds is gone while
        // history keeps its entry. RX 37 matches three lines with two line-end bytes each: 14 + 14
        // + 9.
        Thread.sleep(6100);
        DetectorStart.run(1000);
        assertEquals("RX 37 / TX 0", activity.link.getText().toString());
        assertEquals("Сигналов нет", activity.tracks.getText().toString());
        assertTrue(activity.history.getText().toString().startsWith("История (1):\n"));
    }

    @Test
    public void alertsRunWhileATrackExistsAndTheSwitchesAreKeptAcrossARestart() throws Exception {
        Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        SimulatedDetector detector = DetectorStart.plugInAndGrant(app, screen);
        // A track starts vibration, and turning the switch off stops it at once.
        detector.sendLine("F5800R500T02");
        DetectorStart.run(300);
        assertTrue(shadowOf(vibrator).isVibrating());

        activity.vibration.setChecked(false);
        activity.sound.setChecked(false);
        assertFalse(shadowOf(vibrator).isVibrating());
        // After recreate, both switches show the stored off state.
        MainActivity again = screen.recreate().get();
        assertFalse(again.vibration.isChecked());
        assertFalse(again.sound.isChecked());
    }

    @Test
    public void historyIsExportedAsSharedTextAndCleared() throws Exception {
        SimulatedDetector detector = DetectorStart.plugInAndGrant(app, screen);
        detector.sendLine("F2440R900T10");
        DetectorStart.run(300);

        // Export opens a chooser around a plain-text send whose text lists each entry with its raw
        // code.
        activity.exportButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Видеопередача SkyLink (AUTEL EVO2)  [F2440R900T10]"));

        activity.clearButton.performClick();
        // The emptied history appears only once the looper runs.
        idle(10);
        assertEquals("История (0):\n", activity.history.getText().toString());
    }

    @Test
    public void bleScanPickAndReadyThenLinesAndLoss() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without permissions the click requests them, with BLUETOOTH_CONNECT at index 1; calling
        // the result with code 1 after granting starts the scan.
        activity.bleButton.performClick();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("LRN-DET");
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        // The device is handed to every scan callback the scanner registered.
        for (ScanCallback callback : shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        }
        // Twelve seconds of looper time let the scan finish, leaving one button.
        idle(12_000);
        assertEquals(1, activity.devices.getChildCount());
        activity.devices.getChildAt(0).performClick();

        // The click started a session whose first GATT now gets the serial service and a connect.
        BluetoothGatt gatt = BleSerialSessionTest.connect(device, 0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        idle(1000);
        BluetoothGattCharacteristic serial = gatt.getServices().get(0).getCharacteristics().get(0);
        assertEquals("BLE: LRN-DET", activity.status.getText().toString());

        // One CR LF line in a notification reaches the monitor and becomes a track.
        callback.onCharacteristicChanged(gatt, serial, "F5800R500T02\r\n".getBytes(StandardCharsets.US_ASCII));
        idle(10);
        assertTrue(activity.tracks.getText().toString().startsWith("DJI  5800 МГц"));

        // A drop shows the reconnect status and the session logs its first reconnect.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(10);
        assertEquals("BLE: Связь потеряна, переподключение", activity.status.getText().toString());
        assertTrue(activity.log.getText().toString().contains("BLE: снова отвалилось, переподключаюсь #1"));
    }

    @Test
    public void firmwareIsSentOverUsbAndTheDetectorReceivesItByteForByteThenACancelStopsTheNext() throws Exception {
        // Before any link, the start button only reports the missing connection.
        activity.startButton.performClick();
        assertEquals("Нет подключения к детектору", activity.result.getText().toString());
        SimulatedDetector detector = DetectorStart.plugInAndGrant(app, screen);
        activity.updateButton.performClick();
        activity.pickButton.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // 2500 bytes, i * 31 per position, written to a cache file and returned as the picked
        // document.
        byte[] firmware = new byte[2500];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 31);
        File file = new File(app.getCacheDir(), "detector-3.2.dat");
        Files.write(file.toPath(), firmware);
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("detector-3.2.dat, 2500 байт", activity.fileView.getText().toString());

        // Afterwards the detector holds the exact name and bytes and was restarted once, DTR and
        // RTS end high, and the bar reaches 2500.
        activity.startButton.performClick();
        String result = waitForResult();
        assertEquals("Прошивка отправлена", result);
        assertEquals("detector-3.2.dat", detector.fileName);
        assertArrayEquals(firmware, detector.received);
        assertEquals(1, detector.restarts);
        assertTrue(detector.dtr && detector.rts);
        assertEquals(2500, activity.progress.getProgress());

        // Cancelled before the trigger goes out: a detector already sending C would run them into
        // its next line.
        activity.startButton.performClick();
        activity.cancelButton.performClick();
        assertEquals("Обновление отменено", waitForResult());
        // After the cancel lineListener is back, so a new line becomes a track again.
        detector.sendLine("F5800R500T02");
        DetectorStart.run(300);
        assertTrue(activity.tracks.getText().toString().startsWith("DJI  5800 МГц"));
    }

    /**
     * Polls up to 600 times, with run(50) each, while the in-progress text is still shown, then
     * returns whatever result is there.
     */
    private String waitForResult() throws InterruptedException {
        for (int i = 0; i < 600 && activity.result.getText().toString().equals("Обновление..."); i++) {
            DetectorStart.run(50);
        }
        return activity.result.getText().toString();
    }
}
