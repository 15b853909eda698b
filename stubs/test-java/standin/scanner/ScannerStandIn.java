/*
 * Stand-in for the HU20 fingerprint scanner (a USB device; not available here), at the USB boundary:
 * the UsbDevice that UsbManager lists, answering the control and bulk transfers of
 * ValdaTor.Driver.Fdu07ISensor / BaseSensor (codes in BaseSensor). It keeps the registers written
 * (paged by register 254; the frame window comes from them), its flash (8192 + offset), and sends a
 * 1280x480 Bayer frame window by bulk IN: a fingerprint-like ridge pattern with ridge endings and
 * forks while a finger is on the glass, a blank (uniform) frame without. The optics mirror the
 * glass, so a frame row runs from the right edge of the glass to the left.
 * Reached through ShadowScannerUsbManager and ShadowScannerUsbConnection.
 */
package standin.scanner;

import static org.robolectric.Shadows.shadowOf;

import ValdaTor.Driver.BaseSensor;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;

public class ScannerStandIn
{
    public static final int PRODUCT_ID = 8707;
    public static final int VENDOR_ID = 0x16d0;
    public static final int RAW_WIDTH = 1280;
    public static final int RAW_HEIGHT = 480;
    /** Flash from address 8192 up to the 16-bit address limit. */
    public static final int FLASH_BASE = 8192;
    public static final int FLASH_SIZE = 65536 - FLASH_BASE;
    /** The status word readStatus gets and the sensor version getSensorStatus gets. */
    public static final int STATUS = 0x2203;
    public static final int VERSION = 0x0107;
    /** Gray level of the glass with nothing on it. */
    public static final int BLANK = 210;

    public volatile boolean fingerOn = true;
    public volatile boolean grantPermission = true;

    private static ScannerStandIn plugged;

    private final UsbDevice device;
    private final byte flash[] = new byte[FLASH_SIZE];
    private final int registers[][] = new int[256][256];
    private int page;
    private byte frame[];
    private int framePosition;

