package ValdaTor.Driver;

/**
 * The scanner's frame geometry: the capture window inside the 1280x480 raw area (x counted in the
 * mirrored image the driver produces, see Fdu07ISensor.setFrameWindow), the exposure limit and the
 * default gain, and the same as config data for the native library's jniInitDevice.
 */
public class UsbTransport
{
    public static class FrameBounds
    {
        public static class Window
        {
            public int x;
            public int y;
            public int width;
            public int height;
        }

        public final Window window = new Window();
        public short exposureLimit;
        public int defaultGain;
    }

    /** 366x480 raw pixels scale to the 252x330 output at 500 dpi. */
    static final int WINDOW_X = 440;
    static final int WINDOW_Y = 0;
    static final int WINDOW_WIDTH = 366;
    static final int WINDOW_HEIGHT = 480;
    static final short EXPOSURE_LIMIT = 2000;
    static final int DEFAULT_GAIN = 72;

    private final BaseSensor sensor;
    private final long exposure;
    private final FrameBounds bounds = new FrameBounds();

    public UsbTransport(BaseSensor sensor, long exposure)
    {
        this.sensor = sensor;
        this.exposure = exposure;
        bounds.window.x = WINDOW_X;
        bounds.window.y = WINDOW_Y;
        bounds.window.width = WINDOW_WIDTH;
        bounds.window.height = WINDOW_HEIGHT;
        bounds.exposureLimit = EXPOSURE_LIMIT;
        bounds.defaultGain = DEFAULT_GAIN;
    }

    /** found[0] tells whether the scanner answers; returns the same. */
    public boolean open(boolean found[])
    {
        found[0] = sensor.getSensorStatus(new SensorStatus()) == 0L;
        return found[0];
    }

    /**
     * 16 bytes, little endian: window x, y, width, height, exposure limit, default gain (16 bits
     * each), then the exposure (32 bits).
     */
    public byte[] getConfigData()
    {
        int values[] = {
            bounds.window.x, bounds.window.y, bounds.window.width, bounds.window.height, bounds.exposureLimit, bounds.defaultGain,
            (int)(exposure & 0xffff), (int)(exposure >> 16 & 0xffff)
        };
        byte data[] = new byte[16];
        for(int i = 0; i < values.length; i++)
        {
            data[2 * i] = (byte)values[i];
            data[2 * i + 1] = (byte)(values[i] >> 8);
        }
        return data;
    }

    public FrameBounds getFrameBounds()
    {
        return bounds;
    }
}
