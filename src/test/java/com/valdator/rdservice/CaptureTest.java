/*
 * Robolectric tests of the CAPTURE and INFO intents against a host booted before each test, which
 * holds the scanner and a server that records the app's requests. The capture helper builds
 * single-finger options, and find pulls one value out of a reply. open decrypts the PID with the
 * UIDAI private key the way the receiving side would and checks the Hmac as it goes. Each test
 * covers one outcome: success, timeout, passwords, serial mismatch, protobuf format, option
 * parsing and denied storage.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

/** The CAPTURE job as another app asks for it, with the PID opened as UIDAI would open it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Base64 of sixteen 0xFF bytes, the password that works until it is changed; the wrong
     * password below uses sixteen 7 bytes instead.
     */
    private static final String DEFAULT_PASS = Base64.getEncoder().encodeToString(filled((byte) 0xFF));

    private Host host;

    @Before
    public void boot() {
        host = Host.boot();
    }

    @Test
    public void fingerOnGivesPidThatUidaiKeyOpens() throws Exception {
        // Counts the server's requests before the capture, so that only requests sent during it
        // are inspected below.
        int before = host.server().received().size();
        String pidData = capture(0, 10000, "");
        assertEquals("0", find(pidData, "errCode=\"(\\d+)\""));
        // Data type "X" goes with format 0, while the protobuf test uses format 1 and "P".
        String pid = new String(open(pidData, "X"), "UTF-8");
        assertTrue(pid, pid.startsWith("<Pid ts=\""));
        assertTrue(pid, pid.matches(".*<Bio type=\"FMR\" posh=\"LEFT_INDEX\" bs=\"[^\"]+\">[A-Za-z0-9+/=]+</Bio>.*"));
        // The new requests are joined with newlines, and (?s) lets .* span them; one of them must
        // be a SetCaptureStatusReq whose LogCapture reports errCode 0 and fCount 1.
        assertTrue(String.join("\n", host.server().received().subList(before, host.server().received().size())).matches("(?s).*<SetCaptureStatusReq .*<LogCapture [^>]*errCode=\"0\" fCount=\"1\".*"));
    }

    @Test
    public void noFingerAnswers700AfterTimeout() throws Exception {
        host.scanner().fingerOn = false;
        long start = System.currentTimeMillis();
        String pidData = capture(0, 2000, "");
        assertEquals("700", find(pidData, "errCode=\"(\\d+)\""));
        // Error 700 must not arrive before the full 2000 ms timeout has passed.
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void passwordOptionsAreCheckedAndChanged() throws Exception {
        String wrong = Base64.getEncoder().encodeToString(filled((byte) 7));
        assertEquals("301", find(capture(0, 10000, param("pass", wrong)), "errCode=\"(\\d+)\""));
        // After a wrong password INFO reports pass as N, and after the successful change below it
        // reports Y.
        assertTrue(info().contains("<Param name=\"pass\" value=\"N\""));

        // Giving the current password together with newpass both allows this capture and sets the
        // new password.
        String changed = capture(0, 10000, param("pass", DEFAULT_PASS) + param("newpass", wrong));
        assertEquals("0", find(changed, "errCode=\"(\\d+)\""));
        assertTrue(info().contains("<Param name=\"pass\" value=\"Y\""));
        // the default password no longer opens the scanner, the new one does
        assertEquals("301", find(capture(0, 10000, ""), "errCode=\"(\\d+)\""));
        assertEquals("0", find(capture(0, 10000, param("pass", wrong)), "errCode=\"(\\d+)\""));
    }

    @Test
    public void storedHashOfAnotherSerialAnswers1006() throws Exception {
        // Writes the SHA-256 of a different serial into flash bytes 16 to 47, where the driver
        // test sees the 32-byte hash stored.
        byte[] other = MessageDigest.getInstance("SHA-256").digest("HU20A0099999999".getBytes("US-ASCII"));
        System.arraycopy(other, 0, host.scanner().flash(), 16, 32);
        assertEquals("1006", find(capture(0, 10000, ""), "errCode=\"(\\d+)\""));
    }

    @Test
    public void protobufPidCarriesTsVerAndBio() throws Exception {
        String pidData = capture(1, 10000, "");
        assertEquals("0", find(pidData, "errCode=\"(\\d+)\""));
        Map<Integer, Object> pid = fields(open(pidData, "P"));
        // Field 1 must be a timestamp of the form yyyy-MM-ddTHH:mm:ss with no zone or fraction,
        // and field 2 the version text.
        assertTrue(new String((byte[]) pid.get(1), "UTF-8").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("2.0", new String((byte[]) pid.get(2), "UTF-8"));
        // Field 4 of the PID is a message whose field 2 holds the Bio. Inside it, field 4 is the
        // template, which starts with FMR and a zero byte.
        Map<Integer, Object> bio = fields((byte[]) fields((byte[]) pid.get(4)).get(2));
        assertEquals(0L, bio.get(1)); // FMR
        assertEquals(3L, bio.get(2)); // LEFT_INDEX
        byte[] content = (byte[]) bio.get(4);
        assertEquals("FMR\0", new String(content, 0, 4, "US-ASCII"));
    }

    @Test
    public void pidOptionsAreReadForEachFingerAndBrokenOnesAnswerAnError() throws Exception {
        // Truncated XML must be answered with ERR_INVALID_XML in PID_DATA.
        Intent broken = new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", "<PidOptions><Opts fCount=\"1\"");
        assertEquals(Integer.toString(PidOptions.ERR_INVALID_XML), find(host.request(broken).getStringExtra("PID_DATA"), "errCode=\"(\\d+)\""));

        // fCount 2 with only one posh name gives a second Bio with posh UNKNOWN, and the Demo
        // element, non-ASCII name included, must appear unchanged in the PID.
        String options = "<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"0\" format=\"0\" timeout=\"10000\" posh=\"RIGHT_THUMB\"/><Demo><Pi name=\"Zoë\"/></Demo><CustOpts>"
                + param("pass", DEFAULT_PASS) + "</CustOpts></PidOptions>";
        String pidData = host.request(new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", options)).getStringExtra("PID_DATA");
        assertEquals("0", find(pidData, "errCode=\"(\\d+)\""));
        String log = new String(Files.readAllBytes(new File(MainActivity.filesDirPath, "log.file").toPath()), "UTF-8");
        // The log file must hold the pass Param with a masked value and never the real Base64
        // password.
        assertTrue(log, log.contains("<Param name=\"pass\" value=\"maskingrealvaluewithdummy\"/>") && !log.contains(DEFAULT_PASS));
        String pid = new String(open(pidData, "X"), "UTF-8");
        assertTrue(pid, pid.matches("<Pid .*<Demo><Pi name=\"Zoë\"/></Demo>.*<Bio type=\"FMR\" posh=\"RIGHT_THUMB\".*<Bio type=\"FMR\" posh=\"UNKNOWN\".*</Pid>"));
    }

    @Test
    public void deniedStorageAnswersInfoAndCaptureAndLeavesTheDeviceFree() {
        // With storage denied, INFO reports NOTREADY and capture answers 1004; after granting it
        // again the next capture must succeed, so the failed capture left the device usable.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String status = host.request(new Intent("in.gov.uidai.rdservice.fp.INFO")).getStringExtra("RD_SERVICE_INFO");
        assertTrue(status, status.startsWith("<RDService status=\"NOTREADY\""));
        assertEquals("1004", find(capture(0, 10000, ""), "errCode=\"(\\d+)\""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("0", find(capture(0, 10000, ""), "errCode=\"(\\d+)\""));
    }

    private String capture(int format, int timeout, String params) {
        // The options are fixed at one LEFT_INDEX finger in environment P; only format, timeout
        // and the CustOpts content vary.
        String options = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\" format=\"" + format + "\" pidVer=\"2.0\" timeout=\""
                + timeout + "\" posh=\"LEFT_INDEX\" env=\"P\"/><CustOpts>" + params + "</CustOpts></PidOptions>";
        Intent reply = host.request(new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", options));
        return reply.getStringExtra("PID_DATA");
    }

    private String info() {
        return host.request(new Intent("in.gov.uidai.rdservice.fp.INFO")).getStringExtra("DEVICE_INFO");
    }

    private static String param(String name, String value) {
        return "<Param name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private static byte[] filled(byte value) {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, value);
        return bytes;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A missing match fails with the whole reply as the message; otherwise the first group is
        // returned.
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** Skey with the UIDAI production key, then Data; Hmac must be the PID's SHA-256. */
    private static byte[] open(String pidData, String type) throws Exception {
        KeyStore uidai = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keys/uidai-3.p12")) {
            uidai.load(in, "changeit".toCharArray());
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) uidai.getKey("uidai", "changeit".toCharArray()));
        // Skey must carry an eight-digit ci and a space before its closing bracket; RSA with
        // PKCS#1 padding recovers the AES session key from it.
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(find(pidData, "<Skey ci=\"\\d{8}\" >([^<]+)</Skey>")));
        byte[] pid = aesGcm(key, find(pidData, "<Data type=\"" + type + "\">([^<]+)</Data>"));
        // Hmac decrypts with the same key and must equal the SHA-256 of the decrypted PID, so a
        // change to Data or Hmac fails here.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(pid), aesGcm(key, find(pidData, "<Hmac>([^<]+)</Hmac>")));
        return pid;
    }

    // ts (19 bytes) || ciphertext || tag; IV = last 12 bytes of ts, AAD = last 16
    private static byte[] aesGcm(byte[] key, String base64) throws Exception {
        byte[] sealed = Base64.getDecoder().decode(base64);
        // With ts at bytes 0 to 18, the IV is bytes 7 to 18 (19 - 12 = 7) and the AAD is bytes 3
        // to 18 (19 - 16 = 3). A tag that does not match makes doFinal throw.
        byte[] ts = Arrays.copyOf(sealed, 19);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(ts, 7, 19)));
        gcm.updateAAD(Arrays.copyOfRange(ts, 3, 19));
        return gcm.doFinal(sealed, 19, sealed.length - 19);
    }

    /** Protobuf fields by number: varints as Long, length-delimited as byte[]. */
    private static Map<Integer, Object> fields(byte[] message) throws Exception {
        Map<Integer, Object> fields = new HashMap<>();
        CodedInputStream in = CodedInputStream.newInstance(message);
        // readTag returns 0 at the end of the input, and a repeated field number keeps only its
        // last value because put overwrites.
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            int number = WireFormat.getTagFieldNumber(tag);
            if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_VARINT) {
                fields.put(number, in.readInt64());
            } else {
                fields.put(number, in.readByteArray());
            }
        }
        return fields;
    }
}
