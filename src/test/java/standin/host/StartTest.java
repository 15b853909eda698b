/*
 * Plays named host events through Start on a host assigned in each test. The events are
 * usb-detach, usb-attach, Activate, daily-task, server-down and server-up. The tests then check
 * log.file in the app's files dir, the host's top activity and its pending work.
 */
package standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's events as the start plays them: USB detach and attach (job 11), the daily task (job 10). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Start start = new Start();

	/**
	 * Re-read on each call, so every assertion sees the lines written by the events played before
	 * it.
	 */
	private String log() throws Exception {
		return new String(Files.readAllBytes(start.host.app.getFilesDir().toPath().resolve("log.file")), StandardCharsets.UTF_8);
	}

	@Test
	public void usbDetachReachesTheMainScreenAndAttachRunsUsbDummyActivity() throws Exception {
		start.host = Host.boot();
		start.host.launchMain();
		start.play("usb-detach");
		assertTrue(log(), log().contains("USB Device Removed"));
		start.play("usb-attach");
		assertTrue(log(), log().contains("USB connected"));
		assertNull("the app's task is cleared and MainActivity in broadcast mode finishes", start.host.top());
	}

	@Test
	public void dailyTaskOnAnActivatedDeviceRunsTheChecksAndFinishes() throws Exception {
		start.host = Host.boot();
		start.play("Activate");
		start.play("daily-task");
		assertTrue(log(), log().contains("***** END 24 hour task *****"));
		assertTrue(log(), log().contains("Check RD Status : Valid") && log().contains("Checking CDC Status :Valid"));
		// After the daily task, nothing is left pending and no activity remains on top.
		assertEquals(0, start.host.pending().size());
		assertNull(start.host.top());
		start.play("server-down");
		try {
			start.play("daily-task");
		} finally {
			// server-up is played in finally, so a failing daily task does not leave the server
			// down.
			start.play("server-up");
		}
		assertTrue(log(), log().contains("RD status check failed"));
	}
}
