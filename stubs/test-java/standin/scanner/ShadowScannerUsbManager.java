/*
 * Stand-in for the system's USB service under Robolectric (part of the scanner stand-in): a
 * permission request is answered as the user's tap on the dialog would be (ScannerStandIn's
 * grantPermission), recording the grant and sending the PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED; openDevice is refused without permission. Registered in
 * robolectric.properties.
 */
package standin.scanner;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowScannerUsbManager extends ShadowUsbManager
{
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent)
    {
        ScannerStandIn scanner = ScannerStandIn.current();
        boolean granted = scanner != null && scanner.device().getDeviceName().equals(device.getDeviceName()) && scanner.grantPermission;
        if(granted)
            grantPermission(device);
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try
        {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        }
        catch(PendingIntent.CanceledException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device)
    {
        if(!hasPermission(device))
            throw new SecurityException("User has not given permission to device " + device.getDeviceName());
        return super.openDevice(device);
    }
}
