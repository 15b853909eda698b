/*
 * Drives the RD service screen and two background entry points. onCreate branches on the "Starter"
 * extra. With no extra it builds the UI, whose buttons check the server, open the log, or launch
 * the INFO and CAPTURE intents. With "service" it runs DeviceRegistrar.startStatusChecks without a
 * layout. With "broadcast" it logs a USB event and finishes. Activation ends in onActivityResult
 * with request code 1, which reads the service status from the returned XML. Static fields such as
 * logBuilder, filesDirPath, safetyNetMode and deviceAttached are shared with other classes.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valdator.rdservice.cancel.CancelSignal;
import com.valdator.u20.rdservice.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {

	/**
	 * Runs on the thread that created the activity; mOperationsUpdator posts itself through it.
	 */
	Handler handler = new Handler();

	public static String appVersion="1.0.1";
	/**
	 * Shared log text, which refreshLogView reads directly, so it must be non-null before any
	 * refresh. onCreate creates it if absent, and startActivation and the Log button replace it.
	 */
	public static StringBuilder logBuilder ;
	public static String rdServiceVersion="1.0.1";

	/**
	 * Created once per process, on the first "service" start, from the USB manager and the files
	 * directory path.
	 */
	public static JSGFPLib fingerprintSdk = null;

	public com.google.android.gms.gcm.a_2 gcmManager = null;

	/**
	 * Each run refreshes the log view and posts itself again 1000 ms later, so once posted it
	 * keeps repeating. A thrown exception is printed and stops the repetition, because the re-post
	 * is skipped.
	 */
	private final Runnable mOperationsUpdator = new Runnable()
	{
		@Override
		public void run() {
			try {
				refreshLogView();
				handler.postDelayed(this, 1000) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} ;

	Button buttonActivate;
	Button buttonLog;
	Button buttonInfo;
	Button buttonCapture;

	DeviceRegistrar client;


	/**
	 * Does nothing when cancelSignal is null; otherwise forwards the flag unchanged.
	 */
	private void setCancelled(boolean cancel) {
		if (cancelSignal != null) {
			cancelSignal.setCancelled(cancel);
		}
	}

	/**
	 * Sets invalidDevice back to "False" and empties the stored device keys. With dc empty,
	 * onCreate's length check (more than 3 characters) leaves the service id blank on the next
	 * start.
	 */
	private void resetToInActive() {

		PrefsHelper.putValue(getBaseContext(),"invalidDevice","False");
		PrefsHelper.putValue(getBaseContext(),"idHash","");
		PrefsHelper.putValue(getBaseContext(),"certchain","");
		PrefsHelper.putValue(getBaseContext(),"dc","");
		PrefsHelper.putValue(getBaseContext(),"devcertexp","");
	}

	public void checkServerStatus(){
		DeviceIntegrityChecker.logMessage("Check Server Status\n");

		try
		{
			// The two checked exceptions are only printed. The Activate button, disabled by its
			// click, then stays disabled until something calls refreshLogView.
			DeviceRegistrar.startRdCheck(MainActivity.this,1);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (KeyManagementException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * -1 shows an error dialog through runOnUiThread, so this can be called from any thread. 0
	 * starts activation, and any other value does nothing.
	 */
	public void handleResultCode(int resultCode){
		if(resultCode==-1){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshLogView();

					AlertDialog dlgAlert2=new AlertDialog.Builder(MainActivity.this).create();
					dlgAlert2.setTitle("Return from RD");
					dlgAlert2.setMessage("Unable to contact Management Server");
					dlgAlert2.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlgAlert2.show();
				}
			});
		}

		if(resultCode==0){
			startActivation();
		}
	}

	public void startActivation(){

		// Replaces the shared log so the activation trace starts empty, then clears stored device
		// state and the attached and library flags before requesting INFO.
		logBuilder = new StringBuilder();
		DeviceIntegrityChecker.logMessage("***** START Device Init/Activation *****\n");
		DeviceIntegrityChecker.logMessage("RD Service Version :" + getString(R.string.version_build) + "\n");
		resetToInActive();
		deviceAttached=false;
		SgiCapture.libInitialized = false;

		// These paths depend on filesDirPath, which onCreate sets. Before that it is empty, giving
		// root paths such as "/device.p12".
		File f = new File(filesDirPath + "/device.p12");
		File flog = new File(filesDirPath + "/log.file");

		try
		{
			// File.delete reports failure by returning false, which is ignored here. The catch
			// only covers errors that are actually thrown.
			f.delete();
			flog.delete();
		}
		catch (Throwable t)
		{
			DeviceIntegrityChecker.logMessage("Error Deleting previous Log file : " + t.getMessage() + "\n");
		}

		final Intent wakeupintent = new Intent();
		wakeupintent.setAction("in.gov.uidai.rdservice.fp.INFO");
		// Request code 1 routes the result to the activation branch of onActivityResult, which
		// parses RD_SERVICE_INFO.
		startActivityForResult(wakeupintent, 1);
	}


	/**
	 * Logs errCode under a label chosen by safetyNetMode, then closes the activity that the
	 * "service" start opened.
	 */
	public void finishDailyTask(int errCode)
	{
		if (MainActivity.safetyNetMode)
		{
			DeviceIntegrityChecker.logMessage("SafetyNet Return Code : " + Integer.toString(errCode) + "\n");
			DeviceIntegrityChecker.logMessage("***** END 24 hour task *****" + "\n");
		}
		else
		{
			DeviceIntegrityChecker.logMessage("Root Check Return Code : " + Integer.toString(errCode) + "\n");
			DeviceIntegrityChecker.logMessage("***** END 24 hour task *****" + "\n");
		}
		finish();
	}

	public void refreshDeviceInfo(){

		// Built unconditionally here, unlike onCreate, which builds the id only when dc has more
		// than 3 characters.
		String did = DeviceRegistrar.buildServiceId(this);

		String devinfo = getString(R.string.version_build);

		TextView versionView = (TextView)findViewById(R.id.textVieww);
		versionView.setText(Html.fromHtml(devinfo));

		TextView serviceIdView = (TextView)findViewById(R.id.textVieww3);
		serviceIdView.setText(Html.fromHtml(did));

	}



	public void refreshLogView(){

		Button activateButton = (Button)findViewById(R.id.button1);
		// Re-enables the Activate button that its own click disabled, so every log refresh also
		// ends a pending activation state.
		activateButton.setEnabled(true);
		activateButton.setTextColor(Color.BLACK);

		TextView textView4 = (TextView) findViewById(R.id.textView4);
		textView4.setText(logBuilder.toString());

		final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.nestview);
		// Posting defers the d call until the view has handled the new text.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.d(View.FOCUS_DOWN);
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {

		// Each request code is checked on its own and only with RESULT_OK. Code 2 shows
		// DEVICE_INFO followed by RD_SERVICE_INFO, 3 shows PID_DATA, 12 reads face images, and 1
		// finishes activation. Any other result is ignored.
		if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {

			refreshLogView();

			String deviceInfo = intent.getStringExtra("DEVICE_INFO");
			String rdServiceInfo = intent.getStringExtra("RD_SERVICE_INFO");

			AlertDialog dlgAlert1=new AlertDialog.Builder(this).create();
			dlgAlert1.setTitle("Return from RD");
			dlgAlert1.setMessage(deviceInfo+rdServiceInfo);
			dlgAlert1.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlgAlert1.show();
		}

		if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
			refreshLogView();

			final String pidData=intent.getStringExtra("PID_DATA");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog dlgAlert3=new AlertDialog.Builder(MainActivity.this).create();
					dlgAlert3.setTitle("Return from RD");
					dlgAlert3.setMessage(pidData);
					dlgAlert3.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlgAlert3.show();

				}
			});

		}

		if ((requestCode == 12) && (resultCode == Activity.RESULT_OK)) {

			String[] faceImages = intent.getStringArrayExtra("FaceImageValue");

			if(faceImages!=null){
				// Indices 0 and 1 are read without a length check, so the array needs at least two
				// entries.
				String withoutLivNum = faceImages[0];
				String withLivenumber = faceImages[1];

			}


		}

		if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {

			// Shows the stored serial, then scans RD_SERVICE_INFO for RDService start tags.
			String serial=PrefsHelper.getValue(this,"serial","");
			TextView serialView = (TextView)findViewById(R.id.textVieww2);
			serialView.setText(Html.fromHtml(serial));

			String rdServiceInfo = intent.getStringExtra("RD_SERVICE_INFO");


			XmlPullParserFactory pullParserFactory=null;
			try
			{
				pullParserFactory = XmlPullParserFactory.newInstance();
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser=null;
			try
			{
				parser = pullParserFactory.newPullParser();
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}

			try
			{
				parser.setInput(new StringReader (rdServiceInfo));
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}

			// 0 is XmlPullParser.START_DOCUMENT, so if getEventType fails the loop is still
			// entered.
			int eventType=0;
			try
			{
				eventType = parser.getEventType();
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String elemName = parser.getName();
						if ("RDService".equals(elemName)) {

							String rdStatus= parser.getAttributeValue(null, "status");

							// Any invalidDevice value other than exactly "False" replaces the
							// reported status with a failure text chosen by safetyNetMode. For
							// example, "True" with safetyNetMode true gives "SafetyNet Check
							// Failed".
							String invaliddev=PrefsHelper.getValue(MainActivity.this,"invalidDevice","False");
							if(invaliddev.equals("False")){
								// no errors
							}
							else
							{
								if(safetyNetMode)
									rdStatus="SafetyNet Check Failed";
								else
									rdStatus="Root Check Failed";
							}

							DeviceIntegrityChecker.logMessage("***** END Device Init/Activation ,service status :" + rdStatus + " *****" + "\n");

							refreshLogView();
							// A final copy is needed so the UI-thread Runnable can capture the
							// status.
							final String statusText=rdStatus;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshDeviceInfo();
									AlertDialog ad=new AlertDialog.Builder(MainActivity.this).create();
									ad.setTitle("Init Response");
									ad.setMessage("Acme RD Service Status : " + statusText);
									ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									ad.show();
								}
							});

						}
						break;
				}
				try
				{
					// A parse or read error ends the loop by forcing END_DOCUMENT, so any status
					// already shown stands.
					eventType = parser.next();
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					eventType = XmlPullParser.END_DOCUMENT;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					eventType = XmlPullParser.END_DOCUMENT;
				}
			}
		}
	}

	public static String buildEnvironment = "Production";

	/**
	 * Chooses between the SafetyNet and root-check wording in logs and in the failure status.
	 */
	public static boolean safetyNetMode = true;

	public static boolean deviceAttached = false;

	public static String filesDirPath = "";

	/**
	 * Reassigned on each create; the "service" branch reads the activity back through this field.
	 */
	public static Activity activityInstance = null;

	/**
	 * Cleared by the buttons before they launch an intent, and set again in every onResume.
	 */
	private CancelSignal cancelSignal = new CancelSignal();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startingIntent=getIntent();
		activityInstance = MainActivity.this;
		// Statics are set before branching because every start mode and other classes use them.
		filesDirPath = getFilesDir().getPath();
		String starter = startingIntent.getStringExtra("Starter");

		// Keeps any existing log across re-creations instead of starting it empty.
		if(logBuilder==null)
			logBuilder = new StringBuilder();

		// Only the no-starter path sets a layout and reaches the view and button setup below. The
		// "service" and "broadcast" branches return first.
		if(starter==null) {

			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);

			setContentView(R.layout.activity_main);
		}
		else if (starter.equals("service"))
		{
			DeviceIntegrityChecker.logMessage("*****START 24 hour task*****" + "\n");
			DeviceIntegrityChecker.logMessage("RD Service Version :" + getString(R.string.version_build) + "\n");

			// The "service" start shows no layout, so the window background is made transparent.
			MainActivity.activityInstance.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

			if ( fingerprintSdk == null)
			{
				String path = getFilesDir().getPath();
				fingerprintSdk = new JSGFPLib((UsbManager) getSystemService(Context.USB_SERVICE), path);
			}

			DeviceIntegrityChecker integrityClient = new DeviceIntegrityChecker();
			integrityClient.attachActivity((MainActivity) MainActivity.activityInstance);

			try
			{
				DeviceRegistrar.startStatusChecks(MainActivity.activityInstance,1);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (KeyManagementException e)
			{
				e.printStackTrace();
			}
			// Returning here skips the USB receiver and all view setup.
			return;
		}
		else if(starter.equals("broadcast")){
			DeviceIntegrityChecker.logMessage("USB connected"+"\n");
			// A "broadcast" start, from USBDummyActivity, only records the event and closes.
			finish();
			return;

		}

		BroadcastReceiver usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Detaching the USB device clears the shared attached and library flags, so the
				// device must be set up again before the next use. Attach events are received but
				// change nothing.
				if (action.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_DETACHED)){
					MainActivity.deviceAttached = false;

					SgiCapture.libInitialized = false;
					DeviceIntegrityChecker.logMessage("USB Device Removed"+"\n");
				}

				if (action.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
				}

			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, filter);


		String did="";
		String dc = PrefsHelper.getValue(this,"dc","");
		// Shows the service id only when dc holds more than 3 characters, so a device reset by
		// resetToInActive shows a blank id.
		if(dc.length() > 3)
			did = DeviceRegistrar.buildServiceId(this);

		String devinfo = getString(R.string.version_build);

		TextView versionView = (TextView)findViewById(R.id.textVieww);
		versionView.setText(Html.fromHtml(devinfo));

		TextView serviceIdView = (TextView)findViewById(R.id.textVieww3);
		serviceIdView.setText(Html.fromHtml(did));


		buttonActivate = (Button)findViewById(R.id.button1);
		buttonActivate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The button stays disabled until refreshLogView re-enables it.
				buttonActivate.setEnabled(false);
				buttonActivate.setTextColor(getApplication().getResources().getColor(R.color.common_google_signin_btn_text_dark_disabled));

				setCancelled(false);
				checkServerStatus();
			}
		});



		buttonLog = (Button)findViewById(R.id.button2);
		buttonLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				File f = new File(filesDirPath + "/log.file");
				// Rebuilds the shared log from log.file line by line. An IOException, such as a
				// missing file, is swallowed, leaving whatever was read so far, possibly nothing.
				logBuilder = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(f));
					String line;
					while ((line = br.readLine()) != null) {
						logBuilder.append(line);
						logBuilder.append('\n');
					}
					br.close();
				}
				catch (IOException e) {
				}

				// Two trailing blank lines are added even when the file could not be read.
				logBuilder.append('\n');
				logBuilder.append('\n');

				refreshLogView();
			}
		});


		buttonInfo = (Button)findViewById(R.id.button3);
		buttonCapture = (Button)findViewById(R.id.button4);

		buttonInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCancelled(false);
				final Intent wakeupintent = new Intent();
				wakeupintent.setAction("in.gov.uidai.rdservice.fp.INFO");
				// Request code 2 sends the result to the dialog showing DEVICE_INFO plus
				// RD_SERVICE_INFO.
				startActivityForResult(wakeupintent, 2);
			}
		});

		buttonCapture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCancelled(false);
				final Intent wakeupintent = new Intent();
				// A fixed PidOptions XML is sent as PID_OPTIONS, and request code 3 routes the
				// returned PID_DATA to a dialog.
				wakeupintent.putExtra("PID_OPTIONS", "<PidOptions ver=\"1.0\"><Demo></Demo><Opts env=\"S\" fCount=\"1\" fType=\"0\" pCount=\"1\" pType=\"0\" format=\"0\" pidVer=\"2.0\" posh=\"UNKNOWN\" pgCount=\"2\" pTimeout=\"30000\" timeout=\"10000\" otp=\"234\"/></PidOptions>");
				wakeupintent.setAction("in.gov.uidai.rdservice.fp.CAPTURE");
				startActivityForResult(wakeupintent, 3);
			}
		});

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onRadioButtonClicked(View view) {
		((RadioButton) view).isChecked();

		switch(view.getId()) {
			default:
				break;
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		Intent i = getIntent();

		String starter = i.getStringExtra("Starter");

		// The serial view exists only for UI starts, so it is refreshed only when no Starter extra
		// is present.
		if(starter==null){

			String serial= PrefsHelper.getValue(this,"serial","");
			TextView serialView = (TextView)findViewById(R.id.textVieww2);
			serialView.setText(Html.fromHtml(serial));

		}

		// Marks cancelSignal cancelled each time the activity comes back to the foreground,
		// including after an INFO or CAPTURE result.
		setCancelled(true);
	}
}
