/*
 * The USB connection under Robolectric (part of the scanner stand-in): hands every transfer to the
 * plugged ScannerStandIn; once it is unplugged, transfers fail (-1). Registered in
 * robolectric.properties.
 */
package standin.scanner;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowScannerUsbConnection
{
    @RealObject
    private UsbDeviceConnection realConnection;

    private ScannerStandIn scanner()
    {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        ScannerStandIn scanner = ScannerStandIn.current();
        return scanner != null && scanner.device().getDeviceName().equals(device.getDeviceName()) ? scanner : null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte buffer[], int length, int timeout)
    {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    /**
     * Here and in bulkTransfer the timeout is ignored, unlike Android, where a transfer gives up
     * once timeout milliseconds pass.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte buffer[], int offset, int length, int timeout)
    {
        ScannerStandIn scanner = scanner();
        return scanner == null ? -1 : scanner.controlTransfer(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte buffer[], int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte buffer[], int offset, int length, int timeout)
    {
        ScannerStandIn scanner = scanner();
        return scanner == null ? -1 : scanner.bulkTransfer(endpoint, buffer, offset, length);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force)
    {
        return scanner() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface)
    {
        // Always true in this stub, even with no scanner plugged, unlike Android, where
        // releaseInterface returns false when the release fails.
        return true;
    }

    @Implementation
    protected boolean setInterface(UsbInterface usbInterface)
    {
        return true;
    }

    @Implementation
    protected void close()
    {
        ScannerStandIn scanner = scanner();
        if(scanner != null)
            scanner.close();
    }
}
