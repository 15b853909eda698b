/*
 * The start: runs the app under its host (Robolectric, through Host) as a user runs it, and prints what the
 * screen, the dialogs and the server stand-in show after each step. None of the app's own logic. Not a test
 * (no *Test name, so the normal suite skips it): stubs/start runs it with -Dtest=Start and the steps in
 * -Dstart.steps (Base64 of the steps, one a line).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.gcm.b_2;
import com.google.android.gms.gcm.c_2;
import com.valdator.rdservice.LogViewer;
import com.valdator.rdservice.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import standin.scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** What a caller sends when the step gives no PID options. */
	static final String PID_OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\" iCount=\"0\" pCount=\"0\""
			+ " format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\" /></PidOptions>";
	static final String GCM_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
	static final int LOG_TAIL = 12;

	Host host;
	private int dialogsSeen, toastsSeen, receivedSeen;
	private long logSeen;

	@Test
	public void run() throws Exception {
		String encoded = System.getProperty("start.steps", "");
		List<String> steps = new ArrayList<>();
		for (String s : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8).split("\n")) {
			if (!s.trim().isEmpty()) {
				steps.add(s.trim());
			}
		}
		host = Host.boot();
		say("== boot: scanner " + Host.SERIAL + " plugged in (finger on), server stand-in running,"
				+ " WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE granted");
		host.launchMain();
		host.settle();
		report(false, false);
		List<String> failed = new ArrayList<>();
		for (String step : steps) {
			say("\n== step: " + step);
			try {
				play(step);
			} catch (Throwable t) {
				failed.add(step);
				say("   FAILED: " + t);
				t.printStackTrace(System.out);
			}
			boolean command = Character.isLowerCase(step.charAt(0));
			report(step.equals("Log") || step.equals("log-viewer"), command);
		}
		say("\n== done: " + steps.size() + " step(s)" + (failed.isEmpty() ? "" : ", failed: " + failed));
		if (!failed.isEmpty()) {
			throw new AssertionError("steps failed: " + failed);
		}
	}

	void play(String step) throws Exception {
		int eq = step.indexOf('=');
		String name = eq < 0 ? step : step.substring(0, eq);
		String arg = eq < 0 ? null : step.substring(eq + 1);
		switch (name) {
			case "info":
				showResult(host.request(new Intent("in.gov.uidai.rdservice.fp.INFO")));
				break;
			case "capture":
				String options = arg == null || arg.isEmpty() ? PID_OPTIONS : arg;
				say("   PID_OPTIONS sent: " + options);
				showResult(host.request(new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", options)));
				break;
			case "menu":
				menu(arg);
				break;
			case "lift-finger":
				host.scanner().fingerOn = false;
				break;
			case "place-finger":
				host.scanner().fingerOn = true;
				break;
			case "usb-attach":
				usbAttach();
				break;
			case "usb-detach":
				usbDetach();
				break;
			case "daily-task":
				dailyTask();
				break;
			case "log-viewer":
				host.launch(LogViewer.class.getName());
				host.settle();
				break;
			case "server-down":
				host.server().stop();
				break;
			case "server-up":
				host.server().startAgain();
				break;
			default:    // a tap on the main screen's button with these words
				host.tap(mainScreen(step), step);
		}
	}

	/** The main screen with that button, brought back (or opened from the launcher) as a user would. */
	private Activity mainScreen(String button) {
		for (int i = host.runs.size() - 1; i >= 0; i--) {
			Activity a = host.runs.get(i).activity();
			if (a instanceof MainActivity && hasButton(a.getWindow().getDecorView(), button)) {
				return a;
			}
		}
		say("   (no main screen on view: opened from the launcher)");
		return host.launchMain();
	}

	private void menu(String title) {
		Activity a = mainScreen("Activate");
		host.toFront(a);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			say("   menu item: " + item.getTitle());
			if (chosen == null && (title == null || title.equalsIgnoreCase(String.valueOf(item.getTitle())))) {
				chosen = item;
			}
		}
		if (chosen == null) {
			throw new IllegalArgumentException("no menu item " + title);
		}
		say("   selected: " + chosen.getTitle() + ", handled: " + a.onOptionsItemSelected(chosen));
		host.settle();
	}

	/** Plugging the scanner: UsbManager lists it, the attach broadcast, and the activity whose device filter matches. */
	private void usbAttach() throws Exception {
		if (ScannerStandIn.current() == null) {
			byte[] flash = host.scanner.flash().clone();
			host.scanner = ScannerStandIn.plugIn(host.app, Host.SERIAL);
			System.arraycopy(flash, 0, host.scanner.flash(), 0, Math.min(flash.length, host.scanner.flash().length));
		}
		UsbDevice device = host.scanner.device();
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
		host.app.sendBroadcast(attached);
		PackageManager pm = host.app.getPackageManager();
		Intent query = new Intent(attached).setPackage(host.app.getPackageName());
		// Every matching activity is started in turn. When more than one activity matches, Android
		// instead shows the user a chooser and starts only the one picked.
		for (ResolveInfo ri : pm.queryIntentActivities(query, PackageManager.GET_META_DATA)) {
			if (matchesDeviceFilter(ri.activityInfo, device, pm)) {
				say("   device filter of " + ri.activityInfo.name + " matches: starting it");
				host.start(new Intent(attached).setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, null, -1, false, true);
			}
		}
		host.settle();
	}

	private static boolean matchesDeviceFilter(ActivityInfo ai, UsbDevice device, PackageManager pm) throws Exception {
		XmlResourceParser x = ai.loadXmlMetaData(pm, UsbManager.ACTION_USB_DEVICE_ATTACHED);
		if (x == null) {
			return false;
		}
		for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
			// Only the vendor-id and product-id attributes of each usb-device entry are compared
			// here, and an attribute that is left out matches any device. Android's own USB
			// dispatch also compares the class, subclass, protocol, manufacturer-name,
			// product-name and serial-number attributes that a filter gives. A filter that names
			// any of those can therefore match here where the system would not.
			if (e == XmlPullParser.START_TAG && x.getName().equals("usb-device")) {
				String vendor = x.getAttributeValue(null, "vendor-id");
				String product = x.getAttributeValue(null, "product-id");
				if ((vendor == null || Integer.decode(vendor) == device.getVendorId())
						&& (product == null || Integer.decode(product) == device.getProductId())) {
					return true;
				}
			}
		}
		return false;
	}

	private void usbDetach() {
		UsbDevice device = host.scanner.device();
		host.scanner.unplug(host.app);
		host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		host.settle();
	}

	/** Play services run the GCM task valdator24hrs on the service the manifest names for ACTION_TASK_READY. */
	private void dailyTask() throws Exception {
		Intent ready = new Intent(GCM_TASK_READY).setPackage(host.app.getPackageName());
		List<ResolveInfo> found = host.app.getPackageManager().queryIntentServices(ready, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no service for " + GCM_TASK_READY + " in the manifest");
		}
		Class<? extends Service> cls = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
		ServiceController<? extends Service> c = Robolectric.buildService(cls, ready).create();
		int result = ((b_2) c.get()).a(new c_2("valdator24hrs"));
		say("   " + cls.getSimpleName() + " ran task valdator24hrs: result " + result);
		host.settle();
		c.destroy();
	}

	private void showResult(Intent result) {
		if (result == null) {
			say("   result to " + Host.OTHER_APP.getClassName() + ": none");
			return;
		}
		say("   result to " + Host.OTHER_APP.getClassName() + ":");
		if (result.getExtras() != null) {
			for (String key : result.getExtras().keySet()) {
				say("   " + key + " = " + result.getExtras().get(key));
			}
		}
	}

	/**
	 * Prints the screen on top, the dialogs and toasts shown since the last step, the lines the app added to its
	 * log file (after the steps that are no taps on the main screen), and what the server received.
	 */
	private void report(boolean fullText, boolean newLog) throws Exception {
		Host.Run top = host.top();
		if (top == null) {
			say("   screen: (none of the app's activities on view)");
		} else {
			Activity a = top.activity();
			say("   screen: " + a.getClass().getSimpleName() + (top.appTask ? "" : " (in the caller's task)"));
			printViews(a.getWindow().getDecorView(), fullText);
		}
		if (!host.pending().isEmpty()) {
			say("   still running after " + Host.SETTLE_MILLIS / 1000 + " s: " + host.pending());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog d = dialogs.get(dialogsSeen);
			if (d instanceof AlertDialog) {
				ShadowAlertDialog s = shadowOf((AlertDialog) d);
				say("   dialog (" + d.getClass().getSimpleName() + "): " + s.getTitle() + "\n      " + s.getMessage());
			} else {
				say("   dialog (" + d.getClass().getSimpleName() + ")");
			}
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			say("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		Path log = host.app.getFilesDir().toPath().resolve("log.file");
		long size = Files.exists(log) ? Files.size(log) : 0;
		if (size < logSeen) {
			logSeen = 0;     // the app started a new log file
		}
		if (newLog && size > logSeen) {
			byte[] bytes = Files.readAllBytes(log);
			say("   log.file, new lines:");
			for (String line : new String(bytes, (int) logSeen, bytes.length - (int) logSeen, StandardCharsets.UTF_8).split("\n")) {
				if (!line.trim().isEmpty()) {
					say("     " + line);
				}
			}
		}
		logSeen = size;
		List<String> received = host.server().received();
		for (; receivedSeen < received.size(); receivedSeen++) {
			String body = received.get(receivedSeen);
			say("   server received: " + (body.length() > 300 ? body.substring(0, 300) + "... (" + body.length() + " chars)" : body));
		}
	}

	private void printViews(View v, boolean fullText) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof Button) {
			Button b = (Button) v;
			say("     [" + b.getText() + "]" + (b.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString();
			if (!text.isEmpty()) {
				String[] lines = text.split("\n");
				int from = fullText || lines.length <= LOG_TAIL ? 0 : lines.length - LOG_TAIL;
				if (from > 0) {
					say("     ... (" + from + " lines above)");
				}
				for (int i = from; i < lines.length; i++) {
					say("     " + lines[i]);
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printViews(g.getChildAt(i), fullText);
			}
		}
	}

	private static boolean hasButton(View v, String text) {
		if (v instanceof Button) {
			return ((Button) v).getText().toString().equalsIgnoreCase(text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (hasButton(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void say(String line) {
		System.out.println(line);
	}
}
