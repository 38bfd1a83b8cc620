/*
 * Runs the app's only screen. It opens one detector link at a time, over USB serial or BLE, passes
 * every received text line to DetectorMonitor, and shows the resulting tracks and history. It can
 * also send a picked firmware file to the connected detector. Lines flow from the session through
 * lineListener: the monitor keeps detection lines and its change callback posts render(), while
 * any other line is appended to the log. A one-second tick sweeps old tracks and shows USB byte
 * counters. A firmware update runs on its own thread, detaches lineListener for the transfer and
 * puts it back however the transfer ends.
 */
package ru.lorneren.updater;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The one screen. R has no layout, id or string, so the views are built here. Sessions, the
 * scanner and DetectorMonitor call back off the main thread, so view work is posted to it.
 */
public final class MainActivity extends Activity {
    /**
     * Action of the broadcast handed to UsbManager.requestPermission; the intent also names
     * UsbPermissionReceiver as its explicit target.
     */
    private static final String ACTION_USB_PERMISSION = "android.hardware.usb.action.USB_PERMISSION";
    /**
     * Request codes: 1 is matched in onRequestPermissionsResult and 2 in onActivityResult, and a
     * result carrying any other code is ignored there.
     */
    private static final int REQUEST_BLE_PERMISSIONS = 1;
    private static final int REQUEST_FIRMWARE_FILE = 2;
    /**
     * Trigger bytes given to YmodemTransfer.send on every update: the name followed by CR LF,
     * encoded as ASCII.
     */
    private static final byte[] TRIGGER = "DownLoad.txt\r\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Handler on the main looper: view changes from session, scanner, monitor and transfer
     * callbacks are posted through it, and it also drives tick.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created first in onCreate; lineListener, tick and the switch setup all dereference it, so
     * none of them may run before that.
     */
    private DetectorMonitor monitor;
    /**
     * The link in use, swapped only through use(); tick reads it for the counters and startUpdate
     * takes it as the transfer target.
     */
    private FirmwareSession session;
    /**
     * Last BLE session made by connectBle, read back by its callbacks once they run on the main
     * thread.
     */
    private BleSerialSession ble;
    /**
     * Contents and name of the last file read by onActivityResult; both stay null until a file has
     * been read.
     */
    private byte[] firmware;
    private String firmwareName;
    /**
     * Set by the cancel button on the main thread and polled by the transfer thread through the
     * lambda given to YmodemTransfer.send, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Views are package-private so MainActivityTest can read and click them directly.
     */
    TextView status;
    TextView link;
    LinearLayout devices;
    TextView tracks;
    TextView history;
    TextView log;
    Button bleButton;
    Button updateButton;
    Switch vibration;
    Switch sound;
    Button clearButton;
    Button exportButton;
    LinearLayout mainView;
    LinearLayout updateView;
    ImageView backButton;
    Button pickButton;
    TextView fileView;
    Button startButton;
    Button cancelButton;
    ProgressBar progress;
    TextView result;

    /**
     * Runs on the session's receiving side, off the main thread: onLine returns true for a line it
     * takes as a detection, such as F5800R500T02, and false for anything else, such as VER 2.1,
     * which is then posted to the log.
     */
    private final LineAssembler.Listener lineListener = line -> {
        if (!monitor.onLine(line)) main.post(() -> log(line));
    };

    /**
     * Once a second: drop stale tracks and, for a USB link only, show RX and TX byte counts plus
     * the reader's error text when there is one; a BLE link leaves the link text as it was.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            monitor.sweep();
            if (session instanceof UsbSerialSession) {
                UsbSerialSession usb = (UsbSerialSession) session;
                link.setText("RX " + usb.getRxCount() + " / TX " + usb.getTxCount()
                        + (usb.hasReaderError() ? "\n" + usb.getReaderError() : ""));
            }
            // Reschedules itself, so it keeps running until onDestroy removes it.
            main.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before buildScreen, since the switches take their initial state from it.
        monitor = new DetectorMonitor(this);
        monitor.setListener(new DetectorMonitor.Listener() {
            @Override
            public void onChanged() {
                main.post(MainActivity.this::render);
            }

            @Override
            public void onNewDetection(DroneDetection detection) {
                main.post(() -> log("Обнаружено: " + detection.frequencyText + ", " + detection.typeName));
            }
        });
        // Views are built before render() and handleUsbIntent(), both of which write to them.
        setContentView(buildScreen());
        render();
        main.postDelayed(tick, 1000);
        // A launch caused by a USB attach is handled here; later intents arrive through
        // onNewIntent.
        handleUsbIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest intent.
        setIntent(intent);
        handleUsbIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The tick stops first, so no sweep or counter update runs on a torn-down screen; then the
        // link closes and any alert is silenced.
        main.removeCallbacks(tick);
        if (session != null) session.close();
        monitor.stopAlert();
        super.onDestroy();
    }

    /**
     * Stacks logo, main page, update page and log top to bottom inside one ScrollView; the two
     * pages are siblings and showUpdate keeps one of them visible, while the log stays under both.
     */
    private View buildScreen() {
        LinearLayout root = column();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.lorneren_logo);
        root.addView(logo);

