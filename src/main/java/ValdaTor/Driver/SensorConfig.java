/*
 * Plain holder that getDeviceInfo fills with the scanner's identity, image size, imaging settings
 * and exposure.
 */
package ValdaTor.Driver;

/** What getDeviceInfo reports about the scanner. */
public class SensorConfig
{
    public int productId;
    public int vendorId;
    public int imageWidth;
    public int imageHeight;
    public int contrast;
    public int brightness;
    public int gain;
    public int dpi;
    public int version;
    public long exposure;
    public int deviceId;
}