    private ScannerStandIn(String serial)
    {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "HU20", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "HU20", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "ValdaTor", "HU20", "1.07", new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return serial; }
                });
        Arrays.fill(flash, (byte)0xff);
        byte name[] = serial.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(flash, 0, 16, (byte)0);
        System.arraycopy(name, 0, flash, 0, Math.min(16, name.length));
    }

    /** Adds a fresh scanner (flash 0xFF but for the serial) to UsbManager, without permission. */
    public static ScannerStandIn plugIn(Context context, String serial)
    {
        ScannerStandIn scanner = new ScannerStandIn(serial);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(scanner.device, false);
        plugged = scanner;
        return scanner;
    }

    /** The plugged scanner while UsbManager lists it, else null. */
    public static ScannerStandIn current()
    {
        ScannerStandIn scanner = plugged;
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        if(scanner == null || !manager.getDeviceList().containsKey(scanner.device.getDeviceName()))
            return null;
        return scanner;
    }

    public void unplug(Context context)
    {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        if(plugged == this)
            plugged = null;
    }

    public UsbDevice device()
    {
        return device;
    }

    public byte[] flash()
    {
        return flash;
    }

    /** Requests in BaseSensor; returns the bytes moved, -1 (stall) for what the scanner does not know. */
    synchronized int controlTransfer(int requestType, int request, int value, int index, byte buffer[], int offset, int length)
    {
        boolean in = (requestType & UsbConstants.USB_DIR_IN) != 0;
        switch(in ? -request : request)
        {
        case BaseSensor.REQ_WRITE_REGISTER:
            if(length < 1)
                return -1;
            if((index & 0xff) == 254)
                page = buffer[offset] & 0xff;
            else
                registers[page][index & 0xff] = buffer[offset] & 0xff;
            return length;
        case BaseSensor.REQ_FRAME_START:
        case BaseSensor.REQ_FRAME_START_DUMP:
            frame = render();
            framePosition = 0;
            return length;
        case BaseSensor.REQ_FINISH_TRANSFER:
            frame = null;
            return length;
        case BaseSensor.REQ_DEVICE_STATUS:
        case BaseSensor.REQ_ENABLE_SENSOR:
        case BaseSensor.REQ_SET_DATA_MODE:
        case BaseSensor.REQ_PING:
            return length;
        case BaseSensor.REQ_FLASH_BLOCK:
        case -BaseSensor.REQ_FLASH_BLOCK:
        {
            int address = (index & 0xffff) - FLASH_BASE;
            if(address < 0 || address + length > FLASH_SIZE)
                return -1;
            if(in)
                System.arraycopy(flash, address, buffer, offset, length);
            else
                System.arraycopy(buffer, offset, flash, address, length);
            return length;
        }
        case -BaseSensor.REQ_FINGER_PRESENT:
            return answer(buffer, offset, length, fingerOn ? 0 : 1);
        case -BaseSensor.REQ_READ_STATUS:
            return answer(buffer, offset, length, STATUS);
        case -BaseSensor.REQ_SENSOR_STATUS:
            return answer(buffer, offset, length, VERSION);
        default:
            return -1;
        }
    }

    private static int answer(byte buffer[], int offset, int length, int value)
    {
        for(int i = 0; i < length; i++)
            buffer[offset + i] = (byte)(i < 4 ? value >> 8 * i : 0);
        return length;
    }

    /**
     * Bulk IN hands out the armed frame, padded to 512-byte packets: a read that is not a whole
     * number of packets while more data waits overflows (-1), as on USB; no frame armed times out.
     */
    synchronized int bulkTransfer(UsbEndpoint endpoint, byte buffer[], int offset, int length)
    {
        if(endpoint.getDirection() != UsbConstants.USB_DIR_IN)
            return length;
        if(frame == null || framePosition >= frame.length)
            return -1;
        int left = frame.length - framePosition;
        if(length % 512 != 0 && left > length)
            return -1;
        int count = Math.min(length, left);
        System.arraycopy(frame, framePosition, buffer, offset, count);
        framePosition += count;
        return count;
    }

    synchronized void close()
    {
        frame = null;
    }

    private int register(int page, int high, int low)
    {
        return registers[page][high] << 8 | registers[page][low];
    }

    /** The window the registers set (x from page 0 registers 11/12, y 9/10, width and height + 1 on page 1). */
    private byte[] render()
    {
        int x = register(0, 11, 12);
        int y = register(0, 9, 10);
        int width = register(1, 151, 152);
        int height = register(1, 149, 150) - 1;
        if(width <= 0 || height <= 0)
            return new byte[0];
        byte data[] = new byte[(width * height + 511) / 512 * 512];
        for(int row = 0; row < height; row++)
            for(int col = 0; col < width; col++)
            {
                int gray = glass(RAW_WIDTH - 1 - (x + col), y + row);
                // Bayer sites: green where col + row is even, red on even rows, blue on odd rows
                if(((col + row) & 1) != 0)
                    gray = (row & 1) == 0 ? 90 + gray * 3 / 5 : gray / 2;
                data[row * width + col] = (byte)gray;
            }
        return data;
    }

    /** Ridge period on the glass in raw pixels (about 9 output pixels at 500 dpi). */
    static final double PERIOD = 13.0;
    /** Where ridges end or fork: x, y and the turn of the ridge phase around the point. */
    static final int MINUTIAE[][] = {
        {560, 110, 1}, {690, 140, -1}, {525, 215, -1}, {735, 225, 1}, {585, 300, 1},
        {700, 330, -1}, {545, 400, -1}, {660, 420, 1}, {625, 60, -1}, {610, 455, 1}
    };

    /**
     * The gray level the glass shows at column u, row v of the raw area, as seen from the finger's
     * side: dark ridges, circling a core, inside an elliptical finger print; BLANK elsewhere or
     * without a finger; 0 outside the raw area.
     */
    public int glass(int u, int v)
    {
        if(u < 0 || v < 0 || u >= RAW_WIDTH || v >= RAW_HEIGHT)
            return 0;
        double du = u - 623.0;
        double dv = v - 270.0;
        double inside = (1.0 - Math.hypot(du / 165.0, dv / 255.0)) * 20.0;
        if(!fingerOn || inside <= 0.0)
            return BLANK;
        double phase = 2.0 * Math.PI * Math.hypot(u - 623.0, v - 230.0) / PERIOD;
        for(int m[] : MINUTIAE)
            phase += m[2] * Math.atan2(v - m[1], u - m[0]);
        double ridge = 128.0 + 92.0 * Math.cos(phase);
        double weight = Math.min(1.0, inside);
        return (int)Math.round(BLANK * (1.0 - weight) + ridge * weight);
    }
}
