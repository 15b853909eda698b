package com.valdator.rdservice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.safetynet.TestAttestations;
import com.valdator.u20.rdservice.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

/** The integrity checks (job 13), the capture status log (job 9) and the log viewer (job 12). */
@RunWith(RobolectricTestRunner.class)
public class IntegrityAndLogTest {

	/**
	 * Each test wraps this in a new Intent before sending, so the shared constant is never the
	 * object passed to a request.
	 */
	private static final Intent INFO = new Intent("in.gov.uidai.rdservice.fp.INFO");

	@Test
	public void aSafetyNetVerdictWhoseSignatureDoesNotVerifyMarksTheDeviceNotReady() throws Exception {
		Host host = Host.boot();
		// The token has header, payload and signature parts, and only the payload is built here.
		// It claims both ctsProfileMatch and basicIntegrity true, so the NOTREADY status cannot
		// come from those claims.
		String payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"ctsProfileMatch\":true,\"basicIntegrity\":true}".getBytes(StandardCharsets.UTF_8));
		TestAttestations.answerNextAttestWith("eyJhbGciOiJSUzI1NiJ9." + payload + ".c2ln");
		host.request(new Intent(INFO));
		// Only the second reply is checked, so the queued verdict has been through a full INFO
		// request first.
		String status = host.request(new Intent(INFO)).getStringExtra("RD_SERVICE_INFO");
		assertTrue(status, status.startsWith("<RDService status=\"NOTREADY\""));
		String log = new String(Files.readAllBytes(new File(MainActivity.filesDirPath, "log.file").toPath()), StandardCharsets.UTF_8);
		// The log records CTSProfile as false although the payload said true, so the unverified
		// verdict's claims were not used.
		assertTrue(log, log.contains("Device failed SafetyNet verification") && log.contains("Safety Net Check CTSProfile : false"));
	}

	@Test
	public void captureRecordsGoToTheServerOnlyWhileItsLogCaptureFlagIsY() {
		Host host = Host.boot();
		int before = host.server().received().size();
		host.server().logCapture = false;
		String pidData;
		try {
			host.request(new Intent(INFO));
			pidData = host.request(new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS",
					"<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\" format=\"0\" timeout=\"10000\"/></PidOptions>")).getStringExtra("PID_DATA");
		} finally {
			// Restored in finally, so a failing request does not leave the server with capture
			// status records switched off.
			host.server().logCapture = true;
		}
		assertTrue(pidData, pidData.contains("errCode=\"0\""));
		// Only bodies received after the count taken at the start are joined, which leaves out
		// requests made while booting.
		String received = String.join("\n", host.server().received().subList(before, host.server().received().size()));
		assertTrue(received, received.contains("<SignDeviceKeyV2Req") && !received.contains("<SetCaptureStatusReq"));
	}

	@Test
	public void logViewerShowsTheLinesTheAppLogged() {
		Host host = Host.boot();
		host.request(new Intent(INFO));
		Activity viewer = host.launch(LogViewer.class.getName());
		String shown = ((TextView) viewer.findViewById(R.id.textView1)).getText().toString();
		assertTrue(shown, shown.contains("***** START Device Info *****") && shown.contains("*****END Device Info *****"));
	}
}
