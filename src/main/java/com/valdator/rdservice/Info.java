/*
 * Answers a device-info request for the fingerprint reader. It gets storage and phone-state
 * permission, then USB permission, reads a 16-byte serial, and in processSerial compares its
 * SHA-256 hash with the stored idHash. A match leads to log rotation and a time-based resync
 * check; a mismatch clears the hash and keystore and starts registration. sendResult builds the
 * DeviceInfo and RDService XML, sets it as the activity result and finishes, and is reached
 * directly or via handleMgmtResponse. The handled flag and the static flags on MainActivity,
 * Capture and SgiCapture steer which steps run.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.valdator.u20.rdservice.R;

import java.io.File;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Info extends Activity {
	/**
	 * Set once a serial has gone to processSerial, so the permission broadcast and
	 * requestUsbPermission cannot both process it.
	 */
	private boolean handled;
	private boolean opened;

	/**
	 * Shared by permissionIntent and permissionFilter, so the USB permission reply reaches
	 * usbPermissionReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.example.valdator_rd.USB_PERMISSION";

	private String dpId = "VALDATOR.SGI";
	private String dpIdAlt = "VALDATOR.SGI";

	private String message = "";

	/**
	 * Used as the rdsId attribute in the Staging DeviceInfo; the production branch writes the same
	 * text literally.
	 */
	private String rdsId = "SGI.AND.001";
	private String rdsIdAlt = "SGI.AND.001";
	private byte[] serialBuffer = null;
	private String modelId = "HU20";
	private String modelIdAlt = "HU20";
	/**
	 * Keeps the USB permission dialog to one request per activity instance.
	 */
	private boolean permissionRequested;
	/**
	 * Set to "error" by a failing step; sendResult turns it into a NOTREADY status.
	 */
	String deviceStatus = "";
	String serialNo = "";
	private IntentFilter permissionFilter;
	private PendingIntent permissionIntent;
	String mgmtResponse = "";

	/**
	 * Receives the answer to the USB permission request made in requestUsbPermission.
	 */
	private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					// A denied request passes an "error" serial on, which ends in sendResult.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						DeviceIntegrityChecker.logMessage("USB Permission granted");
						if(!handled) {
							handled = true;
							// Cleared before readSerial, because readSerial only reads when
							// deviceAttached and Capture.deviceInUse are both false.
							MainActivity.deviceAttached = false;
							SgiCapture.libInitialized = false;
							String serial = readSerial();
							// A serial shorter than 12 characters counts as a failed read;
							// readSerial's own "error" (5 characters) lands here too.
							if(serial.length() < 12) {
								serial = "error";
							}
							processSerial(serial);
						}
					} else {
						DeviceIntegrityChecker.logMessage("No USB Permission");
						processSerial("error");
					}
				}
			}
		}
	};

	/**
	 * Asks for both permissions under request code 112 when either is missing, and the answer
	 * arrives in onRequestPermissionsResult; with both granted it goes on to USB permission at
	 * once.
	 */
	private void checkStoragePermissions(Activity act) {
		int permissionWrite = android.support.v4.content.ContextCompat.checkSelfPermission(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionPhone = android.support.v4.content.ContextCompat.checkSelfPermission(act, android.Manifest.permission.READ_PHONE_STATE);

		boolean grantedPermission = permissionWrite == PackageManager.PERMISSION_GRANTED && permissionPhone == PackageManager.PERMISSION_GRANTED;

		if (!grantedPermission) {
			// We don't have permission so prompt the user
			android.support.v4.app.ActivityCompat.requestPermissions(act, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE}, 112);
		} else {
			DeviceIntegrityChecker.logMessage("Has filewrite permission");
			requestUsbPermission();
		}
	}

	/**
	 * Uses the same pattern that parseTimestamp reads, so stored lastsync and lastdelTime values
	 * round-trip with second precision.
	 */
	public static String currentTimestamp()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = new Date();
		return sdf.format(date);
	}


	/**
	 * Returns "error" unless the reader is neither attached nor in use by Capture. The 16 bytes
	 * are decoded with the platform charset and stored untrimmed under "serial"; unused trailing
	 * zero bytes become NUL characters, which trim later removes.
	 */
	public String readSerial() {
		String serial = "";
		byte[] serialNumber = new byte[16];
		DeviceIntegrityChecker.logMessage("Opening Device to read Serial\n");
		if (!MainActivity.deviceAttached && !Capture.deviceInUse) {
			long error = MainActivity.fingerprintSdk.a(255);
			long devStatus = MainActivity.fingerprintSdk.b(255);
			DeviceIntegrityChecker.logMessage("Device Open : " + String.valueOf(devStatus) + "\n");
			// With the flag set, a later readSerial returns "error" until some code clears it
			// again.
			MainActivity.deviceAttached = true;
			SgiCapture.libInitialized = false;
			error = MainActivity.fingerprintSdk.a(serialNumber);
			// Any non-zero return code counts as a failed read.
			if (error != 0) {
				serial = "error";
			} else {
				String serialString = new String(serialNumber);
				PrefsHelper.putValue(getBaseContext(), "serial", serialString);
				serial = serialString;
			}
		} else {
			serial = "error";
		}
		return serial;
	}

	/**
	 * Keeps the long toast visible for about 10 seconds by showing it again on each 1-second tick,
	 * then cancels it.
	 */
	public void showToast(String msg) {
		final Toast toast = Toast.makeText(this,msg, Toast.LENGTH_LONG);
		CountDownTimer toastCountDown;
		toastCountDown = new CountDownTimer(10000, 1000/*Tick duration*/) {
			public void onTick(long millisUntilFinished) {
				toast.show();
			}
			public void onFinish() {
				toast.cancel();
			}
		};
		toast.show();
		toastCountDown.start();
	}

	/**
	 * After the server reply the result is NOTREADY unless an idHash longer than 5 characters is
	 * stored, in which case deviceStatus is cleared and READY is possible; the code itself only
	 * goes to mgmtResponse and the log.
	 */
	public void handleMgmtResponse(String code, String msg) {
		DeviceIntegrityChecker.logMessage("Mgmt Server Response :" + code + "\n");
		mgmtResponse = code;
		deviceStatus = "error";
		MainActivity.deviceAttached = false;
		String storedIdHash = PrefsHelper.getValue(this, "idHash", "");
		if(storedIdHash.length() > 5)
			deviceStatus = "";
		sendResult();
	}

	public JSGFPLib getValdaTorDevice() {
		return MainActivity.fingerprintSdk;
	}

    /**
     * Base64 SHA-256 of the trimmed serial, set in processSerial and handed to DeviceRegistrar.
     */
    String serialHash;
	/**
	 * A version change since the last run (appVersion in Staging, rdServiceVersion otherwise)
	 * clears idHash first and so forces the registration branch. Devices marked invalidDevice skip
	 * hashing and report an error status.
	 */
	public void processSerial(String serial) {
		serialNo = serial.trim();
		String invalidBuild = PrefsHelper.getValue(this, "invalidBuild", "False");
		if(invalidBuild.equals("True")) {
		}
		// A pending rdsMsg is shown once and then cleared, so sendResult will not show it again.
		String msg = PrefsHelper.getValue(this,"rdsMsg", "");
		if(msg.length() > 1) {
			showToast(msg);
			PrefsHelper.putValue(this,"rdsMsg", "");
		}
		String prevRDSVer ;
		if(MainActivity.buildEnvironment.equals("Staging")) {
			// Defaulting to the current version means a missing RDSVerinUse never clears the hash.
			prevRDSVer = PrefsHelper.getValue(this, "RDSVerinUse", MainActivity.appVersion);
			if (!prevRDSVer.equals(MainActivity.appVersion)) {
				PrefsHelper.putValue(this, "idHash", "");
			}
		} else {
			prevRDSVer = PrefsHelper.getValue(this, "RDSVerinUse", MainActivity.rdServiceVersion);
			if (!prevRDSVer.equals(MainActivity.rdServiceVersion)) {
				PrefsHelper.putValue(this, "idHash", "");
			}
		}
		String previousHash = PrefsHelper.getValue(this, "idHash", "");
		String invalidDevice = PrefsHelper.getValue(this, "invalidDevice","False");
		if(invalidDevice.equals("False")) {
			serialNo = serial.trim();
			// An "error" serial skips hashing; sendResult reads the serial from the reader again.
			if (serialNo.equals("error")) {
				sendResult();
			} else {
				DeviceIntegrityChecker.logMessage("Serial No:[" + serialNo.trim() + "]\n");
				MessageDigest md = null;

				try {
					md = MessageDigest.getInstance("SHA-256");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				md.update(serialNo.getBytes());
				// NO_WRAP keeps the 44-character Base64 form free of line breaks, so it can equal
				// the stored idHash.
				serialHash = Base64.encodeToString(md.digest(),  Base64.NO_WRAP );

				// Same hash as stored: the device is known, so only log rotation and resync timing
				// remain to decide.
				if(previousHash.equals(serialHash)) {
					Log.e("GotHash", previousHash);
					String cur = currentTimestamp();
					Date now = parseTimestamp(cur);
					String last = PrefsHelper.getValue(this, "lastsync", "");
					String lastdelTime = PrefsHelper.getValue(this, "lastdelTime", "");
					// An empty or short lastdelTime only starts the 48-hour deletion clock.
					if(lastdelTime.length() < 5) {
						PrefsHelper.putValue(this, "lastdelTime",cur);
					}  else {
						Date lastDeletion = parseTimestamp(lastdelTime);
						// Whole hours elapsed: for example 49.5 hours gives 49, which exceeds 47,
						// so log.file is deleted and the clock restarts at now.
						int diff = (int) ((now.getTime() - lastDeletion.getTime()) / (1000 * 60 * 60));
						if (diff > 47) {
							String path = MainActivity.filesDirPath + "/log.file";
							File logFile = new File(path);
							try {
								logFile.delete();
								PrefsHelper.putValue(this, "lastdelTime",cur);
							} catch (Throwable e) {
								DeviceIntegrityChecker.logMessage("Error Deleting previous Log file : " + e.getMessage() + "\n");
							}
						}
					}
					// No lastsync yet: record now and reply without contacting the registrar.
					if (last.length() < 5) {
						PrefsHelper.putValue(this, "lastsync", cur);
						DeviceIntegrityChecker.logMessage("Last Sync Time :" + cur + "\n");
						DeviceIntegrityChecker.logMessage("Hours since last sync :0\n");
						sendResult();
					} else {
						DeviceIntegrityChecker.logMessage("Last Sync Time :" + last + "\n");
						Date lastSyncDate = parseTimestamp(last);
						long diff = now.getTime() - lastSyncDate.getTime();
						int diffHours = 0;
						int diffMins = 0;
						// Only one of diffMins or diffHours is filled and the other stays 0, so
						// the test below applies the active environment's limit: resync after 48
						// hours, or after 30 minutes in Staging.
						if(MainActivity.buildEnvironment.equals("Staging")) {
							diffMins = (int) (diff / (60 * 1000));
							DeviceIntegrityChecker.logMessage("Minutes since last sync :" + Integer.toString(diffMins) + "\n");
						} else {
							diffHours = (int) (diff / (60 * 60 * 1000));
							DeviceIntegrityChecker.logMessage("Hours since last sync :" + Integer.toString(diffHours) + "\n");
						}
						if((diffHours > 47)|| (diffMins > 29)) {
							DeviceIntegrityChecker.logMessage("Start Sync\n");
							// The registrar reads serial and hash from static fields, so they must
							// be set before startRegistration, called here with 1 and in the
							// new-device branch with 0.
							DeviceRegistrar.deviceSerial = serialNo;
							DeviceRegistrar.deviceIdHash = serialHash;
							DeviceRegistrar.screenMode = 0;
							try {
								DeviceRegistrar.startRegistration(this, 1);
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (KeyManagementException e) {
								e.printStackTrace();
							}
						} else {
							sendResult();
						}
					}
				} else {
					// Unknown or changed device: the stored hash and device.p12 in the files
					// folder are removed before registering again.
					PrefsHelper.putValue(this, "idHash", "");
					String path = getBaseContext().getFilesDir().getPath();
					File keystoreFile = new File(path + "/device.p12");
					try {
						keystoreFile.delete();
					} catch (Throwable e) {
						DeviceIntegrityChecker.logMessage("Delete error -" + e.getMessage() + "\n");
					}
					try {
						// Registration needs a serial of at least 12 characters; a shorter one
						// reports NOTREADY.
						if (!serialNo.equals("error") && (serialNo.length() >= 12)) {
							DeviceIntegrityChecker.logMessage("Start Register\n");
							DeviceRegistrar.deviceSerial = serialNo;
							DeviceRegistrar.deviceIdHash = serialHash;
							DeviceRegistrar.screenMode = 0;
							DeviceRegistrar.startRegistration(this, 0);
						} else {
							deviceStatus = "error";
							sendResult();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Only the log text depends on safetyNetMode and on whether CTSProfile or
			// BasicIntegrity were stored; the status is an error either way.
			if(MainActivity.safetyNetMode) {
				DeviceIntegrityChecker.logMessage("Safety Net Check Failed\n");
				String profile = PrefsHelper.getValue(this,"CTSProfile", "");
				String bi = PrefsHelper.getValue(this,"BasicIntegrity", "");
				if(profile.length() < 1 && bi.length() < 1) {
					DeviceIntegrityChecker.logMessage("Root Check Failed\n");
				} else {
					DeviceIntegrityChecker.logMessage("Safety Net Check Failed\n");
					DeviceIntegrityChecker.logMessage("Safety Net Check CTSProfile : " + profile + "\n");
					DeviceIntegrityChecker.logMessage("Safety Net Check BasicIntegrity: " + bi + "\n");
				}
			} else {
				DeviceIntegrityChecker.logMessage("Root Check Failed\n");
			}
			deviceStatus = "error";
			MainActivity.deviceAttached = false;
			sendResult();
		}
	}
	/**
	 * Returns null when the text does not match the currentTimestamp pattern.
	 */
	public Date parseTimestamp(String timestamp){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date d = null;
		try {
			d = sdf.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Status starts READY; a missing serial or deviceStatus error sets NOTREADY, and
	 * Capture.deviceInUse then sets USED, so USED wins. Each of these sets pass to "N".
	 */
	public void sendResult() {
		String invalidDevice = PrefsHelper.getValue(this, "invalidDevice","False");
		// Checked again here because sendResult is also reached from permission failures and
		// handleMgmtResponse, which bypass processSerial's check.
		if (!invalidDevice.equals("False")) {
			if(MainActivity.safetyNetMode) {
				DeviceIntegrityChecker.logMessage("Safety Net Check Failed\n");
				String profile = PrefsHelper.getValue(this,"CTSProfile", "");
				String bi = PrefsHelper.getValue(this,"BasicIntegrity", "");
				if(profile.length() < 1 && bi.length() < 1) {
					DeviceIntegrityChecker.logMessage("Root Check Failed\n");
				} else {
					DeviceIntegrityChecker.logMessage("Safety Net Check Failed\n");
					DeviceIntegrityChecker.logMessage("Safety Net Check CTSProfile : " + profile + "\n");
					DeviceIntegrityChecker.logMessage("Safety Net Check BasicIntegrity: " + bi + "\n");
				}
			} else {
				DeviceIntegrityChecker.logMessage("Root Check Failed\n");
			}
			deviceStatus = "error";
		}
		byte[] serialNumber = new byte[16];
		byte[] emptySerial = new byte[16];
		// The return code is not used; only whether the buffer stayed all zero decides between a
		// serial and "error".
		MainActivity.fingerprintSdk.a(serialNumber);
		if (Arrays.equals(serialNumber, emptySerial)) {
			serialNo = "error";
		} else {
			serialNo = new String(serialNumber);
		}
		DeviceIntegrityChecker.logMessage("Serial No [" + serialNo.trim() + "]\n");
		String sid = DeviceRegistrar.buildServiceId(this);
		String passMsg = DeviceIntegrityChecker.checkPassword();
		DeviceIntegrityChecker.logMessage("Service Id: " + sid + "\n");

		String status = "READY";

		if(serialNo.equals("error") || (serialNo.length() < 1)) {
			status = "NOTREADY";
			passMsg = "N";
		}
		if(deviceStatus.equals("error")) {
			status = "NOTREADY";
			passMsg = "N";
		}
		if(Capture.deviceInUse) {
			status = "USED";
			passMsg = "N";
		}

		// Posted to the main looper so showToast runs on the UI thread whichever thread calls
		// sendResult.
		final String msg = PrefsHelper.getValue(this,"rdsMsg", "");
		if(msg.length() > 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
			PrefsHelper.putValue(this,"rdsMsg", "");
		}

		String dc = PrefsHelper.getValue(this, "dc", "");

		String certChain = PrefsHelper.getValue(this, "certchain", "");
		// mc holds the stored certificate chain as bare Base64, with the PEM markers and newlines
		// removed.
		String mc = certChain.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").replace("\n","");
		String version = this.getString(R.string.version_build);

        String camera = DeviceRegistrar.getDeviceId(this);
        String deviceInfo;
        // The branches differ in rdsVer (appVersion or rdServiceVersion) and in taking rdsId from
        // the field or from a literal.
        if(MainActivity.buildEnvironment.equals("Staging")){
            DeviceRegistrar.rdsVersion = MainActivity.appVersion;
            deviceInfo = "<DeviceInfo rdsVer=\"" + DeviceRegistrar.rdsVersion + "\" dpId=\"VALDATOR.SGI\" rdsId=\"" + rdsId + "\"  mi=\"HU20\" dc=\"" + dc + "\" mc=\"" + mc + "\" >"
                    + "<additional_info>"
                    + "<Param name=\"version\" value=\"" + version + "\" />"
                    + "<Param name=\"camera\" value=\"" + camera + "\" />"
                    + "<Param name=\"srno\" value=\"" + serialNo.trim() + "\" />"
                    + "<Param name=\"pass\" value=\"" + passMsg + "\" /></additional_info>" + "</DeviceInfo>";
        }else{
            DeviceRegistrar.rdsVersion = MainActivity.rdServiceVersion;
            deviceInfo = "<DeviceInfo rdsVer=\"" + DeviceRegistrar.rdsVersion + "\" dpId=\"VALDATOR.SGI\" rdsId=\"SGI.AND.001\"  mi=\"HU20\" dc=\"" + dc + "\" mc=\"" + mc + "\" >"
                    + "<additional_info>"
                    + "<Param name=\"version\" value=\"" + version + "\" />"
                    + "<Param name=\"camera\" value=\"" + camera + "\" />"
                    + "<Param name=\"srno\" value=\"" + serialNo.trim() + "\" />"
                    + "<Param name=\"pass\" value=\"" + passMsg + "\" /></additional_info>" + "</DeviceInfo>";
        }


		DeviceIntegrityChecker.logMessage("RD Status : " + status + "\n");

		DeviceIntegrityChecker.logMessage("*****END Device Info *****\n");
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        // Names this activity and Capture as the DEVICEINFO and CAPTURE interfaces, with the
        // status computed above.
        intent.putExtra("RD_SERVICE_INFO", "<RDService status=\"" + status + "\" info=\"VALDATOR_RD\"><Interface id=\"CAPTURE\" path=\"com.valdator.rdservice.Capture\" /><Interface id=\"DEVICEINFO\" path=\"com.valdator.rdservice.Info\" /></RDService>");
        setResult(RESULT_OK, intent);
        finish();
	}
	/**
	 * When deviceAttached survives the USB permission checks, the serial is read at once.
	 * Otherwise a zero return code leads either to a permission request, continued in
	 * usbPermissionReceiver, or to a direct readSerial; a non-zero code reports NOTREADY.
	 */
	public void requestUsbPermission() {
            // Registered before any request so the reply cannot be missed; onDestroy unregisters
            // it.
            registerReceiver(usbPermissionReceiver, permissionFilter);

            UsbDevice usbDevice = MainActivity.fingerprintSdk.b();
            if (usbDevice != null) {
                UsbManager usbManager = MainActivity.fingerprintSdk.c();
                // Without USB permission the attached flag is cleared so the branch below runs.
                if (!usbManager.hasPermission(usbDevice)) {
                    MainActivity.deviceAttached = false;
                }
            } else {
                MainActivity.deviceAttached = false;
            }

            if (!MainActivity.deviceAttached) {
                long error = MainActivity.fingerprintSdk.a(255);
                if (error != 0) {
                    deviceStatus = "error";
                    sendResult();
                } else {
                    usbDevice = MainActivity.fingerprintSdk.b();

                    if (usbDevice != null) {
                        UsbManager usbManager = MainActivity.fingerprintSdk.c();
                        if (!usbManager.hasPermission(usbDevice)) {
                            // The answer to this request arrives in usbPermissionReceiver.
                            if(!permissionRequested) {
                                permissionRequested = true;
                                MainActivity.fingerprintSdk.c().requestPermission(usbDevice, permissionIntent);
                            }
                        } else {
                            if(!handled) {
                                handled = true;
                                String serial = readSerial();
                                if(serial.length() < 12) {
                                    serial = "error";
                                }
                                processSerial(serial);
                            }
                        }
                    }
                }

            } else {
                // handled is set before checkStoragePermissions, which can call back into
                // requestUsbPermission; the flag stops that nested call from processing the serial
                // again.
                if(!handled) {
                    handled = true;
                    checkStoragePermissions(this);
                    byte[] serialNumber = new byte[16];
                    MainActivity.fingerprintSdk.a(serialNumber);
                    // Passed untrimmed and without the 12-character check; processSerial trims it.
                    serialNo = new String(serialNumber);
                    processSerial(serialNo);
                }
            }

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		// processSerial builds the log.file path from this static value.
		MainActivity.filesDirPath = getFilesDir().getPath();
		// Get Device INFO ---------------------------------------
		DeviceIntegrityChecker.logMessage("***** START Device Info *****\n");
		DeviceIntegrityChecker.logMessage("RD Service Version :" + this.getString(R.string.version_build) + "\n");
		String path = getFilesDir().getPath();

		// Initialize the SDK
		if( MainActivity.fingerprintSdk == null) {
			// Shared through MainActivity, so it is only created when no earlier activity did so.
			MainActivity.fingerprintSdk = new JSGFPLib((UsbManager) getSystemService(Context.USB_SERVICE), path);
		}
		// requestUsbPermission needs both, so they are built before checkStoragePermissions starts
		// the flow.
		permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
		checkStoragePermissions(this);
	}

	@Override
	public void onDestroy() {
		if(opened) {
			opened = false;
		}
		try {
			unregisterReceiver(usbPermissionReceiver);
		} catch (IllegalArgumentException e) {
			// Never registered: the permissions were denied before requestUsbPermission ran.
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Matches the code passed in checkStoragePermissions; the first result belongs to
			// WRITE_EXTERNAL_STORAGE, the first permission requested, and decides whether USB
			// permission is asked next.
			case 112: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					DeviceIntegrityChecker.logMessage("Got filewrite permission");
					requestUsbPermission();
				} else {
					DeviceIntegrityChecker.logMessage("Denied filewrite permission");
					// Denial ends the request at once with a NOTREADY result.
					deviceStatus = "error";
					sendResult();
				}
				break;
			}
		}
	}
}
