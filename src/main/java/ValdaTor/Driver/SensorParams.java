package ValdaTor.Driver;

/** Fixed sensor parameters. */
public class SensorParams
{
    /** Register pairs are written in units of this size (see Fdu07ISensor.setGain). */
    public static int unitSize = 1;
}
