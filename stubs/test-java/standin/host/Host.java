/*
 * Stand-in for the Android system around the app, under Robolectric (the host; none of the app's own logic).
 * It plugs in the HU20 scanner stand-in, gives the phone an ANDROID_ID, keeps the management server stand-in
 * running, grants the permissions a user grants and answers the app's permission prompts as they stand, starts activities as the manifest names them (launcher entries, other apps' requests, the
 * activities the app starts itself), sets the caller as Android does, hands results back to onActivityResult,
 * and pumps the main looper while the app waits for the server or the scanner; an exception that no thread of
 * the app catches is thrown on the main thread (on Android the app crashes).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valdator.rdservice.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.scanner.ScannerStandIn;
import standin.server.ManagementServer;

public final class Host {

	static final String SERIAL = "HU20A0012345678";
	/** The phone's own id (Settings.Secure.ANDROID_ID), which Robolectric leaves unset. */
	static final String ANDROID_ID = "5d1e0c3a9b7f2468";
	/** The activity of "another app" that sends INFO / CAPTURE requests. */
	static final ComponentName OTHER_APP = new ComponentName("caller.package", "caller.Activity");
	/** Nothing pending and nothing changed for this long: settled. */
	static final long QUIET_MILLIS = Long.getLong("host.quietMillis", 2000);
	static final long SETTLE_MILLIS = 60000;

	private static final int CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;

	/** An activity the host runs. */
	static final class Run {
		final ActivityController<? extends Activity> controller;
		final Activity caller;      // the app's activity waiting for the result, or null
		final Intent request;       // the intent as the caller sent it
		final int requestCode;
		final boolean awaited;      // started by an app: settle() waits until it finishes
		final boolean appTask;      // false: runs in the other app's task
		int state = CREATED;
		ShadowActivity.PermissionsRequest answered;  // the last permission prompt the user answered
		boolean done;
		int resultCode;
		Intent result;

		Run(ActivityController<? extends Activity> controller, Activity caller, Intent request, int requestCode,
				boolean awaited, boolean appTask) {
			this.controller = controller;
			this.caller = caller;
			this.request = request;
			this.requestCode = requestCode;
			this.awaited = awaited;
			this.appTask = appTask;
		}

		Activity activity() {
			return controller.get();
		}
	}

	/** An exception no thread of the app caught: on Android the app crashes. */
	private static final AtomicReference<RuntimeException> crash = new AtomicReference<>();

	final Application app;
	ScannerStandIn scanner;
	private final ManagementServer server;
	/** Live activities, the one on top last. */
	final List<Run> runs = new ArrayList<>();

	private Host(Application app, ScannerStandIn scanner, ManagementServer server) {
		this.app = app;
		this.scanner = scanner;
		this.server = server;
	}

	public static Host boot() {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh app process: Robolectric keeps the app's static fields from one test to the next
		MainActivity.fingerprintSdk = null;
		MainActivity.deviceAttached = false;
		MainActivity.logBuilder = null;
		crash.set(null);
		Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
				crash.compareAndSet(null, new IllegalStateException("the app crashed on thread " + thread.getName(), e)));
		ScannerStandIn scanner = ScannerStandIn.plugIn(app, SERIAL);
		scanner.fingerOn = true;
		ManagementServer server = ManagementServer.shared();
		if (!server.running()) {
			server.startAgain();
		}
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		return new Host(app, scanner, server);
	}

	public ScannerStandIn scanner() {
		return scanner;
	}

	public ManagementServer server() {
		return server;
	}

	public MainActivity launchMain() {
		return (MainActivity) launch(MainActivity.class.getName());
	}

	/** What a tap on the launcher entry of that activity does. */
	public Activity launch(String className) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0)) {
			if (ri.activityInfo.name.equals(className)) {
				intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				Run r = start(intent, null, null, -1, false, true);
				pump();
				return r.activity();
			}
		}
		throw new ActivityNotFoundException("no launcher entry " + className + " in the manifest");
	}

	public void tap(Activity a, String buttonText) {
		toFront(a);
		Button b = findButton(a.getWindow().getDecorView(), buttonText);
		if (b == null) {
			throw new IllegalArgumentException("no button \"" + buttonText + "\" on " + a.getClass().getSimpleName());
		}
		if (b.isEnabled()) {           // a disabled button ignores the tap
			b.performClick();
		}
		settle();
	}

	public Intent request(Intent intent) {
		Run below = top();
		if (below != null) {
			toBack(below);         // the other app is in front
		}
		Run r = start(new Intent(intent), null, OTHER_APP, 0, true, false);
		pumpUntil(() -> r.done, SETTLE_MILLIS);
		settle();
		return r.done ? r.result : null;
	}

	public void settle() {
		long deadline = System.currentTimeMillis() + SETTLE_MILLIS;
		long quietFrom = System.currentTimeMillis();
		String seen = state();
		while (true) {
			boolean moved = pump();
			String now = state();
			long t = System.currentTimeMillis();
			if (moved || !now.equals(seen)) {
				seen = now;
				quietFrom = t;
			} else if (pending().isEmpty() && t - quietFrom >= QUIET_MILLIS) {
				return;
			}
			if (t > deadline) {
				return;
			}
			sleep();
		}
	}

	public boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			pump();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			sleep();
		}
	}

	public String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null) {
			return null;
		}
		ShadowAlertDialog s = shadowOf(d);
		return s.getTitle() + "\n" + s.getMessage();
	}

	/** Activities that an app started and that have not finished yet. */
	List<Activity> pending() {
		List<Activity> list = new ArrayList<>();
		for (Run r : runs) {
			if (r.awaited) {
				list.add(r.activity());
			}
		}
		return list;
	}

	Run top() {
		return runs.isEmpty() ? null : runs.get(runs.size() - 1);
	}

	private Run runOf(Activity a) {
		for (Run r : runs) {
			if (r.activity() == a) {
				return r;
			}
		}
		return null;
	}

	/** Idles the main looper once, routes what the app started, reaps what finished. */
	boolean pump() {
		shadowOf(Looper.getMainLooper()).idle();
		RuntimeException e = crash.getAndSet(null);
		if (e != null) {
			throw e;
		}
		boolean moved = false;
		ShadowApplication sa = shadowOf(app);
		ShadowActivity.IntentForResult next;
		while ((next = sa.getNextStartedActivityForResult()) != null) {
			sa.getNextStartedActivity();     // the same start, in Robolectric's second list
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
				continue;                    // a permission prompt: the user answers it below
			}
			Run from = next.requestCode >= 0 ? top() : null;     // the activity on top started it
			Activity caller = from == null ? null : from.activity();
			start(next.intent, caller, caller == null ? null : caller.getComponentName(), next.requestCode, true,
					from == null || from.appTask);
			shadowOf(Looper.getMainLooper()).idle();
			moved = true;
		}
		for (Run r : new ArrayList<>(runs)) {
			ShadowActivity.PermissionsRequest asked = shadowOf(r.activity()).getLastRequestedPermission();
			if (runs.contains(r) && asked != null && asked != r.answered) {
				r.answered = asked;
				int[] results = new int[asked.requestedPermissions.length];
				for (int i = 0; i < results.length; i++) {
					results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
				}
				r.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
				moved = true;
			}
		}
		for (Run r : new ArrayList<>(runs)) {
			if (runs.contains(r) && r.activity().isFinishing()) {
				finished(r);
				moved = true;
			}
		}
		return moved;
	}

	/** Starts the activity the manifest names for the intent, as Android does. */
	Run start(Intent intent, Activity caller, ComponentName callingActivity, int requestCode, boolean awaited, boolean appTask) {
		ComponentName target = resolve(intent);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (Run r : new ArrayList<>(runs)) {       // the app's task is cleared first
				if (r.appTask) {
					runs.remove(r);
					end(r);
				}
			}
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(target.getClassName(), false, app.getClassLoader()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new ActivityNotFoundException(target + " is in the manifest but not in the code");
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent).setComponent(target));
		if (requestCode >= 0 && callingActivity != null) {
			shadowOf(c.get()).setCallingActivity(callingActivity);
			shadowOf(c.get()).setCallingPackage(callingActivity.getPackageName());
		}
		Run below = top();
		if (below != null && below.state == RESUMED) {
			below.controller.pause();
			below.state = PAUSED;
		}
		Run r = new Run(c, caller, intent, requestCode, awaited, appTask);
		runs.add(r);
		c.create();
		if (!c.get().isFinishing()) {
			c.start().postCreate(null).resume().visible();
			r.state = RESUMED;
			if (below != null) {
				toBack(below);
			}
		}
		return r;
	}

	ComponentName resolve(Intent intent) {
		PackageManager pm = app.getPackageManager();
		if (intent.getComponent() != null) {
			try {
				pm.getActivityInfo(intent.getComponent(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new ActivityNotFoundException(intent.getComponent() + " is not in the manifest");
			}
			return intent.getComponent();
		}
		ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (ri == null) {
			throw new ActivityNotFoundException("No Activity found to handle " + intent);
		}
		return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
	}

	/** An activity finished: its caller gets the result, the one below comes back. */
	private void finished(Run r) {
		boolean wasTop = top() == r;
		runs.remove(r);
		if (r.state == RESUMED) {
			r.controller.pause();
			r.state = PAUSED;
		}
		ShadowActivity sa = shadowOf(r.activity());
		r.resultCode = sa.getResultCode();
		r.result = sa.getResultIntent();
		Run below = top();
		Run caller = r.caller == null ? null : runOf(r.caller);
		if (caller != null && r.requestCode >= 0) {
			if (caller == below && wasTop && caller.state == STOPPED) {
				caller.controller.restart();
				caller.state = PAUSED;
			}
			shadowOf(r.caller).receiveResult(r.request, r.resultCode, r.result);
		}
		if (wasTop && r.appTask && below != null && below.appTask) {
			bringBack(below);
		}
		end(r);
	}

	private void bringBack(Run r) {
		if (r.state == STOPPED) {
			r.controller.restart();
		}
		if (r.state != RESUMED) {
			r.controller.resume();
			r.state = RESUMED;
		}
	}

	private void end(Run r) {
		if (r.state == RESUMED) {
			r.controller.pause();
		}
		if (r.state == RESUMED || r.state == PAUSED) {
			r.controller.stop();
		}
		r.controller.destroy();
		r.done = true;
	}

	/** The user goes back to that activity: Back on the app's activities above it, or back from another app. */
	void toFront(Activity a) {
		Run r = runOf(a);
		if (r == null) {
			throw new IllegalStateException(a.getClass().getSimpleName() + " is not running");
		}
		for (int i = runs.size() - 1; i >= 0 && runs.get(i) != r; i--) {
			Run above = runs.get(i);
			if (above.appTask) {
				above.activity().onBackPressed();
			}
		}
		pump();
		if (top() != r) {
			runs.remove(r);
			if (top() != null) {
				toBack(top());
			}
			runs.add(r);
		}
		bringBack(r);
	}

	private static void toBack(Run r) {
		if (r.state == RESUMED) {
			r.controller.pause();
			r.state = PAUSED;
		}
		if (r.state == PAUSED) {
			r.controller.stop();
			r.state = STOPPED;
		}
	}

	private static Button findButton(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text) && v.getVisibility() == View.VISIBLE) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				Button b = findButton(g.getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** What a watcher sees change: activities, dialogs, toasts, the app's log file, the server's requests. */
	private String state() {
		StringBuilder s = new StringBuilder();
		for (Run r : runs) {
			s.append(System.identityHashCode(r)).append(r.state).append(',');
		}
		File log = new File(app.getFilesDir(), "log.file");
		s.append(ShadowDialog.getShownDialogs().size()).append(',').append(ShadowToast.shownToastCount())
				.append(',').append(log.length()).append(',').append(log.lastModified())
				.append(',').append(server.received().size());
		return s.toString();
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
