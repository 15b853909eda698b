/*
 * Drives a USB image sensor through control transfers (register writes, frame start, status, ping
 * and flash-block transfers) and bulk reads. Native code handles device creation, brightness
 * ranges, Bayer2GrayConvertGreen and jniDoModify. The constructor creates the native object and
 * sizes the image buffers. openDevice opens the handle, accepts only product id 8707 and runs
 * initDevice, which programs registers, opens the transport, fills brightnessTable, derives
 * gainTable and builds the frame header and processor. A capture goes from readFrameData through
 * conversion and horizontal mirroring in rawBuffer, then to a copy or jniDoModify into the
 * caller's buffer. The shared result field holds the status of the latest control transfer.
 */
package ValdaTor.Driver;


public class Fdu07ISensor extends BaseSensor
{
    /**
     * Device identity captured by openDevice before initialization. status decides how
     * computeExposure obtains the read time and whether setExposure writes registers itself.
     * initMembers sets deviceIndex to -1.
     */
    private class DeviceInfo
    {

        byte buffer[];
        long status;
        long vendorId;
        long productId;
        int deviceIndex;

        private DeviceInfo()
        {
            buffer = null;
            status = 0L;
            vendorId = 0L;
            productId = 0L;
            deviceIndex = 0;
            buffer = new byte[16];
        }

    }

    /**
     * Holds the bulk chunk size that readFrameData hands to readBytes; initMembers and the
     * constructor both set it to 76800 bytes.
     */
    private class FrameSize
    {

        int size;

        private FrameSize()
        {
            size = 0;
        }

    }

    /**
     * Holds the value writeRegister passes as the third argument of every register transfer. The
     * constructor sets it to 55; closeSensor drops it, after which writeRegister cannot be called.
     */
    private class TimingSettings
    {

        int delay;

        private TimingSettings()
        {
            delay = 0;
        }

    }

    /**
     * imageWidth and imageHeight describe the raw frame held in rawBuffer. outputWidth and
     * outputHeight describe the processed image, and outputBuffer and workBuffer are sized to it.
     * applyConfig derives both sizes from the dimensions, and applyFrameBounds later replaces the
     * raw window.
     */
    private class ImageConfig
    {

        int deviceType;
        long dpi;
        int contrast;
        int brightness;
        long exposure;
        int gain;
        long windowX;
        long windowY;
        int imageSize;
        int imageWidth;
        int imageHeight;
        byte rawBuffer[];
        int outputSize;
        int outputWidth;
        int outputHeight;
        byte outputBuffer[];
        byte workBuffer[];
        int reserved1;
        int reserved2;

        private ImageConfig()
        {
            deviceType = 0;
            dpi = 0L;
            contrast = 0;
            brightness = 0;
            exposure = 0L;
            gain = 0;
            windowX = 0L;
            windowY = 0L;
            imageSize = 0;
            imageWidth = 0;
            imageHeight = 0;
            rawBuffer = null;
            outputSize = 0;
            outputWidth = 0;
            outputHeight = 0;
            outputBuffer = null;
            workBuffer = null;
            reserved1 = 0;
            reserved2 = 0;
        }

    }

    public Fdu07ISensor()
    {
        super();
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter Fdu07ISensor()");
        // The native sensor object is created before any member is initialized, and its value is
        // kept in handle.
        handle = openSensor();
        // initMembers resets startY to 0 and recreates frameSize, so the values assigned after it
        // are the ones that take effect.
        initMembers();
        startX = 8;
        startY = 6;
        // writeRegister reads timing.delay, so no register write can happen before this
        // assignment.
        timing = new TimingSettings();
        timing.delay = 55;
        frameSize = new FrameSize();
        frameSize.size = 76800;
        ImageConfig config = new ImageConfig();
        config.brightness = 50;
        config.contrast = 0;
        config.gain = 72;
        config.dpi = 500L;
        config.rawBuffer = null;
        config.outputBuffer = null;
        config.imageWidth = 1280;
        config.imageHeight = 480;
        config.outputWidth = 252;
        config.outputHeight = 330;
        // Allocates from these sizes: raw 1280*480 = 614400 bytes, output and work 252*330 = 83160
        // bytes each. imageConfig must already exist, so this stays after initMembers.
        applyConfig(config);
        opened = true;
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit Fdu07ISensor()");
    }

    /**
     * Fills brightnessTable (101 entries, index 0..100) for window start (x, y). It writes the
     * native default exposure, then gets a read time in milliseconds: 60 when deviceInfo.status
     * masked with 0xf000 equals 12288, otherwise measured by timing one frame. Native code then
     * builds the range from that time and the transport's exposure limit. Returns 0, the failing
     * write or measurement status, or 3 when the range call fails. lastExposure gets the read time
     * even on failure.
     */
    private long computeExposure(int x, int y)
    {
        long readTime[] = {
            0L
        };
        int range[] = new int[101];
        long status = writeExposure(jniBrightnessUtilGetDefaultExposure(x, y));
        if(status == 0L)
        {
            if((deviceInfo.status & 0xf000L) == 12288L)
                readTime[0] = 60L;
            else
                status = measureReadTime(readTime);
        }
        if(status == 0L)
        {
            // Limits above 2500 are replaced by 500 rather than clamped to 2500; e.g. 3000 becomes
            // 500, while 2500 passes unchanged.
            short limit = transport.getFrameBounds().exposureLimit;
            if(limit > 2500)
                limit = 500;
            if(jniBrightnessUtilGetBrightnessRange(x, y, (int)readTime[0], limit, range))
            {
                // When the native call fails, the table is left untouched, so the earlier values
                // stay in use.
                for(int k = 0; k <= 100; k++)
                    brightnessTable[k] = range[k];

            } else
            {
                status = 3L;
            }
        }
        lastExposure = readTime[0];
        return status;
    }