        mainView = column();
        status = text("Нет подключения");
        link = text("");
        bleButton = button("BLE", v -> onBleClick());
        bleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth, 0, 0, 0);
        updateButton = button("Обновление", v -> showUpdate(true));
        updateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_update, 0, 0, 0);
        devices = column();
        vibration = new Switch(this);
        vibration.setText("Вибрация");
        // The state is set before the listener is attached, so it is not written straight back to
        // the monitor.
        vibration.setChecked(monitor.isVibrationEnabled());
        vibration.setOnCheckedChangeListener((view, on) -> monitor.setVibrationEnabled(on));
        sound = new Switch(this);
        sound.setText("Звук");
        sound.setChecked(monitor.isSoundEnabled());
        sound.setOnCheckedChangeListener((view, on) -> monitor.setSoundEnabled(on));
        tracks = text("");
        history = text("");
        clearButton = button("Очистить историю", v -> monitor.clearHistory());
        exportButton = button("Экспорт истории", v -> exportHistory());
        add(mainView, status, link, bleButton, updateButton, devices, vibration, sound, tracks,
                history, clearButton, exportButton);

        updateView = column();
        updateView.setVisibility(View.GONE);
        backButton = new ImageView(this);
        backButton.setImageResource(R.drawable.ic_arrow_back);
        backButton.setContentDescription("Назад");
        backButton.setOnClickListener(v -> showUpdate(false));
        pickButton = button("Выбрать файл", v -> pickFirmware());
        fileView = text("Файл не выбран");
        startButton = button("Начать обновление", v -> startUpdate());
        // Only raises the flag; the transfer thread notices it on its next check.
        cancelButton = button("Отмена", v -> cancelled = true);
        // Horizontal style, so setMax and setProgress show a bar rather than a spinner.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        result = text("");
        add(updateView, backButton, pickButton, fileView, startButton, cancelButton, progress, result);

        log = text("");
        add(root, mainView, updateView, log);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        return scroll;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Children appear in argument order.
     */
    private static void add(LinearLayout parent, View... children) {
        for (View child : children) parent.addView(child);
    }

    /**
     * Main thread only, like every view write.
     */
    private void log(String line) {
        log.append(line + "\n");
    }

    /** One session at a time: another one closes the old one and clears the tracks. */
    private void use(FirmwareSession next) {
        // Passing the current session again does nothing, so its tracks and listener survive.
        if (session == next) return;
        if (session != null) session.close();
        session = next;
        // Reset comes before the listener is attached, so the first lines of the new link reach a
        // cleared monitor.
        monitor.reset();
        next.setLineListener(lineListener);
    }

    // USB: the receivers bring the attach and the permission result here.
    private void handleUsbIntent(Intent intent) {
        // Picks the first attached device a usb-serial driver accepts. A permission answer either
        // reports the refusal or opens that device, and returns even when no device is found.
        // Without an answer, a device already permitted is opened at once; otherwise permission is
        // requested and nothing opens yet.
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        UsbDevice device = findUsbDevice(usbManager);
        if (intent != null && intent.hasExtra("extra_usb_permission_granted")) {
            if (!intent.getBooleanExtra("extra_usb_permission_granted", false)) {
                status.setText("USB: доступ не разрешён");
            } else if (device != null) {
                openUsb(device, usbManager);
            }
            return;
        }
        // No supported device: a plain launch leaves the status as it was.
        if (device == null) return;
        if (usbManager.hasPermission(device)) {
            openUsb(device, usbManager);
            return;
        }
        Intent permission = new Intent(ACTION_USB_PERMISSION).setClass(this, UsbPermissionReceiver.class);
        // From API 31 a PendingIntent must declare its mutability; mutable lets the system add its
        // USB extras to the broadcast.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, permission, flags));
        status.setText("USB: запрос доступа к " + UsbAttachReceiver.describe(device));
    }

    /**
     * Returns the first device with a matching driver, or null without a manager; getDeviceList is
     * a map, so with several devices the choice among them has no fixed order.
     */
    private UsbDevice findUsbDevice(UsbManager usbManager) {
        if (usbManager == null) return null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (UsbSerialProber.getDefaultProber().probeDevice(device) != null) return device;
        }
        return null;
    }

    private void openUsb(UsbDevice device, UsbManager usbManager) {
        // On failure only the status changes and the previous session stays in use.
        try {
            UsbSerialSession usb = UsbSerialSession.open(device, usbManager);
            use(usb);
            status.setText("USB: " + UsbAttachReceiver.describe(usb.getDevice()));
            log(usb.describeUsb());
        } catch (IOException e) {
            status.setText("USB: " + e.getMessage());
        }
    }

    // BLE: permissions, a scan, a pick, then the session.
    private void onBleClick() {
        // The answer arrives in onRequestPermissionsResult, which checks hasPermissions again
        // instead of reading grantResults.
        if (!BleSerialSession.hasPermissions(this)) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLE_PERMISSIONS);
            return;
        }
        scanBle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_BLE_PERMISSIONS) return;
        if (BleSerialSession.hasPermissions(this)) scanBle();
        else status.setText("BLE: нет разрешений");
    }

    private void scanBle() {
        // Each click starts a new scanner. Early lists may be offered before the scan ends and the
        // final list replaces them; an empty final list only changes the status, leaving any
        // earlier buttons in place.
        status.setText("BLE: поиск...");
        new BleScanner(this, BluetoothAdapter.getDefaultAdapter(), new BleScanner.Callback() {
            @Override
            public void onEarlyDevices(List<BleScanner.Candidate> found) {
                main.post(() -> offer(found));
            }

            @Override
            public void onDevices(List<BleScanner.Candidate> found) {
                main.post(() -> {
                    if (found.isEmpty()) status.setText("BLE: устройства не найдены");
                    else offer(found);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The scanner then ends with an empty list, which takes the status: the log keeps the code.
                String failure = "BLE: ошибка поиска " + errorCode;
                main.post(() -> {
                    status.setText(failure);
                    log(failure);
                });
            }
        }).start();
    }

    private void offer(List<BleScanner.Candidate> found) {
        // Rebuilds the buttons from scratch, so a later list replaces an earlier one; each button
        // keeps its own candidate.
        devices.removeAllViews();
        for (BleScanner.Candidate candidate : found) {
            devices.addView(button(candidate.name + " (" + candidate.address + ")", v -> connectBle(candidate)));
        }
    }

    private void connectBle(BleScanner.Candidate candidate) {
        // The buttons go once one is picked, so this list cannot start a second connection.
        devices.removeAllViews();
        status.setText("BLE: подключение к " + candidate.name);
        // The field is assigned on the main thread before start(), and every callback posts to the
        // main thread, so ble is set by the time those tasks run.
        ble = BleSerialSession.create(this, candidate.device, candidate.name, new BleSerialSession.StateCallback() {
            @Override
            public void onReady(String deviceName) {
                main.post(() -> {
                    use(ble);
                    status.setText("BLE: " + ble.getDeviceName());
                });
            }

            @Override
            public void onFailed(String reason) {
                main.post(() -> status.setText("BLE: " + reason));
            }

            @Override
            public void onDisconnected(String reason) {
                // The session reconnects by itself; only the status reports it.
                main.post(() -> status.setText("BLE: " + reason + ", переподключение"));
            }

            @Override
            public void onLog(String line) {
                main.post(() -> log("BLE: " + line));
            }
        });
        ble.start();
    }

    // Detector view: tracks with their signal, then the history, newest first.
    private void render() {
        // Each track line shows its strongest detection, with a colour span over the bars alone
        // and a channel count only above one. For example, type-02 lines at 5800 and 5830 give
        // "DJI  5800 МГц  ▮▮▯  Видеопередача DJI OCU  каналов: 2".
        SpannableStringBuilder shown = new SpannableStringBuilder();
        for (DetectorMonitor.Track track : monitor.snapshot()) {
            DroneDetection strongest = track.strongest;
            shown.append(strongest.typeLabel).append("  ").append(strongest.frequencyText).append("  ");
            // Start of the bars, so the span covers exactly them.
            int barsStart = shown.length();
            shown.append(strongest.signalBars);
            shown.setSpan(new ForegroundColorSpan(strongest.signalColor()), barsStart, shown.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            shown.append("  ").append(strongest.typeName);
            if (track.channelCount() > 1) shown.append("  каналов: ").append(String.valueOf(track.channelCount()));
            shown.append('\n');
        }
        // An empty builder means no tracks, so the placeholder is shown instead.
        tracks.setText(shown.length() == 0 ? "Сигналов нет" : shown);

        List<DetectorMonitor.Event> kept = monitor.history();
        // The header counts the entries kept, e.g. "История (1):" for one; each entry adds a
        // channel count only above one.
        StringBuilder events = new StringBuilder("История (" + kept.size() + "):\n");
        for (DetectorMonitor.Event event : kept) {
            events.append(event.stamp()).append("  ").append(event.detection.frequencyText)
                    .append("  ").append(event.detection.typeName);
            if (event.channels > 1) events.append("  каналов: ").append(event.channels);
            events.append('\n');
        }
        history.setText(events);
    }

    private void exportHistory() {
        // Shares the monitor's export text as plain text through the system chooser.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, monitor.exportText());
        startActivity(Intent.createChooser(send, "Экспорт истории"));
    }

    // Firmware update.
    private void showUpdate(boolean shown) {
        // Exactly one of the two pages is visible.
        mainView.setVisibility(shown ? View.GONE : View.VISIBLE);
        updateView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void pickFirmware() {
        // Any openable document of any type; the pick returns to onActivityResult with code 2.
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        startActivityForResult(open, REQUEST_FIRMWARE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result keeps the earlier file.
        if (requestCode != REQUEST_FIRMWARE_FILE || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to end of stream, so the whole file is held in memory; firmware is replaced
            // only once the read completes.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            firmware = bytes.toByteArray();
            firmwareName = displayName(uri);
            fileView.setText(firmwareName + ", " + firmware.length + " байт");
        } catch (IOException | RuntimeException e) {
            fileView.setText("Файл не прочитан: " + e.getMessage());
        }
    }

    private String displayName(Uri uri) {
        // Asks the provider for a display name; with no cursor or no row it falls back to the last
        // path segment, which for a file URI is the file name.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return uri.getLastPathSegment();
    }

    private void startUpdate() {
        // Session, payload and name are copied to locals on the main thread, so the worker keeps
        // them even if the fields change mid-transfer.
        FirmwareSession target = session;
        // A missing or closed link stops here with a message and starts no thread.
        if (target == null || !target.isOpen()) {
            result.setText("Нет подключения к детектору");
            return;
        }
        // The flag is cleared before the thread starts, so a cancel from an earlier run cannot
        // stop this one.
        cancelled = false;
        result.setText("Обновление...");
        byte[] payload = firmware;
        String name = firmwareName;
        new Thread(() -> runUpdate(target, payload, name), "ymodem").start();
    }

    private void runUpdate(FirmwareSession target, byte[] payload, String name) {
        // Line parsing is detached for the transfer, so protocol bytes are neither read as
        // detections nor logged; the input is cleared before sending.
        target.setLineListener(null);
        target.clearInput();
        // Modem lines exist only on USB; a BLE target skips the restart pulse and its clean-up.
        UsbSerialSession usb = target instanceof UsbSerialSession ? (UsbSerialSession) target : null;
        String outcome;
        try {
            if (usb != null) {
                // Both lines pulse to restart the detector; by hand works too, as the trigger repeats.
                UsbSerialSession.armModemLines(true, true);
                // A failed hold is logged and the transfer still goes ahead.
                try {
                    usb.holdModemLines(true, true);
                } catch (IOException e) {
                    main.post(() -> log("Перезапуск не удался: " + e.getMessage()));
                }
            }
            // Blocks of 1024 bytes; the last lambda lets the transfer poll the cancel flag.
            YmodemTransfer.send(target, payload, name, 1024, TRIGGER, new YmodemTransfer.Listener() {
                @Override
                public void log(String line) {
                    main.post(() -> MainActivity.this.log(line));
                }

                @Override
                public void progress(int done, int total) {
                    // The max is set on every update, so each new transfer sizes the bar again.
                    main.post(() -> {
                        progress.setMax(total);
                        progress.setProgress(done);
                    });
                }
            }, () -> cancelled);
            outcome = "Прошивка отправлена";
        } catch (YmodemTransfer.CancelledException e) {
            // A cancel gets its own outcome text rather than the error branch.
            outcome = "Обновление отменено";
        } catch (IOException e) {
            outcome = "Ошибка: " + e.getMessage();
        } finally {
            // Runs on every outcome: the modem lines are disarmed and set high, and lineListener
            // is put back so detection lines reach the monitor again.
            if (usb != null) {
                UsbSerialSession.disarmModemLines();
                usb.setModemLinesQuietly(true, true);
            }
            target.setLineListener(lineListener);
        }
        // Effectively final copy for the posted lambda.
        String shown = outcome;
        main.post(() -> {
            result.setText(shown);
            log(shown);
        });
    }
}
