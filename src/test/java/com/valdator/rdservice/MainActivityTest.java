/*
 * Launches MainActivity on a booted host, taps its buttons by label, and reads the dialog text or
 * log view each tap produces. Server outages are made with stop() and undone with startAgain() in
 * a finally block, so later requests reach the server again.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.valdator.u20.rdservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

/** The main screen (job 1), its buttons' jobs, and the parts MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsVersionAndTheFourButtons() {
		MainActivity main = Host.boot().launchMain();
		assertEquals(main.getString(R.string.version_build), ((TextView) main.findViewById(R.id.textVieww)).getText().toString());
		int[] ids = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
		String[] words = {"Activate", "Log", "Info", "Capture"};
		// ids and words are parallel arrays: each button id must show the label at the same index,
		// in the order Activate, Log, Info, Capture.
		for (int i = 0; i < ids.length; i++) {
			Button b = main.findViewById(ids[i]);
			assertNotNull(words[i], b);
			assertEquals(words[i], b.getText().toString());
		}
	}

	@Test
	public void activateInitialisesTheDeviceThroughAnInfoRequest() {
		Host host = Host.boot();
		MainActivity main = host.launchMain();
		host.tap(main, "Activate");
		// The dialog must both start with the init heading and end with the READY status.
		assertTrue(host.dialogText(), host.dialogText().startsWith("Init Response"));
		assertTrue(host.dialogText(), host.dialogText().endsWith(": READY"));
	}

	@Test
	public void activateWithoutTheServerSaysItCannotContactIt() {
		Host host = Host.boot();
		MainActivity main = host.launchMain();
		host.server().stop();
		try {
			host.tap(main, "Activate");
		} finally {
			host.server().startAgain();
		}
		// With the server stopped, the whole dialog is this exact text rather than a status.
		assertEquals("Return from RD\nUnable to contact Management Server", host.dialogText());
	}

	@Test
	public void infoCaptureAndLogButtonsShowWhatTheServiceAnswers() {
		Host host = Host.boot();
		MainActivity main = host.launchMain();
		host.tap(main, "Info");
		assertTrue(host.dialogText(), host.dialogText().matches("(?s)Return from RD\n<DeviceInfo .*</DeviceInfo><RDService status=\"READY\".*"));
		host.tap(main, "Capture");
		assertTrue(host.dialogText(), host.dialogText().matches("(?s)Return from RD\n<PidData><Resp errCode=\"0\".*<Skey .*<Data type=\"X\">.*"));
		Host restart = Host.boot();   // a new process: its main screen's view holds none of those lines
		MainActivity restarted = restart.launchMain();
		restart.tap(restarted, "Log");
		// textView4 of the restarted screen must hold both the Device Info block from the INFO
		// request and the capture line from the first host.
		String shown = ((TextView) restarted.findViewById(R.id.textView4)).getText().toString();
		assertTrue(shown, shown.contains("*****END Device Info *****") && shown.contains("Start SGI Capture"));
	}
}