    /**
     * Writes the high byte to register 48, then the low byte to register 49; e.g. 4660 (0x1234)
     * sends 18, then 52. When forceRegisters is set or deviceInfo.status is below 8707, the writes
     * happen here; otherwise writeBrightness does the same pair. Either way the second write is
     * skipped if the first fails, and bits above 16 are dropped.
     */
    private long setExposure(long exposure, boolean forceRegisters)
    {
        long status = 0L;
        if(forceRegisters || deviceInfo.status < 8707L)
        {
            byte low = (byte)(255L & exposure);
            byte high = (byte)((0xffffL & exposure) >> 8);
            status = writeRegister(48, high);
            if(status == 0L)
                status = writeRegister(49, low);
        } else
        {
            status = writeBrightness(exposure);
        }
        return status;
    }

    /**
     * Copies every scalar setting into imageConfig and allocates fresh buffers. config's own
     * imageSize, outputSize and buffers are ignored, because the sizes are recomputed from width
     * times height. Returns 3 for a null config and 0 otherwise; imageConfig must already exist.
     */
    private long applyConfig(ImageConfig config)
    {
        long status = 0L;
        if(config == null)
        {
            status = 3L;
        } else
        {
            imageConfig.deviceType = config.deviceType;
            imageConfig.dpi = config.dpi;
            imageConfig.contrast = config.contrast;
            imageConfig.brightness = config.brightness;
            imageConfig.exposure = config.exposure;
            imageConfig.gain = config.gain;
            imageConfig.windowX = config.windowX;
            imageConfig.windowY = config.windowY;
            imageConfig.imageSize = config.imageSize;
            imageConfig.imageWidth = config.imageWidth;
            imageConfig.imageHeight = config.imageHeight;
            imageConfig.outputSize = config.outputSize;
            imageConfig.outputWidth = config.outputWidth;
            imageConfig.outputHeight = config.outputHeight;
            imageConfig.reserved1 = config.reserved1;
            imageConfig.reserved2 = config.reserved2;
            imageConfig.outputSize = imageConfig.outputWidth * imageConfig.outputHeight;
            imageConfig.outputBuffer = new byte[imageConfig.outputSize];
            imageConfig.workBuffer = new byte[imageConfig.outputSize];
            imageConfig.imageSize = imageConfig.imageWidth * imageConfig.imageHeight;
            imageConfig.rawBuffer = new byte[imageConfig.imageSize];
        }
        return status;
    }

    /**
     * Fills buffer by repeated bulk reads of at most chunkSize bytes, copying each received chunk
     * at the running offset. The last read asks only for what is left; e.g. 614400 bytes at
     * chunkSize 76800 take eight reads when each returns a full chunk. buffer must hold remaining
     * bytes. A negative read count returns 53 at once, and the bytes already copied stay in
     * buffer.
     */
    private long readBytes(byte buffer[], int remaining, int chunkSize)
    {
        byte chunk[] = new byte[chunkSize];
        int offset = 0;
        do
        {
            if(remaining <= 0)
                break;
            if(remaining < chunkSize)
                chunkSize = remaining;
            int received = getHandle().bulkRead(chunkSize, chunk);
            if(received < 0)
                return 53L;
            for(int i = 0; i < received; i++)
                buffer[i + offset] = chunk[i];

            remaining -= received;
            offset += received;
        } while(true);
        return 0L;
    }

    /**
     * Data mode is switched off again even when the read fails. The in-place conversion runs only
     * on success and uses imageConfig.imageWidth and imageHeight, not length.
     */
    private long readFrame(byte buffer[], long length, boolean dump)
    {
        setDataMode(true);
        long status = readFrameData(buffer, length, dump);
        setDataMode(false);
        if(status == 0L)
            Bayer2GrayConvertGreen(imageConfig.imageWidth, imageConfig.imageHeight, buffer);
        return status;
    }

