/*
 * Tests UsbSerialSession under Robolectric, where DetectorConnectionShadow sends each USB transfer
 * to the SimulatedDetector plugged in last. One test checks that opening a bare device fails; the
 * other reads a detector line, then pulls the cable and checks that the session reports its
 * stopped reader.
 */
package ru.lorneren.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import standin.DetectorConnectionShadow;
import standin.SimulatedDetector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetectorConnectionShadow.class)
public class UsbSerialSessionTest {
    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    @Test
    public void refusesADeviceThatIsNoCh340() {
        IOException e = assertThrows(IOException.class,
                () -> UsbSerialSession.open(Shadow.newInstanceOf(UsbDevice.class), usbManager));
        assertEquals("Устройство не поддерживается как USB serial", e.getMessage());
    }

    @Test
    public void readsWhatArrivedThenReportsTheReaderThatFailed() throws Exception {
        // The true argument plugs the device in with permission already granted, so open can claim
        // it.
        SimulatedDetector detector = SimulatedDetector.plugIn(RuntimeEnvironment.getApplication(), true);
        UsbSerialSession session = UsbSerialSession.open(detector.device, usbManager);
        detector.sendLine("OK");
        byte[] buffer = new byte[8];
        // The "OK" line plus CRLF is four bytes, so a read of up to eight returns 4.
        assertEquals(4, session.read(buffer, 0, 8, 300));

        detector.detach();
        // After detach every transfer returns -1; the pause gives the session's reader time to
        // fail and stop.
        Thread.sleep(500);
        assertTrue(session.hasReaderError());
        IOException e = assertThrows(IOException.class, () -> session.read(buffer, 0, 8, 100));
        assertEquals("USB reader stopped: USB reader failed: IOException: 20 ошибок чтения USB подряд", e.getMessage());
        session.close();
    }
}
