/*
 * The start command (see README): runs MainActivity under Robolectric with the detector stand-in
 * on the USB cable, brought in as the system would (the attach broadcast, then the permission
 * answer), sends the lines of a text file, lets the app run and prints what the screen shows. It
 * is not one of the tests: surefire runs it only when it is named with -Dtest.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import ru.lorneren.updater.MainActivity;
import ru.lorneren.updater.UsbPermissionReceiver;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetectorConnectionShadow.class)
public class DetectorStart {
    @Test
    public void start() throws Exception {
        String path = System.getProperty("lines", "stubs/detector/lines.txt");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        SimulatedDetector detector = plugInAndGrant(app, screen);
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            detector.sendLine(line.trim());
            run(300);
        }
        run(2000);
        print(screen.get().findViewById(android.R.id.content));
        screen.pause().stop().destroy();
    }

    /** Plugs the detector in; the system asks the user, who allows, and says so to the app. */
    public static SimulatedDetector plugInAndGrant(Application app, ActivityController<? extends Activity> screen) {
        SimulatedDetector detector = plugIn(app, screen);
        UsbManager usbManager = (UsbManager) app.getSystemService(Application.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(detector.device, true);
        answerPermission(app, screen, detector, true);
        return detector;
    }

    /** The detector is plugged in, without permission yet: the system's attach broadcast. */
    public static SimulatedDetector plugIn(Application app, ActivityController<? extends Activity> screen) {
        SimulatedDetector detector = SimulatedDetector.plugIn(app, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, detector.device));
        deliver(app, screen);
        return detector;
    }

    /** The system's answer to the app's permission request, sent to the request's receiver. */
    public static void answerPermission(Application app, ActivityController<? extends Activity> screen,
                                        SimulatedDetector detector, boolean granted) {
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_PERMISSION")
                .setClass(app, UsbPermissionReceiver.class)
                .putExtra(UsbManager.EXTRA_DEVICE, detector.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        deliver(app, screen);
    }

    /** A receiver's NEW_TASK | SINGLE_TOP | CLEAR_TOP start reaches the running activity. */
    private static void deliver(Application app, ActivityController<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) screen.newIntent(started);
    }

    /** Lets the app and the detector run for the given time, the main looper's clock with them. */
    public static void run(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        } else if (view instanceof TextView && !(view instanceof Button)) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) System.out.println(text + "\n");
        }
    }
}
