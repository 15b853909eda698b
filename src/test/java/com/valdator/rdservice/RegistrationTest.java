package com.valdator.rdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;
import standin.server.ManagementServer;

/** Registration with the management server as INFO and CAPTURE requests drive it, and the server-down path. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String INFO = "in.gov.uidai.rdservice.fp.INFO";
    /**
     * The idHash preference is checked against Base64 of the SHA-256 of this serial's US-ASCII
     * bytes.
     */
    private static final String SERIAL = "HU20A0012345678";
    /**
     * Written as lastsync so that the next request treats a sync as due.
     */
    private static final String SYNC_DUE = "2000-01-01T00:00:00";

    private Host host;
    private ManagementServer server;
    private Context app;

    @Before
    public void boot() {
        host = Host.boot();
        server = host.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshDeviceRegistersOnInfoAndAnUnknownDcIsCleared() throws Exception {
        // Counting first limits the name check below to requests this test caused.
        int before = server.received().size();
        assertEquals("READY", status(host.request(new Intent(INFO))));

        String dc = PrefsHelper.getValue(app, "dc", "");
        assertFalse(dc.isEmpty());
        assertTrue(PrefsHelper.getValue(app, "certchain", "").startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(SERIAL.getBytes("US-ASCII"))),
                PrefsHelper.getValue(app, "idHash", ""));
        assertFalse(PrefsHelper.getValue(app, "lastsync", "").isEmpty());
        File files = app.getFilesDir();
        assertTrue(new File(files, "device.p12").isFile());
        // production: the pre-production and production UIDAI certificates, as the server handed them out
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/keys/uidai-2.pem")), Files.readAllBytes(new File(files, "cert1.pem").toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/keys/uidai-3.pem")), Files.readAllBytes(new File(files, "cert2.pem").toPath()));
        List<String> requests = server.received();
        // Each body is cut to its root element name and sorted. The comparison then ignores send
        // order but still counts repeats, so CheckSCStatusReq must appear twice.
        String[] names = requests.subList(before, requests.size()).stream().map(b -> b.replaceAll("^<(\\w+).*", "$1")).sorted().toArray(String[]::new);
        assertEquals(Arrays.asList("ActivateDeviceV2Req", "CheckDCStatusReq", "CheckRDStatusReq", "CheckSCStatusReq", "CheckSCStatusReq",
                "SignDeviceKeyV2Req"), Arrays.asList(names));

        // the server no longer knows the dc: the next sync drops the stored registration
        server.forgetDevices();
        PrefsHelper.putValue(app, "lastsync", SYNC_DUE);
        host.request(new Intent(INFO));
        // The old dc is not expected to be gone right after the request. Instead the test pumps
        // until the stored dc differs from it, giving up at 10000.
        assertTrue(host.pumpUntil(() -> !dc.equals(PrefsHelper.getValue(app, "dc", "")), 10000));
        // The server must have been asked about the old dc by name.
        assertTrue(server.received().stream().anyMatch(b -> b.startsWith("<CheckDCStatusReq") && b.contains("dc=\"" + dc + "\"")));
    }

    @Test
    public void serverDownLeavesFreshDeviceNotReadyAndLetsRegisteredDeviceCapture() {
        // Stopped before any registration: INFO answers NOTREADY, capture answers 1002, and no
        // idHash is stored.
        server.stop();
        try {
            assertEquals("NOTREADY", status(host.request(new Intent(INFO))));
            assertEquals("1002", errCode(capture()));
            assertEquals("", PrefsHelper.getValue(app, "idHash", ""));

            server.startAgain();
            assertEquals("READY", status(host.request(new Intent(INFO))));
            // The device registers while the server is up, then is cut off again with a sync due.
            // Capture must still answer 0, and the idHash must be present.
            server.stop();
            PrefsHelper.putValue(app, "lastsync", SYNC_DUE);
            assertEquals("0", errCode(capture()));
            assertNotEquals("", PrefsHelper.getValue(app, "idHash", ""));
        } finally {
            // Restarted in finally, so an assertion failure inside does not leave the server
            // stopped.
            server.startAgain();
        }
    }

    private String capture() {
        // Asks for fCount 1 with env P and a 10000 timeout, and returns the reply's PID_DATA extra
        // as is.
        String options = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" env=\"P\"/></PidOptions>";
        return host.request(new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", options)).getStringExtra("PID_DATA");
    }

    private static String status(Intent reply) {
        return find(reply.getStringExtra("RD_SERVICE_INFO"), "<RDService status=\"(\\w+)\"");
    }

    private static String errCode(String pidData) {
        return find(pidData, "errCode=\"(\\d+)\"");
    }

    /**
     * The whole text is the assertion message, so a reply without a match is shown in full; group
     * 1 is the captured value.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }
}
