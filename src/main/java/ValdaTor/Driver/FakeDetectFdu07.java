package ValdaTor.Driver;

/**
 * Fake-finger check of the Fdu07 sensor: a live finger on the glass gives a lined image (ridges),
 * a blank or flat frame does not. Holds the sensor for the frame processor.
 */
public class FakeDetectFdu07
{
    /** Mean difference between horizontal neighbours at or above which an image counts as lined. */
    static final int LINE_CONTRAST = 8;

    private BaseSensor sensor;

    public long initialize(BaseSensor sensor, int x, int y, int width, int height, int mode, long exposure, boolean flag)
    {
        if(sensor == null || width <= 0 || height <= 0)
            return 3L;
        this.sensor = sensor;
        return 0L;
    }

    BaseSensor sensor()
    {
        return sensor;
    }

    public boolean IsLinedImage(int width, int height, byte image[])
    {
        if(image == null || width < 2 || height < 1 || image.length < width * height)
            return false;
        long sum = 0L;
        for(int row = 0; row < height; row++)
            for(int col = 1; col < width; col++)
                sum += Math.abs((image[row * width + col] & 0xff) - (image[row * width + col - 1] & 0xff));
        return sum >= (long)LINE_CONTRAST * height * (width - 1);
    }

    public void release()
    {
        sensor = null;
    }
}
