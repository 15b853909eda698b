/*
 * Robolectric tests of the scanner driver. Before each test a scanner with a fixed serial is
 * plugged in and USB permission is granted. One test runs a whole job through the JSGFPLib facade,
 * covering captures with and without a finger, the serial, and a 32-byte flash write with
 * read-back. The other opens Fdu07ISensor directly and compares its raw frame with the scanner's
 * glass pixels.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.a_2;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.scanner.ScannerStandIn;

/** The driver's job through the SDK facade, as the app calls it, on the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Fdu07ISensorTest {
    private Application app;
    private UsbManager manager;
    private ScannerStandIn scanner;

    @Before
    public void plugInAndGrant() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(UsbManager.class);
        scanner = ScannerStandIn.plugIn(app, "HU20A0012345678");
        manager.requestPermission(scanner.device(), PendingIntent.getBroadcast(app, 0, new Intent("test.USB_PERMISSION"), 0));
        // Idling the main looper delivers the permission result before the test body opens the
        // device.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void capturesReadsSerialStoresHashAndCloses() {
        JSGFPLib sdk = new JSGFPLib(manager, app.getFilesDir().getPath());
        assertEquals(0L, sdk.a(255L));
        assertEquals(0L, sdk.b(255L));
        byte[] freshPassword = new byte[16];
        // Sixteen 0xff bytes, the password passed to each capture call.
        Arrays.fill(freshPassword, (byte) 0xff);
        a_2 info = new a_2();
        assertEquals(0L, sdk.a(info));
        assertEquals(252, info.d);
        assertEquals(330, info.e);
        byte[] image = new byte[info.d * info.e];
        int[] quality = {0};
        sdk.a(true);
        assertEquals(0L, sdk.a(image, freshPassword));
        sdk.GetImageQuality(info.d, info.e, image, quality);
        assertTrue("quality " + quality[0], quality[0] >= 50);
        // With the finger lifted the capture call still returns 0, so only the quality score
        // (below 10 rather than at least 50) tells the two frames apart.
        scanner.fingerOn = false;
        assertEquals(0L, sdk.a(image, freshPassword));
        sdk.GetImageQuality(info.d, info.e, image, quality);
        assertTrue("quality " + quality[0], quality[0] < 10);

        byte[] serial = new byte[16];
        assertEquals(0L, sdk.a(serial));
        // The 16-byte buffer is trimmed before comparing, so padding after the 15-character serial
        // does not matter.
        assertEquals("HU20A0012345678", new String(serial, StandardCharsets.US_ASCII).trim());
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 0x5a);
        assertEquals(0L, sdk.c(hash));
        // The 32 bytes must land at flash offsets 16 to 47, the same place CaptureTest plants
        // another serial's hash.
        assertArrayEquals(hash, Arrays.copyOfRange(scanner.flash(), 16, 48));
        byte[] back = new byte[32];
        assertEquals(0L, sdk.b(back));
        assertArrayEquals(hash, back);
        assertEquals(0L, sdk.a());
    }

    /**
     * The raw frame is the glass seen through the window (x 440, width 366, read in whole 512-byte
     * packets), each row mirrored back; green Bayer sites keep the glass's value, the others take their
     * green neighbours'.
     */
    @Test
    public void rawImageShowsTheWindowUnmirrored() {
        Fdu07ISensor sensor = new Fdu07ISensor();
        sensor.attach(manager, scanner.device());
        assertEquals(0L, sensor.openDevice(255L));
        // The buffer is sized for the whole 1280x480 raw area, while the reported size is the
        // 366x480 window.
        byte[] raw = new byte[1280 * 480];
        int[] width = {0};
        int[] height = {0};
        assertEquals(0L, sensor.getRawImage(raw, false, width, height, null));
        assertEquals(366, width[0]);
        assertEquals(480, height[0]);
        long offGreen = 0;
        for (int row = 0; row < 480; row++)
            for (int col = 0; col < 366; col++) {
                int glass = scanner.glass(440 + col, row);
                int gray = raw[row * 366 + col] & 0xff;
                // Sites where row + col is odd must match the glass exactly; the other sites only
                // add to the error sum.
                if ((row + col) % 2 == 1)
                    assertEquals(glass, gray);
                else
                    offGreen += Math.abs(glass - gray);
            }
        // Each 366-pixel row has 183 non-green sites, times 480 rows, so this bound keeps their
        // mean absolute error under 8 grey levels.
        assertTrue("red and blue sites off by " + offGreen / (183 * 480), offGreen < 8 * 183 * 480);
    }
}
