/*
 * Stand-in for the scanner maker's SDK facade (ValdaTor.FDxSDKPro.JSGFPLib), which can't be had. Only the
 * members the app calls are here, under the names it uses. It reaches the scanner only through the
 * project's driver, ValdaTor.Driver.Fdu07ISensor, and does the real work with served code: the JDK and
 * BouncyCastle for the cryptography, SourceAFIS for the ISO 19794-2 (FMR) templates.
 *
 * Flash (address 8192 + offset): serial at 0 (16 bytes, NUL padded), stored serial hash at 16 (32 bytes),
 * password at 48 (16 bytes); 0xFF bytes when new, so the default password is 16 bytes of 0xFF.
 * Certificate slots 0 to 4 (UIDAI Staging, pre-production, production, device, provider) are kept in
 * filesDir as cert<i>.pem; the device key with the slot 3 certificate in filesDir/device.p12.
 * Auth Data: generateAuth(data) = ASCII of Base64(SHA-256(data)).
 */
package ValdaTor.FDxSDKPro;

import ValdaTor.Driver.Fdu07ISensor;
import ValdaTor.Driver.SensorConfig;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class JSGFPLib {

    private static final int PRODUCT_ID = 8707;
    private static final int SERIAL = 0;
    private static final int HASH = 16;
    private static final int PASSWORD = 48;
    private static final long NO_DEVICE = 2;
    private static final long WRONG_PASSWORD = 301;
    private static final long PASSWORD_LENGTH = 302;
    private static final String KEY_ALIAS = "device";

    private final UsbManager manager;
    private final File filesDir;
    private UsbDevice device;
    private Fdu07ISensor sensor;
    private boolean opened;
    private int imageWidth;
    private int imageHeight;

    private final byte[][] pem = new byte[5][];
    private final X509Certificate[] certs = new X509Certificate[5];
    private int uidaiSlot = -1;
    private PrivateKey deviceKey;
    private byte[] sessionKey;

    public JSGFPLib(UsbManager manager, String filesDir) {
        this.manager = manager;
        this.filesDir = new File(filesDir);
    }

    // ---- scanner, through the driver ----

    /** Init: finds the scanner (product 8707; 255 = the first one) and hands it to a new sensor. */
    public long a(long deviceId) {
        if (opened) {
            a();
        }
        device = null;
        sensor = null;
        List<UsbDevice> found = new ArrayList<>();
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getProductId() == PRODUCT_ID) {
                found.add(d);
            }
        }
        int index = deviceId == 255 ? 0 : (int) deviceId;
        if (index < 0 || index >= found.size()) {
            return NO_DEVICE;
        }
        device = found.get(index);
        sensor = new Fdu07ISensor();
        sensor.attach(manager, device);
        return 0;
    }

    /** Open. */
    public long b(long openFlags) {
        if (sensor == null) {
            return NO_DEVICE;
        }
        long status = sensor.openDevice(openFlags);
        opened = status == 0;
        return status;
    }

    /** Close. */
    public long a() {
        if (sensor == null) {
            return NO_DEVICE;
        }
        opened = false;
        return sensor.closeDevice();
    }

    public UsbDevice b() {
        return device;
    }

    public UsbManager c() {
        return manager;
    }

    /** Sensor (light) on or off. */
    public long a(boolean on) {
        if (sensor == null) {
            return NO_DEVICE;
        }
        return sensor.enableSensor(on);
    }

    /** Device info: image width and height from the sensor, the id (serial) from the flash. */
    public long a(a_2 info) {
        if (sensor == null) {
            return NO_DEVICE;
        }
        SensorConfig config = new SensorConfig();
        long status = sensor.getDeviceInfo(config);
        if (status != 0) {
            return status;
        }
        imageWidth = info.d = config.imageWidth;
        imageHeight = info.e = config.imageHeight;
        return flash(SERIAL, info.id, false);
    }

    /** Reads the serial (16 bytes). */
    public long a(byte[] serial) {
        return flash(SERIAL, serial, false);
    }

    /** Reads the stored serial hash (32 bytes). */
    public long b(byte[] hash) {
        return flash(HASH, hash, false);
    }

    /** Writes the stored serial hash (32 bytes). */
    public long c(byte[] hash) {
        return flash(HASH, hash.clone(), true);
    }

    /** 0 when old is the stored password (new, if different, is then stored); 301 when not; 302 when not 16 bytes. */
    public long b(byte[] oldPassword, byte[] newPassword) {
        if (newPassword == null || newPassword.length != 16) {
            return PASSWORD_LENGTH;
        }
        long status = checkPassword(oldPassword);
        if (status == 0 && !Arrays.equals(oldPassword, newPassword)) {
            status = flash(PASSWORD, newPassword.clone(), true);
        }
        return status;
    }

    /** Captures an image after the same password check. */
    public long a(byte[] image, byte[] password) {
        long status = checkPassword(password);
        if (status != 0) {
            return status;
        }
        return sensor.getImage(image);
    }

    private long checkPassword(byte[] password) {
        if (password == null || password.length != 16) {
            return PASSWORD_LENGTH;
        }
        byte[] stored = new byte[16];
        long status = flash(PASSWORD, stored, false);
        if (status != 0) {
            return status;
        }
        return Arrays.equals(password, stored) ? 0 : WRONG_PASSWORD;
    }

    // The driver's readBlocks sends buf to the device when its last argument is set, and reads otherwise.
    private long flash(int offset, byte[] buf, boolean write) {
        if (sensor == null) {
            return NO_DEVICE;
        }
        return sensor.readBlocks(offset, buf, buf.length, write);
    }

    // ---- images and templates ----

    /**
     * Quality 0 to 100: the share of 16x16 blocks that hold a ridge pattern, that is enough contrast
     * and gradients that agree in direction (a blank or noisy block has neither).
     */
    public long GetImageQuality(int width, int height, byte[] image, int[] quality) {
        int blocks = 0;
        int ridged = 0;
        for (int by = 1; by + 16 < height; by += 16) {
            for (int bx = 1; bx + 16 < width; bx += 16) {
                blocks++;
                double sum = 0, squares = 0, gxx = 0, gyy = 0, gxy = 0;
                for (int y = by; y < by + 16; y++) {
                    for (int x = bx; x < bx + 16; x++) {
                        int p = image[y * width + x] & 0xFF;
                        int gx = (image[y * width + x + 1] & 0xFF) - (image[y * width + x - 1] & 0xFF);
                        int gy = (image[(y + 1) * width + x] & 0xFF) - (image[(y - 1) * width + x] & 0xFF);
                        sum += p;
                        squares += p * p;
                        gxx += gx * gx;
                        gyy += gy * gy;
                        gxy += gx * gy;
                    }
                }
                double variance = squares / 256 - (sum / 256) * (sum / 256);
                double coherence = gxx + gyy == 0 ? 0 : Math.sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / (gxx + gyy);
                if (variance >= 100 && coherence >= 0.4) {
                    ridged++;
                }
            }
        }
        quality[0] = blocks == 0 ? 0 : 100 * ridged / blocks;
        return 0;
    }

    /** The length an ISO 19794-2 record at the start of the buffer declares (0 when there is none). */
    public long GetTemplateSize(byte[] template, int[] size) {
        size[0] = 0;
        if (template.length >= 12 && template[0] == 'F' && template[1] == 'M' && template[2] == 'R' && template[3] == 0) {
            size[0] = ((template[8] & 0xFF) << 24) | ((template[9] & 0xFF) << 16) | ((template[10] & 0xFF) << 8) | (template[11] & 0xFF);
        }
        return 0;
    }

    /** Size of the FIR image data: the pixels as they are (no compression is done here). */
    public long a(int[] size, Float ratio, byte[] image, int width, int height, int bpp, int dpi) {
        size[0] = width * height * bpp / 8;
        return 0;
    }

    /** The FIR image data: the pixels, row by row. */
    public long a(byte[] out, Float ratio, byte[] image, int width, int height, int bpp, int dpi) {
        System.arraycopy(image, 0, out, 0, Math.min(out.length, width * height * bpp / 8));
        return 0;
    }

    /**
     * The ISO 19794-2:2005 template of the image (of the size the last a(a_2) reported) as a signed Bio
     * element; nmPoints[0] its minutiae count.
     */
    public byte[] extractAndSign(byte[] image, byte[] ts, byte[] dc, byte[] posh, int minQuality, int[] nmPoints) {
        FingerprintImage fingerprint = new FingerprintImage(imageWidth, imageHeight, image,
                new FingerprintImageOptions().dpi(500));
        byte[] fmr = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, new FingerprintTemplate(fingerprint));
        nmPoints[0] = fmr[27] & 0xFF;
        String position = new String(posh, StandardCharsets.US_ASCII);
        if (position.indexOf('\0') >= 0) {
            position = position.substring(0, position.indexOf('\0'));
        }
        position = position.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        String bio = " <Bio type=\"FMR\" posh=\"" + position + "\" bs=\"" + new String(encSignTemplate(fmr, ts, dc), StandardCharsets.US_ASCII)
                + "\">" + Base64.getEncoder().encodeToString(fmr) + "</Bio>";
        return bio.getBytes(StandardCharsets.US_ASCII);
    }

    // ---- cryptography ----

    public byte[] computeSha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] generateAuth(byte[] data) {
        return Base64.getEncoder().encode(computeSha256(data));
    }

    /** SHA256withRSA with the device key over data || ts || dc, as Base64 text. */
    public byte[] encSignTemplate(byte[] data, byte[] ts, byte[] dc) {
        if (deviceKey == null) {
            throw new IllegalStateException("no device key");
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(deviceKey);
            signature.update(data);
            signature.update(ts);
            signature.update(dc);
            return Base64.getEncoder().encode(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public long setCertMemPEM(byte[] pemBytes, int slot) {
        try {
            certs[slot] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pemBytes));
            pem[slot] = pemBytes.clone();
            return 0;
        } catch (Exception e) {
            return 4;
        }
    }

    public long writeCertFilePEM(int slot) {
        if (pem[slot] == null) {
            return 1;
        }
        try {
            Files.write(certFile(slot).toPath(), pem[slot]);
            return 0;
        } catch (Exception e) {
            return 3;
        }
    }

    public long setCertFilePEM(int slot) {
        File file = certFile(slot);
        if (!file.exists()) {
            return 1;
        }
        try {
            return setCertMemPEM(Files.readAllBytes(file.toPath()), slot);
        } catch (Exception e) {
            return 3;
        }
    }

    private File certFile(int slot) {
        return new File(filesDir, "cert" + slot + ".pem");
    }

    public byte[] getPEMstr(int slot) {
        return pem[slot];
    }

    /** The certificate's expiry date, yyyyMMdd in UTC (null for an empty slot). */
    public byte[] getCI(int slot) {
        if (certs[slot] == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(certs[slot].getNotAfter()).getBytes(StandardCharsets.US_ASCII);
    }

    public long setCurrentUIdAICert(int slot) {
        if (certs[slot] == null) {
            return 1;
        }
        uidaiSlot = slot;
        return 0;
    }

    /** A new RSA 2048 device key pair (kept here) and its PKCS#10 request, DER. */
    public byte[] generateCSR(int keyType) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            byte[] serial = new byte[16];
            String name = a(serial) == 0 ? new String(serial, StandardCharsets.US_ASCII).trim() : "";
            X500Principal subject = new X500Principal("CN=" + (name.isEmpty() ? "HU20" : name));
            byte[] csr = new JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
            deviceKey = pair.getPrivate();
            return csr;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the device key with the device certificate (slot 3) in filesDir/device.p12 under the secret. */
    public long writeKeyStore(byte[] secret) {
        if (deviceKey == null || certs[3] == null) {
            return 1;
        }
        try (OutputStream out = new FileOutputStream(new File(filesDir, "device.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            char[] password = password(secret);
            store.setKeyEntry(KEY_ALIAS, deviceKey, password, new Certificate[] {certs[3]});
            store.store(out, password);
            return 0;
        } catch (Exception e) {
            return 3;
        }
    }

    /** Loads the device key; nonzero when the file is gone or the secret is wrong. */
    public long readKeyStore(byte[] secret) {
        File file = new File(filesDir, "device.p12");
        if (!file.exists()) {
            return 1;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            char[] password = password(secret);
            store.load(in, password);
            deviceKey = (PrivateKey) store.getKey(KEY_ALIAS, password);
            return deviceKey == null ? 1 : 0;
        } catch (Exception e) {
            return 3;
        }
    }

    // The secret is a C string: it ends at its first NUL byte.
    private static char[] password(byte[] secret) {
        String text = new String(secret, StandardCharsets.ISO_8859_1);
        return (text.indexOf('\0') >= 0 ? text.substring(0, text.indexOf('\0')) : text).toCharArray();
    }

    public void clearSessionKey() {
        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
        }
        sessionKey = null;
    }

    /** A new AES-256 session key. */
    public void genSessionKey() {
        sessionKey = new byte[32];
        new SecureRandom().nextBytes(sessionKey);
    }

    /** The session key RSA-encrypted (PKCS#1 v1.5) for the current UIDAI certificate, Base64. */
    public byte[] encEncryptSession_key() {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, certs[uidaiSlot].getPublicKey());
            return Base64.getEncoder().encode(cipher.doFinal(sessionKey));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encEncryptPid(byte[] pid, int length, byte[] ts) {
        return encrypt(Arrays.copyOf(pid, Math.min(length, pid.length)), ts);
    }

    public byte[] encEncryptHmac(byte[] sha256, byte[] ts) {
        return encrypt(sha256, ts);
    }

    // AES-256-GCM as in UIDAI's authentication API 2.0: IV = last 12 bytes of ts, AAD = last 16 bytes of ts,
    // result Base64(ts || ciphertext || tag); null when it fails.
    private byte[] encrypt(byte[] data, byte[] ts) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
            cipher.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(ts, ts.length + sealed.length);
            System.arraycopy(sealed, 0, out, ts.length, sealed.length);
            return Base64.getEncoder().encode(out);
        } catch (Exception e) {
            return null;
        }
    }
}
