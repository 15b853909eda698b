package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Base of the scanner drivers: the USB handle over android.hardware.usb and the scanner's own
 * control requests. Control transfers return 0 on success and nonzero otherwise.
 */
public abstract class BaseSensor
{
    /** USB request types: vendor request, host to device and device to host. */
    public static final int TYPE_OUT = 0x40;
    public static final int TYPE_IN = 0xC0;

    /** Vendor request codes the scanner answers. */
    public static final int REQ_FRAME_START = 1;        // startFrame(false): arms one frame for bulk reads
    public static final int REQ_FINISH_TRANSFER = 2;    // ends the frame transfer
    public static final int REQ_FRAME_START_DUMP = 3;   // startFrame(true): arms one frame, dump mode
    public static final int REQ_DEVICE_STATUS = 5;      // checkDeviceStatus, value 1: applies the frame settings
    public static final int REQ_ENABLE_SENSOR = 6;      // value 1 light on, 0 off
    public static final int REQ_SET_DATA_MODE = 7;      // value 1 data mode on, 0 off
    public static final int REQ_FLASH_BLOCK = 8;        // index = flash address (8192 + offset); OUT writes, IN reads
    public static final int REQ_READ_STATUS = 16;       // IN, 2 bytes little endian: device status word
    public static final int REQ_SENSOR_STATUS = 18;     // IN, 4 bytes little endian: sensor version
    public static final int REQ_PING = 20;
    public static final int REQ_FINGER_PRESENT = 22;    // IN, 4 bytes: first byte 0 finger present, 1 none
    public static final int REQ_WRITE_REGISTER = 34;    // index = register, value = delay, 1 data byte

    static final int TIMEOUT = 2000;

    /** The USB side of the scanner: its connection, claimed interface and bulk IN endpoint. */
    public static class UsbHandle
    {
        private final UsbManager manager;
        private final UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint bulkIn;

        UsbHandle(UsbManager manager, UsbDevice device)
        {
            this.manager = manager;
            this.device = device;
        }

        /** Opens the device and claims its first interface; 0 on success, 2 otherwise. */
        public long open()
        {
            close();
            if(manager == null || device == null || device.getInterfaceCount() == 0)
                return 2L;
            try
            {
                connection = manager.openDevice(device);
            }
            catch(SecurityException e)
            {
                Logger.log("ValdaTor.Driver.BaseSensor", "openDevice: " + e.getMessage());
                connection = null;
            }
            if(connection == null)
                return 2L;
            usbInterface = device.getInterface(0);
            for(int i = 0; i < usbInterface.getEndpointCount(); i++)
            {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    bulkIn = endpoint;
            }
            if(bulkIn == null || !connection.claimInterface(usbInterface, true))
            {
                close();
                return 2L;
            }
            return 0L;
        }

        public void close()
        {
            if(connection != null)
            {
                connection.releaseInterface(usbInterface);
                connection.close();
            }
            connection = null;
            bulkIn = null;
        }

        public UsbDevice getDevice()
        {
            return device;
        }

        /** 0 when all length bytes were moved, -1 otherwise (also when the device is not open). */
        public int controlTransfer(int requestType, int request, int value, int index, byte buffer[], int length)
        {
            if(connection == null)
                return -1;
            int moved = connection.controlTransfer(requestType, request, value, index, buffer, length, TIMEOUT);
            return moved == length ? 0 : -1;
        }

        /** The count read from the bulk IN endpoint, negative on error. */
        public int bulkRead(int length, byte buffer[])
        {
            if(connection == null)
                return -1;
            return connection.bulkTransfer(bulkIn, buffer, length, TIMEOUT);
        }
    }

    protected boolean opened;
    protected long result;
    private UsbHandle usbHandle;

    /** How the SDK hands the sensor its UsbManager and device; open() then opens it. */
    public void attach(UsbManager manager, UsbDevice device)
    {
        if(usbHandle != null)
            usbHandle.close();
        usbHandle = device == null ? null : new UsbHandle(manager, device);
    }

    /** null until attach. */
    public UsbHandle getHandle()
    {
        return usbHandle;
    }

    private long request(int request, int value)
    {
        if(usbHandle == null || usbHandle.controlTransfer(TYPE_OUT, request, value, 0, null, 0) != 0)
            return 2L;
        return 0L;
    }

    private long readWord(int request, byte buffer[])
    {
        if(usbHandle == null || usbHandle.controlTransfer(TYPE_IN, request, 0, 0, buffer, buffer.length) != 0)
            return -1L;
        long word = 0L;
        for(int i = buffer.length - 1; i >= 0; i--)
            word = word << 8 | (buffer[i] & 0xff);
        return word;
    }

    public long setDataMode(boolean on)
    {
        return request(REQ_SET_DATA_MODE, on ? 1 : 0);
    }

    /** The device status word, 0 when it cannot be read. */
    public long readStatus()
    {
        long status = readWord(REQ_READ_STATUS, new byte[2]);
        return status < 0L ? 0L : status;
    }

    public long finishTransfer()
    {
        return request(REQ_FINISH_TRANSFER, 0);
    }

    /** Light on or off. */
    public long enableSensor(boolean on)
    {
        return request(REQ_ENABLE_SENSOR, on ? 1 : 0);
    }

    public long getSensorStatus(SensorStatus status)
    {
        long version = readWord(REQ_SENSOR_STATUS, new byte[4]);
        if(version < 0L)
            return 2L;
        status.version = (int)version;
        return 0L;
    }

    public abstract long setBrightnessIndex(int index, boolean store);

    public abstract long readBlockRange(int offset, byte buffer[], int size, boolean write);

    public abstract long openDevice(long openFlags);

    public abstract long setBrightness(long val, long val1);

    public abstract long getDeviceInfo(SensorConfig info);

    public abstract long getImage(byte buffer[]);

    public abstract long readChunk(byte buffer[], int size, boolean write);

    public abstract long readImageSize(byte buffer[], boolean processed, boolean dump, int width[], int height[], boolean processedOut[]);

    public abstract long getRawImage(byte buffer[], boolean processed, int width[], int height[], boolean processedOut[]);

    public abstract long getFingerState(boolean present[]);

    public abstract long closeSensor();

    public abstract long closeDevice();

    protected abstract long writeBrightness(long exposure);

    public abstract long applyFrameSettings();

    public abstract long checkFingerState(boolean flag[]);

    public abstract long resetSensor();
}
