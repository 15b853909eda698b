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
		for (int i = 0; i < ids.length; i++) {
			Button b = main.findViewById(ids[i]);
			assertNotNull(words[i], b);
			assertEquals(words[i], b.getText().toString());
		}
	}
}
