package ValdaTor.Driver;

/**
 * Runs one capture: reads a frame from the scanner through the sensor the fake detector was
 * initialized with, processed into the output size (252x330).
 */
public class FrameProcessor
{
    /** Describes the output frame (filled by Fdu07ISensor.initFrameHeader). */
    public static class FrameHeader
    {
        public byte data[];
        public int length;
        public int type;
        public long exposureTime;
        public int pointCount;
        public int points[] = new int[11];
        public int height;
        public int width;
        public int imageSize;
        public int channels;

        /** Bytes of the header fields ahead of the data: 9 ints, one long and 11 points. */
        public static int headerSize()
        {
            return 9 * 4 + 8 + 11 * 4;
        }
    }

    private FakeDetectFdu07 fakeDetector;
    private boolean dump;

    public FrameProcessor(FakeDetectFdu07 fakeDetector, FrameHeader frameHeader)
    {
        this.fakeDetector = fakeDetector;
    }

    public void start(int mode, boolean dump)
    {
        this.dump = dump;
    }

    /** Fills buffer (frameHeader.imageSize bytes) with a processed frame; returns the sensor's status. */
    public long capture(byte buffer[], int mode, int brightness, long exposure, boolean processed, boolean smartCapture, boolean useSmartCapture)
    {
        if(buffer == null || fakeDetector == null || fakeDetector.sensor() == null)
            return 3L;
        return fakeDetector.sensor().readImageSize(buffer, processed, dump, null, null, null);
    }

    public void finish()
    {
        dump = false;
    }

    public void release()
    {
        fakeDetector = null;
    }
}
