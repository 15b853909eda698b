package ValdaTor.Driver;

/** Filled by BaseSensor.getSensorStatus. */
public class SensorStatus
{
    public int version;
}
