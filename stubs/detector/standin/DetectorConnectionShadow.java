/*
 * Stand-in for the detector's end of the USB cable, for runs under Robolectric: a shadow of
 * UsbDeviceConnection that hands each transfer to the SimulatedDetector that was plugged in when
 * the connection was opened.
 * Robolectric's own shadow writes every bulk transfer to one pipe whatever its direction; here OUT
 * goes to the detector and IN returns what the detector has sent, waiting up to the timeout.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class DetectorConnectionShadow {
    static volatile SimulatedDetector detector;
    private final SimulatedDetector device = detector;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        return device.control(request, value);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? device.receive(buffer, offset, length)
                : device.read(buffer, offset, length, timeout);
    }
}
