/*
 * Stand-in for the scanner's native library jnisgfdu07 (not available here): the natives of
 * ValdaTor.Driver.Fdu07ISensor. Built by gcc into <build>/native/libjnisgfdu07.so.
 * - jniInitDevice keeps the capture window (from UsbTransport's config data) and the output size;
 * - Bayer2GrayConvertGreen turns a raw Bayer frame into gray from its green sites, in place
 *   (green where x + y is even, counted from the window's first pixel);
 * - jniDoModify scales the gray window into the output image (bilinear);
 * - the brightness utilities give the default exposure and a 101-step exposure range.
 */
#include <jni.h>
#include <stdint.h>

#define DEFAULT_EXPOSURE 500

static struct {
    int created;
    int windowWidth, windowHeight;
    int outputWidth, outputHeight;
} sensor;

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu07ISensor_jniIsensor_1Create(JNIEnv *env, jobject self)
{
    sensor.created = 1;
    sensor.windowWidth = sensor.windowHeight = 0;
    sensor.outputWidth = sensor.outputHeight = 0;
    return 1;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu07ISensor_jniIsensor_1Terminate(JNIEnv *env, jobject self)
{
    sensor.created = 0;
    return 0;
}

static int le16(const jbyte *data, int i)
{
    return (data[2 * i] & 0xff) | (data[2 * i + 1] & 0xff) << 8;
}

/* config: UsbTransport.getConfigData() (window x, y, width, height, ... as 16-bit little endian). */
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu07ISensor_jniInitDevice(JNIEnv *env, jobject self,
        jbyteArray config, jint deviceType, jlong dpi, jint contrast, jint brightness, jlong exposure, jint gain,
        jlong windowX, jlong windowY, jint imageSize, jint imageWidth, jint imageHeight,
        jint outputSize, jint outputWidth, jint outputHeight, jint reserved1, jint reserved2)
{
    if (!sensor.created || config == NULL || (*env)->GetArrayLength(env, config) < 8)
        return 3;
    jbyte data[8];
    (*env)->GetByteArrayRegion(env, config, 0, 8, data);
    int x = le16(data, 0), y = le16(data, 1), width = le16(data, 2), height = le16(data, 3);
    if (width <= 0 || height <= 0 || x + width > imageWidth || y + height > imageHeight
            || outputWidth <= 0 || outputHeight <= 0 || outputWidth * outputHeight != outputSize)
        return 3;
    sensor.windowWidth = width;
    sensor.windowHeight = height;
    sensor.outputWidth = outputWidth;
    sensor.outputHeight = outputHeight;
    return 0;
}

JNIEXPORT void JNICALL Java_ValdaTor_Driver_Fdu07ISensor_Bayer2GrayConvertGreen(JNIEnv *env, jobject self,
        jint width, jint height, jbyteArray image)
{
    if (image == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, image) < (jlong)width * height)
        return;
    jbyte *p = (*env)->GetPrimitiveArrayCritical(env, image, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = (y + 1) & 1; x < width; x += 2) {   /* the red and blue sites */
            int sum = 0, n = 0;
            if (x > 0) { sum += p[y * width + x - 1] & 0xff; n++; }
            if (x + 1 < width) { sum += p[y * width + x + 1] & 0xff; n++; }
            if (y > 0) { sum += p[(y - 1) * width + x] & 0xff; n++; }
            if (y + 1 < height) { sum += p[(y + 1) * width + x] & 0xff; n++; }
            p[y * width + x] = (jbyte)(n ? (sum + n / 2) / n : 0);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, image, p, 0);
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu07ISensor_jniDoModify(JNIEnv *env, jobject self,
        jbyteArray source, jbyteArray target)
{
    int sw = sensor.windowWidth, sh = sensor.windowHeight, ow = sensor.outputWidth, oh = sensor.outputHeight;
    if (source == NULL || target == NULL || sw <= 0 || ow <= 0
            || (*env)->GetArrayLength(env, source) < sw * sh || (*env)->GetArrayLength(env, target) < ow * oh)
        return 3;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, source, NULL);
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, target, NULL);
    for (int oy = 0; oy < oh; oy++) {
        double fy = (oy + 0.5) * sh / oh - 0.5;
        if (fy < 0) fy = 0;
        int y0 = (int)fy, y1 = y0 + 1 < sh ? y0 + 1 : y0;
        double wy = fy - y0;
        for (int ox = 0; ox < ow; ox++) {
            double fx = (ox + 0.5) * sw / ow - 0.5;
            if (fx < 0) fx = 0;
            int x0 = (int)fx, x1 = x0 + 1 < sw ? x0 + 1 : x0;
            double wx = fx - x0;
            double top = (src[y0 * sw + x0] & 0xff) * (1 - wx) + (src[y0 * sw + x1] & 0xff) * wx;
            double bottom = (src[y1 * sw + x0] & 0xff) * (1 - wx) + (src[y1 * sw + x1] & 0xff) * wx;
            dst[oy * ow + ox] = (jbyte)(int)(top * (1 - wy) + bottom * wy + 0.5);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, target, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, source, src, JNI_ABORT);
    return 0;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu07ISensor_jniBrightnessUtilGetDefaultExposure(JNIEnv *env, jobject self,
        jint x, jint y)
{
    return DEFAULT_EXPOSURE;
}

/*
 * range[0..100]: exposures rising evenly from a floor (a fifth of the default exposure plus the
 * frame read time in ms, at most 100) to exposureLimit. Rejects negative start points and a limit
 * too low for 101 increasing values.
 */
JNIEXPORT jboolean JNICALL Java_ValdaTor_Driver_Fdu07ISensor_jniBrightnessUtilGetBrightnessRange(JNIEnv *env, jobject self,
        jint x, jint y, jint readTime, jint exposureLimit, jintArray range)
{
    if (x < 0 || y < 0 || readTime < 0 || range == NULL || (*env)->GetArrayLength(env, range) < 101)
        return JNI_FALSE;
    int low = DEFAULT_EXPOSURE / 5 + (readTime < 100 ? readTime : 100);
    if (exposureLimit < low + 100)
        return JNI_FALSE;
    jint values[101];
    for (int k = 0; k <= 100; k++)
        values[k] = low + (jint)((int64_t)(exposureLimit - low) * k / 100);
    (*env)->SetIntArrayRegion(env, range, 0, 101, values);
    return JNI_TRUE;
}