    /**
     * Reads one raw frame into imageConfig.rawBuffer and mirrors it, then fills buffer. Without
     * modify, the first imageSize bytes are copied, so buffer must hold at least that many. When
     * buffer is rawBuffer itself, as readImageSize passes it, the copy leaves the data as it is.
     */
    private long readImage(byte buffer[], boolean dump, boolean modify)
    {
        int i = 0;
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "ReadImage() dump=" + dump);
        long status = readFrame(imageConfig.rawBuffer, imageConfig.imageSize, dump);
        if(status == 0L)
        {
            flipImage(imageConfig.imageWidth, imageConfig.imageHeight, imageConfig.rawBuffer);
            if(modify)
                jniDoModify(imageConfig.rawBuffer, buffer);
            else
                while(i < imageConfig.imageSize) 
                {
                    buffer[i] = imageConfig.rawBuffer[i];
                    i++;
                }
        }
        return status;
    }

    private long modifyImage(byte source[], byte target[])
    {
        return jniDoModify(source, target);
    }

    private native long jniDoModify(byte source[], byte target[]);

    /**
     * Calls applyFrameSettings twice, then times one frame read with the wall clock in
     * milliseconds. Returns 3 when elapsed is null. Otherwise elapsed[0] is set even if the read
     * failed, and the read status is returned. The frame lands in rawBuffer without conversion or
     * mirroring.
     */
    private long measureReadTime(long elapsed[])
    {
        long status;
        if(elapsed == null)
        {
            status = 3L;
        } else
        {
            applyFrameSettings();
            applyFrameSettings();
            long start = System.currentTimeMillis();
            status = readFrameData(imageConfig.rawBuffer, imageConfig.imageSize, false);
            long duration = System.currentTimeMillis() - start;
            if(fakeDetector != null && !fakeDetector.IsLinedImage(imageConfig.imageWidth, imageConfig.imageHeight, imageConfig.rawBuffer))
            {
            }
            elapsed[0] = duration;
        }
        return status;
    }

    /**
     * Takes the transport's capture window as the raw frame geometry and recomputes imageSize.
     * rawBuffer keeps the size applyConfig allocated, so later reads assume the window is no
     * larger than that.
     */
    private void applyFrameBounds(UsbTransport.FrameBounds bounds)
    {
        imageConfig.windowX = bounds.window.x;
        imageConfig.windowY = bounds.window.y;
        imageConfig.imageWidth = bounds.window.width;
        imageConfig.imageHeight = bounds.window.height;
        imageConfig.imageSize = imageConfig.imageWidth * imageConfig.imageHeight;
    }

    /**
     * index must be in 0..100; any other value throws ArrayIndexOutOfBoundsException.
     */
    private long getBrightness(int index)
    {
        return brightnessTable[index];
    }

    /**
     * Sends val as one byte in a one-byte OUT control transfer addressed by reg. Only the low 8
     * bits survive; e.g. 300 sends 44. The transfer status is stored in result as well as
     * returned.
     */
    private long writeRegister(int reg, int val)
    {
        result = 2L;
        byte[] buf = new byte[4];
        buf[0] = (byte)val;
        result = getHandle().controlTransfer(TYPE_OUT, REQ_WRITE_REGISTER, timing.delay, reg, buf, 1);
        return result;
    }

    /**
     * flag is not read, so this call is the same as setGain(gain).
     */
    private long setGainMode(int gain, boolean flag)
    {
        return setGain(gain);
    }

    /**
     * Requests a frame with startFrame, then bulk-reads it in frameSize.size chunks. buffer must
     * hold the padded length, not just length. Returns 3 for a null buffer.
     */
    private long readFrameData(byte buffer[], long length, boolean dump)
    {
        // Round the transfer length up to a multiple of 512 bytes
        long padded = length + 511L;
        // E.g. length 614400: padded is 614911, remainder 511, aligned 614400. Length 100 gives
        // 512.
        long remainder = padded % 512L;
        long aligned = padded - remainder;
        int readLength = (int)aligned;
        int chunkSize = frameSize.size;
        long status;
        if(buffer == null)
        {
            status = 3L;
        } else
        {
            status = startFrame(dump);
            if(status == 0L)
            {
                long readResult = readBytes(buffer, readLength, chunkSize);
                // finishTransfer runs whenever the frame was started, even after a failed read.
                // Its failure takes precedence, and the read status is reported only when it
                // succeeds.
                status = finishTransfer();
                if(status == 0L)
                    status = readResult;
            }
        }
        return status;
    }

    /**
     * Always returns 0; the stored gain changes only when the gain write succeeds, so callers cannot
     * see a failure.
     */
    public long applyGain(int gain)
    {
        long lastResult = setGain(gain);
        if (lastResult == 0)
            imageConfig.gain = gain;
        return 0L;
    }

    /**
     * Empty; initDevice calls it right after applyFrameBounds, with the same bounds.
     */
    private void onFrameBounds(UsbTransport.FrameBounds bounds){}

    /**
     * Writes the low byte of gain to register 50, then the pairs in registers. The number of pairs
     * written is registers.length / (2 * SensorParams.unitSize), and the loop stops at the first
     * failure. When the loop runs, its status replaces that of the register-50 write.
     */
    private long setGain(int gain)
    {
        byte value = (byte)(gain & 0xff);
        long status = writeRegister(50, value);
        byte registers[][] = new byte[2][2];
        registers[0][0] = -2;
        registers[0][1] = 1;
        registers[1][0] = -80;
        registers[1][1] = value;
        int count = registers.length / (2 * SensorParams.unitSize);
        for(int k = 0; k < count; k++)
        {
            status = writeRegister(registers[k][0], registers[k][1]);
            if(status != 0L)
                break;
        }

        return status;
    }

    /**
     * Reads 4 bytes from the device. Byte 0 equal to 0 sets present[0] true, 1 sets it false, and
     * any other value leaves it unchanged. The byte is checked whatever the transfer status, and
     * present must not be null.
     */
    private long readFingerPresent(boolean present[])
    {
        byte[] buf = new byte[4];
        result = getHandle().controlTransfer(TYPE_IN, REQ_FINGER_PRESENT, 0, 0, buf, 4);
        if(buf[0] == 0)
            present[0] = true;
        else
        if(buf[0] == 1)
            present[0] = false;
        return result;
    }

    /**
     * Both wrappers end in writeBrightness, so the exposure goes to registers 48 and 49.
     */
    private long setExposureValue(long exposure)
    {
        return writeExposure(exposure);
    }

    private long writeExposure(long exposure)
    {
        return writeBrightness(exposure);
    }

    private native boolean jniBrightnessUtilGetBrightnessRange(int x, int y, int readTime, int exposureLimit, int range[]);

    private native long jniBrightnessUtilGetDefaultExposure(int x, int y);

    /**
     * Resets every member to its starting state. brightnessTable gets 101 zeros, gainTable 60
     * entries and tempBuffer 4 zeros. The new ImageConfig has no buffers, so applyConfig must run
     * before any frame read. transport, frameInfo and imageProcessor stay null until initDevice.
     */
    private void initMembers()
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter initMembers()");
        deviceInfo = new DeviceInfo();
        deviceInfo.deviceIndex = -1;
        imageConfig = new ImageConfig();
        deviceConfig = new SensorConfig();
        tempBuffer = new byte[4];
        for(int i = 0; i < 4; i++)
            tempBuffer[i] = 0;

        brightnessTable = new int[101];
        for(int j = 0; j < 101; j++)
            brightnessTable[j] = 0;

        // Only allocated here; computeGainTable fills it during initCapture.
        gainTable = new byte[60];
        smartCapture = true;
        initialized = true;
        busy = false;
        startX = 8;
        // The constructor overrides this with 6 after initMembers returns.
        startY = 0;
        lastExposure = 0L;
        fakeDetector = new FakeDetectFdu07();
        imageProcessor = null;
        mode = 1;
        lastFingerState = false;
        autoGain = true;
        result = 0L;
        transport = null;
        useExposureTable = true;
        // These bound computeGainTable; initCapture replaces startLevel with the transport's
        // default gain.
        startLevel = 72;
        endLevel = 96;
        ready = true;
        frameInfo = null;
        frameSize = new FrameSize();
        frameSize.size = 76800;
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit initMembers()");
    }

    /**
     * Receives the transport config data and every scalar of imageConfig in field order, but none
     * of its buffers.
     */
    private native long jniInitDevice(byte config[], int deviceType, long dpi, int contrast, int brightness, long exposure, int gain,
            long windowX, long windowY, int imageSize, int imageWidth, int imageHeight, int outputSize, int outputWidth, int outputHeight, int reserved1, int reserved2);

    /**
     * Releases the processor and fake detector before dropping them and nulls every table and
     * config. After this the object cannot capture. closeSensor calls it after clearBuffers.
     */
    private void release()
    {
        deviceInfo = null;
        imageConfig = null;
        deviceConfig = null;
        tempBuffer = null;
        brightnessTable = null;
        gainTable = null;
        if(imageProcessor != null)
            imageProcessor.release();
        imageProcessor = null;
        if(fakeDetector != null)
            fakeDetector.release();
        fakeDetector = null;
        frameSize = null;
        System.gc();
    }

    /**
     * Frees the three image buffers but keeps imageConfig itself; with a null imageConfig only the
     * collection request runs.
     */
    private void clearBuffers()
    {
        if(imageConfig != null)
        {
            imageConfig.workBuffer = null;
            imageConfig.outputBuffer = null;
            imageConfig.rawBuffer = null;
        }
        System.gc();
    }

    /**
     * Each step runs only if all before it succeeded. The transport must exist before
     * jniInitDevice reads its config data; applyFrameBounds sets the window that applyFrameWindow
     * programs; a transport that fails to open stops the steps. Results of getDeviceInfo and
     * configureSensor do not affect status.
     */
    private long initDevice()
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter initDevice()");
        long status = initSensorRegisters();
        if(status == 0L)
            getDeviceInfo(deviceConfig);
        if(status == 0L)
        {
            status = createTransport();
            if(status == 0L)
                status = jniInitDevice(transport.getConfigData(), imageConfig.deviceType, imageConfig.dpi, imageConfig.contrast, imageConfig.brightness, imageConfig.exposure, imageConfig.gain, imageConfig.windowX, imageConfig.windowY, imageConfig.imageSize, imageConfig.imageWidth, imageConfig.imageHeight, imageConfig.outputSize, imageConfig.outputWidth, imageConfig.outputHeight, imageConfig.reserved1, imageConfig.reserved2);
            if(status == 0L)
            {
                applyFrameBounds(transport.getFrameBounds());
                onFrameBounds(transport.getFrameBounds());
            }
        }
        if(status == 0L)
            status = applyFrameWindow();
        if(status == 0L)
            status = initCapture();
        if(status == 0L)
            onClose();
        if(status == 0L)
            configureSensor();
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit initDevice()");
        return status;
    }

    /**
     * gain is read before setBrightnessIndex, whose setBrightness may change the stored gain via
     * applyGain; the later calls restore the earlier value. Only the exposure lookup is clamped
     * to index 50 or more.
     */
    private long configureSensor()
    {
        int index = imageConfig.brightness;
        long exposure = brightnessTable[index >= 50 ? index : 50];
        int gain = imageConfig.gain;
        setBrightnessIndex(index, false);
        applyGain(gain);
        setExposure(exposure, true);
        setGainMode(gain, true);
        return 0L;
    }

    /**
     * Builds the transport from deviceConfig.exposure and opens it, returning 2 when open reports
     * failure. transport stays assigned in that case too, and initDevice stops on the nonzero
     * status.
     */
    private long createTransport()
    {
        long status = 0L;
        transport = new UsbTransport(this, deviceConfig.exposure);
        boolean found[] = {
            false
        };
        if(!transport.open(found))
            status = 2L;
        return status;
    }

    /**
     * Order matters. Gain and startLevel come from the transport's default gain before
     * computeGainTable spreads them. computeExposure fills brightnessTable before initFrameHeader
     * samples it. The fake detector is initialized before the processor that wraps it.
     * imageProcessor is created only once, so a later initDevice reuses the existing one.
     */
    private long initCapture()
    {
        imageConfig.gain = transport.getFrameBounds().defaultGain;
        // The cast keeps only the low 8 bits of the default gain, since startLevel is a byte.
        startLevel = (byte)transport.getFrameBounds().defaultGain;
        computeGainTable();
        long status = computeExposure(startX, startY);
        if(status == 0L)
            status = fakeDetector.initialize(this, startX, startY, imageConfig.outputWidth, imageConfig.outputHeight, mode, deviceConfig.exposure, false);
        if(status == 0L)
            status = initFrameHeader();
        if(status == 0L && imageProcessor == null)
            imageProcessor = new FrameProcessor(fakeDetector, frameInfo);
        return status;
    }

    /**
     * Describes a 3-channel output frame. data holds outputSize * 3 bytes, e.g. 252 * 330 = 83160
     * gives 249480, and length adds the header size minus one. points takes every tenth
     * brightnessTable entry (0, 10, ..., 100), so pointCount 11 stays inside the 101-entry table.
     */
    private long initFrameHeader()
    {
        int length = FrameProcessor.FrameHeader.headerSize() + imageConfig.outputSize * 3 - 1;
        frameInfo = new FrameProcessor.FrameHeader();
        frameInfo.data = new byte[imageConfig.outputSize * 3];
        frameInfo.length = length;
        frameInfo.type = 2;
        frameInfo.exposureTime = lastExposure;
        frameInfo.pointCount = 11;
        for(int j = 0; j < frameInfo.pointCount; j++)
            frameInfo.points[j] = brightnessTable[j * 10];

        frameInfo.height = imageConfig.outputHeight;
        frameInfo.width = imageConfig.outputWidth;
        frameInfo.imageSize = imageConfig.outputSize;
        frameInfo.channels = 3;
        return 0L;
    }

    /**
     * Programs the raw window held in imageConfig. The status of the window writes is not passed
     * on, so this always returns 0.
     */
    private long applyFrameWindow()
    {
        setFrameWindow((int)imageConfig.windowX, (int)imageConfig.windowY, imageConfig.imageWidth, imageConfig.imageHeight);
        return 0L;
    }

    private void computeGainTable()
    {
        // Spread the gain values from startLevel to endLevel across the table, highest index first
        float step = ((float)endLevel - (float)startLevel) / 60F;
        // i counts up while j counts down, so gainTable[59] gets startLevel + step and
        // gainTable[0] gets endLevel. E.g. 72 to 96: step is 0.4, gainTable[59] = 72.4 truncated
        // to 72, gainTable[0] = 96.
        int i = 1;
        for(int j = 59; j >= 0; j--)
        {
            gainTable[j] = (byte)(int)((float)startLevel + (float)i * step);
            i++;
        }
    }

    private long initSensorRegisters()
    {
        return initRegisters();
    }

    /**
     * Writes a fixed sequence of register values in order, with register 254 written between
     * groups as setWindowRegister also does. Results of the single writes are ignored and the
     * method always returns 0. It ends by setting the full 1280 x 480 window.
     */
    private long initRegisters()
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "vxdInitSensorReg()");
        writeRegister(242, 0);
        writeRegister(246, 0);
        writeRegister(252, 4);
        writeRegister(247, 1);
        writeRegister(248, 5);
        writeRegister(249, 0);
        writeRegister(250, 128);
        writeRegister(252, 14);
        writeRegister(254, 0);
        writeRegister(3, 5);
        writeRegister(4, 52);
        writeRegister(13, 2);
        writeRegister(14, 212);
        writeRegister(15, 5);
        writeRegister(16, 8);
        writeRegister(24, 2);
        writeRegister(25, 8);
        writeRegister(30, 80);
        writeRegister(31, 128);
        writeRegister(33, 48);
        writeRegister(35, 248);
        writeRegister(37, 16);
        writeRegister(40, 32);
        writeRegister(60, 16);
        writeRegister(61, 14);
        writeRegister(204, 142);
        writeRegister(205, 152);
        writeRegister(207, 112);
        writeRegister(208, 171);
        writeRegister(209, 197);
        writeRegister(216, 60);
        writeRegister(217, 122);
        writeRegister(218, 18);
        writeRegister(219, 80);
        writeRegister(227, 96);
        writeRegister(228, 120);
        writeRegister(254, 1);
        writeRegister(227, 1);
        writeRegister(230, 16);
        writeRegister(128, 80);
        writeRegister(136, 35);
        writeRegister(146, 2);
        writeRegister(148, 3);
        writeRegister(149, 2);
        writeRegister(150, 208);
        writeRegister(151, 5);
        writeRegister(152, 0);
        writeRegister(64, 34);
        writeRegister(67, 3);
        writeRegister(79, 0);
        writeRegister(96, 0);
        writeRegister(97, 128);
        writeRegister(176, 72);
        writeRegister(182, 0);
        writeRegister(254, 2);
        writeRegister(1, 0);
        writeRegister(2, 1);
        writeRegister(3, 2);
        writeRegister(4, 3);
        writeRegister(5, 4);
        writeRegister(6, 5);
        writeRegister(7, 6);
        writeRegister(8, 14);
        writeRegister(9, 22);
        writeRegister(10, 30);
        writeRegister(11, 54);
        writeRegister(12, 62);
        writeRegister(13, 86);
        writeRegister(179, 17);
        writeRegister(180, 34);
        writeRegister(181, 84);
        writeRegister(182, 184);
        writeRegister(183, 96);
        writeRegister(186, 192);
        writeRegister(192, 32);
        writeRegister(193, 45);
        writeRegister(194, 64);
        writeRegister(195, 91);
        writeRegister(196, 128);
        writeRegister(197, 181);
        writeRegister(198, 0);
        writeRegister(199, 106);
        writeRegister(201, 212);
        writeRegister(203, 168);
        writeRegister(205, 80);
        writeRegister(207, 161);
        writeRegister(88, 0);
        writeRegister(90, 4);
        writeRegister(254, 4);
        writeRegister(129, 138);
        writeRegister(254, 3);
        writeRegister(16, 17);
        writeRegister(21, 0);
        writeRegister(64, 1);
        writeRegister(242, 15);
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "vxdInitSensorReg() before SetFrameWindowPos");
        // setFrameWindow mirrors x, giving 1280 - (1280 + 0) = 0 here.
        setFrameWindow(0, 0, 1280, 480);
        return 0L;
    }

    // Mirrors every row of the image horizontally, in place
    int flipImage(int width, int height, byte data[])
    {
        // Returns -1 for null data and 0 otherwise; data must hold at least width * height bytes.
        int status = -1;
        if (data != null) {
            int j = 0;
            byte[] buf = new byte[(width * height)];
            while (j < buf.length) {
                buf[j] = data[j];
                j++;
            }
            for (j = 0; j < height; j++) {
                for (int k = 0; k < width; k++) {
                    int left = (j * width) + k;
                    // right starts one past the row end, and the decrement makes it the mirrored
                    // index; e.g. width 4, row 0: k = 0 reads 3 and k = 3 reads 0. Reading from
                    // the copy in buf keeps already overwritten bytes out of the result.
                    int right = ((j * width) + width) - k;
                    if (right > 0) {
                        right--;
                    }
                    data[left] = buf[right];
                }
            }
            status = 0;
        }
        return status;
    }

    /**
     * Sends a ping request with no data; any nonzero transfer status becomes 2.
     */
    private long pingSensor()
    {
        long status = 0L;
        if(getHandle().controlTransfer(TYPE_OUT, REQ_PING, 0, 0, null, 0) != 0L)
            status = 2L;
        return status;
    }

    private native void Bayer2GrayConvertGreen(int width, int height, byte image[]);

    /**
     * Creates the native sensor object and returns its value; the constructor calls it once.
     */
    public long openSensor()
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter Open()");
        long sensor = jniIsensor_Create();
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit Open()");
        return sensor;
    }


    private native long jniIsensor_Create();

    /**
     * index must be in 0..100. The stored brightness is updated when store is set, even if the write failed.
     */
    @Override
    public long setBrightnessIndex(int index, boolean store)
    {
        // getBrightness turns index into a brightnessTable value, which setBrightness splits into
        // gain and exposure. The device status check runs only after a successful write.
        long status = setBrightness(getBrightness(index), -1L);
        if (status == 0L)
            applyFrameSettings();
        if (store)
            imageConfig.brightness = index;
        return status;
    }

    @Override
    public long readBlockRange(int offset, byte buffer[], int size, boolean write)
    {
        // Same as readBlocks with the given offset; readChunk uses offset 0.
        return readBlocks(offset, buffer, size, write);
    }

    /**
     * Returns 2 without a handle and 61 for any product id other than 8707. Otherwise the returned
     * status is whatever result holds at the end. closeDevice also sets result, so on the paths
     * that close the device it reflects closeDevice.
     */
    @Override
    public long openDevice(long openFlags)
    {
        long status;
        if (getHandle() == null) {
            status = 2L;
            result = 2L;
        } else {
            result = getHandle().open();
            if (result == 0L) {
                // Other product ids return 61 at once, before any initialization, and the handle
                // is closed again.
                if (getHandle().getDevice().getProductId() != 8707) {
                    getHandle().close();
                    status = 61L;
                    result = 61L;
                    return status;
                }
                // Filled before initDevice because computeExposure and setExposure read
                // deviceInfo.status.
                deviceInfo.status = readStatus();
                deviceInfo.vendorId = getHandle().getDevice().getVendorId();
                deviceInfo.productId = getHandle().getDevice().getProductId();
                result = initDevice();
                try {
                    // Waits one second after initialization before the status check below.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                applyFrameSettings();
                if (result != 0L) {
                    closeDevice();
                }
            } else {
                closeDevice();
            }
            // Runs on every path with a handle, including after closeDevice; a failure triggers
            // resetSensor, but the returned status is still result.
            if (applyFrameSettings() != 0L) {
                resetSensor();
            }
            Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit openDevice()");
            status = result;
        }
        return status;
    }

    /**
     * With useExposureTable set, values above brightnessTable[60] are capped to it. The gain then
     * comes from the first of entries 0..59 that val reaches, or stays 72 if none does; lower
     * values keep their exposure and gain 72. E.g. table[0] = 900, table[60] = 400, val = 1000:
     * exposure 400, gain gainTable[0]. imageConfig.exposure stores the uncapped val.
     */
    @Override
    public long setBrightness(long val, long val1)
    {
        boolean found = false;
        long exposure = val;
        long status = 0L;
        if(useExposureTable)
        {
            byte gain = 72;
            long limit = brightnessTable[60];
            if(val > limit)
            {
                exposure = limit;
                found = false;
                // The search stops at the first match, so the lowest index wins.
                for(int i = 0; !found && i < 60; i++)
                    if(val >= brightnessTable[i])
                    {
                        found = true;
                        gain = gainTable[i];
                    }

            } else
            {
                exposure = val;
            }
            status = applyGain(gain);
        }
        // applyGain always returns 0, so status here reflects only the exposure write.
        if(status == 0)
        {
            status = setExposureValue(exposure);
        }
        if(status == 0L)
            imageConfig.exposure = val;
        return status;
    }

    /**
     * brightness and gain report the stored values. version is copied whether or not
     * getSensorStatus succeeds; the result is that of writing info.exposure.
     */
    @Override
    public long getDeviceInfo(SensorConfig info)
    {
        // Product and vendor ids are fixed values rather than those read from the device, and the
        // size reported is the output image, not the raw frame.
        info.productId = 957;
        info.vendorId = 0;
        info.imageHeight = imageConfig.outputHeight;
        info.imageWidth = imageConfig.outputWidth;
        info.contrast = imageConfig.contrast;
        info.brightness = imageConfig.brightness;
        info.gain = imageConfig.gain;
        info.dpi = (int)imageConfig.dpi;
        SensorStatus sensorStatus = new SensorStatus();
        getSensorStatus(sensorStatus);
        info.version = sensorStatus.version;
        long status = writeBrightness(info.exposure);
        info.deviceId = 0;
        return status;
    }

    /**
     * dump selects which start request is sent; any nonzero transfer status becomes 2.
     */
    protected long startFrame(boolean dump)
    {
        long status = 0L;
        int request = REQ_FRAME_START_DUMP;
        if(!dump)
            request = REQ_FRAME_START;
        if(getHandle().controlTransfer(TYPE_OUT, request, 0, 0, null, 0) != 0L)
            status = 2L;
        return status;
    }

    @Override
    public long getImage(byte buffer[])
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "getImage(buffer)");
        // autoGain is passed as the smart-capture switch, and the status is kept in result.
        result = getSmartImage(buffer, autoGain);
        return result;
    }

    @Override
    public long readChunk(byte buffer[], int size, boolean write)
    {
        return readBlocks(0, buffer, size, write);
    }

    /**
     * imageProcessor must exist, which needs a successful initCapture. start, capture and finish
     * run in that order, and finish runs whatever capture returns.
     */
    public long getSmartImage(byte buffer[], boolean useSmartCapture)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter getImage(buffer, bSmartCapture)");
        imageProcessor.start(mode, false);
        long status = imageProcessor.capture(buffer, mode, imageConfig.brightness, imageConfig.exposure, true, smartCapture, useSmartCapture);
        imageProcessor.finish();
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit getImage()");
        return status;
    }

    /**
     * A null buffer returns 3 before any read, and a failed read returns 52. Unprocessed output
     * copies at most buffer.length raw bytes and reports the raw size. Processed output runs
     * jniDoModify and reports the output size. width, height and processedOut are filled only when
     * non-null.
     */
    @Override
    public long readImageSize(byte buffer[], boolean processed, boolean dump, int width[], int height[],
            boolean processedOut[])
    {
        long status;
        if(buffer == null)
        {
            status = 3L;
        } else
        if(readImage(imageConfig.rawBuffer, dump, false) != 0L)
        {
            status = 52L;
        } else
        {
            int imageHeight;
            int imageWidth;
            if(!processed)
            {
                imageWidth = imageConfig.imageWidth;
                imageHeight = imageConfig.imageHeight;
                int count = imageConfig.imageSize;
                if(buffer.length < imageConfig.imageSize)
                    count = buffer.length;
                for(int i = 0; i < count; i++)
                    buffer[i] = imageConfig.rawBuffer[i];

            } else
            {
                imageWidth = imageConfig.outputWidth;
                imageHeight = imageConfig.outputHeight;
                modifyImage(imageConfig.rawBuffer, buffer);
            }
            if(width != null)
                width[0] = imageWidth;
            if(height != null)
                height[0] = imageHeight;
            if(processedOut != null)
                processedOut[0] = processed;
            status = 0L;
        }
        return status;
    }

    @Override
    public long getRawImage(byte buffer[], boolean processed, int width[], int height[], boolean processedOut[])
    {
        // Same as readImageSize with dump off.
        return readImageSize(buffer, processed, false, width, height, processedOut);
    }

    /**
     * Reports the cached lastFingerState without touching the device and returns 3 for a null
     * array; checkFingerState queries the device instead.
     */
    @Override
    public long getFingerState(boolean present[])
    {
        long status;
        if(present == null)
            status = 3L;
        else
            status = 0L;
        if(status == 0L)
            present[0] = lastFingerState;
        return status;
    }

    /**
     * x is mirrored from the right edge of the 1280-wide array; e.g. x 8 and width 252 give 1280 -
     * 260 = 1020. The status check's result is not returned.
     */
    public void setFrameWindow(int x, int y, int width, int height)
    {
        setWindowRegister(1280 - (width + x), y, width, height);
        applyFrameSettings();
    }

    /**
     * Closes the USB handle, frees the image buffers, releases tables and helpers, drops timing
     * and frameSize, and finally terminates the native side, whose status is returned. None of the
     * members can be used afterwards.
     */
    @Override
    public long closeSensor()
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter Close()");
        closeDevice();
        clearBuffers();
        release();
        timing = null;
        frameSize = null;
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit Close()");
        return jniIsensor_Terminate();
    }

    private native long jniIsensor_Terminate();

    /**
     * Empty; initDevice calls it after initCapture succeeds.
     */
    void onClose()
    {
    }

    // Transfers the buffer in chunks of at most 4096 bytes starting at address 8192 + offset
    public long readBlocks(int offset, byte buf[], int size, boolean write)
    {
        long status = 0;
        int done = 0;
        int bytesRead = 0;
        int remaining = size;
        // Set once the last chunk is queued. A size of 0 still makes one zero-length transfer.
        boolean lastChunk = false;
        while (!lastChunk) {
            // With write set, the type is 64 and the chunk is sent from buf; otherwise 192 and the
            // received bytes are copied into buf.
            int reqType = TYPE_IN;
            if (write) {
                reqType = TYPE_OUT;
            }
            // E.g. offset 0 and size 10000 use addresses 8192, 12288 and 16384 with lengths 4096,
            // 4096 and 1808. A size of exactly 4096 makes a single chunk.
            int address = bytesRead + offset + 8192;
            int chunkLength;

            if (remaining > 4096) {
                // Full chunk
                chunkLength = 4096;
                remaining -= 4096;
                bytesRead += 4096;
            } else {
                // Last chunk
                chunkLength = remaining;
                bytesRead += remaining;
                lastChunk = true;
            }
            byte[] data = new byte[chunkLength];
            if (write) {
                for (int i = 0; i < chunkLength; i++) {
                    data[i] = buf[i + done];
                }
            }
            result = getHandle().controlTransfer(reqType, REQ_FLASH_BLOCK, 0, address, data, chunkLength);
            // On failure the loop stops and returns 51, and chunks already transferred stay done.
            if (result != 0) {
                status = 51L;
                break;
            }
            // The chunk is copied back into buf after each successful transfer, for writes as
            // well, so buf then holds what data contains after the transfer.
            for (int i = 0; i < chunkLength; i++) {
                buf[i + done] = data[i];
            }
            done += chunkLength;
        }
        return status;
    }


    /**
     * Returns 2 without a handle. Otherwise it turns the sensor off, closes the handle and sets
     * both status and result to 0.
     */
    @Override
    public long closeDevice()
    {
        long status;
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter closeDevice()");
        if (getHandle() == null) {
            status = 2;
            result = 2;
        } else {
            // The sensor is disabled while the handle is still open, so this must precede close.
            enableSensor(false);
            getHandle().close();
            Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit closeDevice()");
            status = 0;
            result = 0;
        }
        return status;
    }

    /**
     * Sends the high byte of the low 16 bits to register 48, then the low byte to 49. The second
     * write is skipped if the first fails.
     */
    @Override
    protected long writeBrightness(long exposure)
    {
        long status = writeRegister(48, (byte)((exposure & 0xffffL) >> 8));
        if(status == 0L)
            status = writeRegister(49, (byte)(exposure & 255L));
        return status;
    }


    /**
     * Only a device status check; openDevice acts on its 0 or 51 result.
     */
    @Override
    public long applyFrameSettings()
    {
        return checkDeviceStatus();
    }

    /**
     * Queries the device; any nonzero status from readFingerPresent becomes 2.
     */
    @Override
    public long checkFingerState(boolean flag[])
    {
        long status = 0;
        if (readFingerPresent(flag) != 0) {
            status = 2;
        }
        return status;
    }

    /**
     * Pings, rewrites the register sequence (which sets the full 1280 x 480 window), then restores
     * the window held in imageConfig. The ping and register results are ignored, so this always
     * returns 0.
     */
    @Override
    public long resetSensor()
    {
        pingSensor();
        initSensorRegisters();
        return applyFrameWindow();
    }

    /**
     * Writes start and end coordinates as high then low bytes in three groups chosen through
     * register 254. The end values come from the size; e.g. width 252 and height 330 give x end
     * 260, y end 334 and a second y end of 331. In the last group only, the high byte goes to the
     * higher register number.
     */
    void setWindowRegister(int x, int y, int width, int height)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "SetWindowRegister() x=" + x + ",y=" + y
                + ",width=" + width + ",height=" + height);
        int x_end = width + 8;
        int y_end = height + 4;
        int y_end1 = height + 1;
        writeRegister(254, 0);
        writeRegister(9, (byte) (y >> 8));
        writeRegister(10, (byte) (y & 255));
        writeRegister(11, (byte) (x >> 8));
        writeRegister(12, (byte) (x & 255));
        writeRegister(13, (byte) (y_end >> 8));
        writeRegister(14, (byte) (y_end & 255));
        writeRegister(15, (byte) (x_end >> 8));
        writeRegister(16, (byte) (x_end & 255));
        writeRegister(254, 1);
        writeRegister(149, (byte) (y_end1 >> 8));
        writeRegister(150, (byte) (y_end1 & 255));
        writeRegister(151, (byte) (width >> 8));
        writeRegister(152, (byte) (width & 255));
        writeRegister(254, 3);
        writeRegister(67, (byte) (width >> 8));
        writeRegister(66, (byte) (width & 255));
    }

    /**
     * Adds nothing to the inherited finalization.
     */
    @Override
    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    /**
     * Sends a status request with value 1 and no data; any nonzero transfer status becomes 51.
     */
    public long checkDeviceStatus()
    {
        long status = getHandle().controlTransfer(TYPE_OUT, REQ_DEVICE_STATUS, 1, 0, null, 0);
        if(status != 0L)
            status = 51L;
        else
            status = 0L;
        return status;
    }

    /**
     * Loads the native library when the class loads, before any instance exists, since every
     * native method here needs it.
     */
    static 
    {
        System.loadLibrary("jnisgfdu07");
    }

    /**
     * status, vendorId and productId are filled by openDevice before initDevice.
     */
    private DeviceInfo deviceInfo;
    private ImageConfig imageConfig;
    SensorConfig deviceConfig;
    byte tempBuffer[];
    /**
     * Exposure per brightness index 0..100, filled by computeExposure. setBrightness uses entries
     * 0..60, and initFrameHeader every tenth.
     */
    private int brightnessTable[];
    /**
     * 60 gain bytes from computeGainTable; index 0 holds endLevel and the highest index lies
     * nearest startLevel.
     */
    byte gainTable[];

    /**
     * When false, setBrightness writes the requested exposure and leaves gain alone.
     */
    private boolean useExposureTable;
    private byte startLevel;
    private byte endLevel;
    private FakeDetectFdu07 fakeDetector;
    private FrameProcessor imageProcessor;
    private boolean smartCapture;
    private boolean initialized;
    private boolean busy;
    /**
     * Window start passed to computeExposure and the fake detector; the constructor sets (8, 6).
     */
    private int startX;
    private int startY;
    /**
     * Read time in milliseconds from the last computeExposure, copied into frameInfo.exposureTime.
     */
    private long lastExposure;
    private int mode;
    private boolean lastFingerState;
    private boolean autoGain;
    /**
     * Value from the native create call made in the constructor.
     */
    public long handle;
    /**
     * Created by createTransport; supplies config data, frame bounds, the exposure limit and the
     * default gain.
     */
    UsbTransport transport;


    FrameProcessor.FrameHeader frameInfo;
    private boolean ready;
    TimingSettings timing;
    FrameSize frameSize;
}
