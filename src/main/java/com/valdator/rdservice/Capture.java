/*
 * Runs one biometric capture request: onCreate reads PID_OPTIONS, the storage permission step
 * leads to openDevice, the USB permission receiver or openDevice reads the reader's serial, and
 * processSerial chooses registration, a timed resync through DeviceRegistrar, or startCapture.
 * startCapture shows a progress dialog and runs completeCapture on a new thread. completeCapture
 * either turns captureStatus into an error PidData document or hands the capture to SgiCapture.
 * redactNode fills the static faceMode, faceOnly, fingerPresent and pCount flags while masking the
 * options for the log. captureStatus is the state the steps share: empty means no error so far,
 * and deviceInUse guards against overlapping launches.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.valdator.u20.rdservice.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each finishing path in this activity calls setResult with RESULT_OK and a PID_DATA extra, error
 * paths included. A failure travels inside the document as a Resp errCode and errInfo, not as the
 * activity result code.
 */
public class Capture extends Activity {

    /**
     * Used both for the PendingIntent built in onCreate and for usbPermissionFilter. The
     * permission broadcast reaches the receiver only while these two stay the same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.valdator_rd.USB_PERMISSION";

    /**
     * Package of the caller, filled in onCreate and written as the userAgent attribute of each
     * LogCapture record. It is static, so it keeps the value from the last launch.
     */
    static String userAgent = "";

    /**
     * Class name of the calling activity, filled in onCreate and sent as the app attribute of
     * LogCapture records.
     */
    static String callingClassName = "";
    /**
     * Registered together with usbPermissionReceiver in openDevice and unregistered in onDestroy.
     */
    private IntentFilter usbPermissionFilter;
    /**
     * Set the first time openDevice asks for USB permission, so a repeated openDevice call does
     * not raise a second permission request.
     */
    private boolean permissionRequested;
    /**
     * Set by whichever of openDevice or usbPermissionReceiver reaches the serial first, so
     * processSerial starts once per activity instance.
     */
    private boolean captureStarted;
    /**
     * Broadcast intent for ACTION_USB_PERMISSION, built in onCreate; the answer from the
     * permission dialog arrives through it at usbPermissionReceiver.
     */
    private PendingIntent permissionIntent;
    /**
     * Created on the UI thread by startCapture. Paths that finish before startCapture has run
     * leave it null, hence the null checks before each dismiss.
     */
    public ProgressDialog progressDialog;
    /**
     * pidOptions holds the raw PID options XML from the intent. captureStatus is empty while
     * nothing has failed. completeCapture matches its value against fixed strings such as
     * devunavailable or hasherror to pick the errCode. A value it does not list, such as
     * ignoresockerror, falls through to a normal capture.
     */
    String pidOptions="", captureStatus="";
    /**
     * serialNumber holds the reader serial, or the text error when reading failed. serviceId comes
     * from DeviceRegistrar.buildServiceId and is rebuilt again in completeCapture.
     */
    public String serialNumber ="",serviceId ="";

    /**
     * Shared speech engine. onCreate replaces it on each launch, and the finger capture paths stop
     * and shut it down once the prompt has been spoken.
     */
    private static TextToSpeech tts = null;
    /**
     * These four flags are static and are set by redactNode while it walks the PID options.
     * onCreate resets them to false and 0 before parsing, so values from an earlier request do not
     * carry over.
     */
    public static boolean faceMode = false;
    public static boolean faceOnly = false;
    public static boolean fingerPresent = false;
    /**
     * Keeps the last parsed pCount attribute that was 1 or more. completeCapture accepts a face
     * request only when it is exactly 1.
     */
    public static int pCount = 0;
    /**
     * Face image string returned by the camera activity in onActivityResult; a string shorter than
     * 10 characters counts as a camera timeout.
     */
    public String faceImageValue = "";
    /**
     * mgmtServerResponse keeps the last text passed to handleMgmtResponse and becomes errInfo for
     * the error status when it is longer than 2 characters. serialHash is the Base64 SHA-256 of
     * the serial, computed in processSerial and compared with the idHash preference.
     */
    String mgmtServerResponse = "", serialHash = "";
    /**
     * Static guard across launches. onCreate sets it and each path that returns a result clears
     * it; a launch that finds it already set reports devunavailable.
     */
    static boolean deviceInUse = false;

    /**
     * Returns the package that started this activity for a result; Android gives null when the
     * activity was started without requesting one.
     */
    public static String resolveCallingPackage(Activity activity) {
        return activity.getCallingPackage();
    }

   /**
    * Walks the PID options tree from the root. For a node with children, its CustOpts, Param and
    * Opts children are walked in turn and its Demo children are removed. For a node without
    * children, its attributes are read: otp is masked and sets faceOnly, pCount and fCount set the
    * mode flags, and a value attribute is masked when an earlier name attribute of the same node
    * was pass. For <PidOptions><Opts fCount="1"/></PidOptions> the root has a child, so Opts is
    * walked; Opts has no children, so its fCount sets fingerPresent.
    */
   private static void redactNode(Node node) {

        // Text nodes count as children too. An element holding only text is therefore handled as a
        // node with children, and its attributes are not read.
        NodeList nodeList = node.getChildNodes();
        if (nodeList.getLength() > 0) {
            for (int j = 0; j < nodeList.getLength(); j++) {
                Node child = nodeList.item(j);
                if (child.getNodeName().equals("CustOpts")) {
                    redactNode(child);
                }
                if (child.getNodeName().equals("Param")) {
                    redactNode(child);
                }
                if (child.getNodeName().equals("Opts")) {
                    redactNode(child);
                }
                if (child.getNodeName().equals("Demo")) {
                    DeviceIntegrityChecker.logMessage("Redacting Demo");
                    // getChildNodes is a live list. Removing the Demo node shifts the next sibling
                    // into index j, so j is stepped back to visit that sibling rather than skip
                    // it.
                    Node parent = child.getParentNode();
                    parent.removeChild(child);
                    j--;
                }
            }
        } else {
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                // Reset for each node, so name="pass" on one Param does not mask the value of
                // another Param.
                boolean nextIsRealValue = false;
                // Attributes are taken in the order the NamedNodeMap gives them. Masking the pass
                // value depends on name coming before value in that order.
                for (int k = 0; k < attributes.getLength(); k++) {
                    Node att = attributes.item(k);
                    String attName = att.getNodeName();
                    // The one-time password is replaced in the DOM, so the serialised copy shows
                    // the masking text instead of the value. The flag set alongside it is read
                    // later when the capture mode is chosen.
                    if (attName.equals("otp")) {
                        att.setNodeValue("maskingrealvaluewithdummy");
                        faceOnly = true;
                    }
                    // A pCount of 1 or more is stored in the static field; 0 or a negative number
                    // leaves the field as it was.
                    if (attName.equals("pCount")) {
                        int pCountVal = Integer.parseInt(att.getNodeValue());
                        if (pCountVal == 1) {
                            faceMode = true;
                            pCount = pCountVal;
                        } else if (pCountVal > 1) {
                            faceMode = true;
                            pCount = pCountVal;
                        }
                        faceMode = false;
                    }
                    // Any fCount above 0 marks a finger as requested. Nothing here clears the
                    // flag; onCreate does.
                    if (attName.equals("fCount")) {
                        int fCountVal = Integer.parseInt(att.getNodeValue());
                        if (fCountVal > 0) {
                            fingerPresent = true;
                        }
                    }
                    // name="pass" arms masking of a value attribute that follows on the same node.
                    // For example, <Param name="pass" value="x"/> is written out with its value
                    // replaced.
                    if (attName.equals("name")) {
                        if (att.getNodeValue().equals("pass")) {
                            nextIsRealValue = true;
                        }
                    } else if (attName.equals("value")) {
                        if (nextIsRealValue) {
                            att.setNodeValue("maskingrealvaluewithdummy");
                        }
                    }
                }
            }
        }

    }


    /**
     * Handles the answer from the USB permission dialog. On a grant it clears
     * MainActivity.deviceAttached and SgiCapture.libInitialized, reads the serial through
     * readDeviceSerial and passes it to processSerial. On a refusal processSerial gets error,
     * which leads through startCapture to completeCapture; there a second read is tried before
     * devunavailable is reported.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with any other action reaching this receiver are ignored.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        DeviceIntegrityChecker.logMessage("USB Permission granted");
                        // openDevice may already have started processSerial for this instance;
                        // captureStarted keeps it from running twice.
                        if(!captureStarted) {
                            captureStarted = true;
                            MainActivity.deviceAttached = false;
                            SgiCapture.libInitialized = false;
                            String serial = readDeviceSerial();
                            // A serial shorter than 12 characters is treated as unreadable.
                            // readDeviceSerial returns error, 5 characters long, on failure, so
                            // that case also lands here.
                            if (serial.length() < 12) {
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
     * Both WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE must be held to continue. Request code 112
     * is handled in onRequestPermissionsResult.
     */
    private void requestStoragePermissions(Activity activity)
    {
        boolean hasWritePermission;
        boolean hasPhoneStatePermission;

        hasWritePermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        hasPhoneStatePermission  = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

        // With both permissions already held, openDevice runs at once and no permission callback
        // follows.
        if (hasWritePermission && hasPhoneStatePermission) {
            DeviceIntegrityChecker.logMessage("Has filewrite permission");
            openDevice();

        } else {
            // Permission is missing and must be requested.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE},
                    112);
        }
    }


    /**
     * Picks the dialog text from the mode flags, posts the dialog to the UI thread and starts
     * completeCapture on a new thread. completeCapture blocks on the reader and sleeps between
     * speech attempts, so it runs on its own thread. The dialog is posted rather than shown
     * synchronously, so completeCapture can begin before progressDialog exists.
     */
    public void startCapture() {

        String pdtitle = "Capturing Fingerprint";
        String msg = "Place your Finger on the Device";
        // Face text is chosen only when faceMode is set. faceOnly is checked last, so when both
        // faceOnly and fingerPresent are set, the face-only text is used.
        if (Capture.faceMode) {
            if(Capture.fingerPresent) {
                pdtitle = "Capturing Face and Fingerprint";
                msg = "Please look into the camera and place your finger on the device";
            }
            if(Capture.faceOnly) {
                pdtitle = "Capturing Face";
                msg = "Please look into the camera";
            }

        }
        // Copied into final locals because the anonymous Runnable can capture only effectively
        // final variables, and pdtitle and msg are reassigned above.
        final String dialogTitle = pdtitle;
        final String dialogMessage = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(Capture.this, dialogTitle, dialogMessage, true);
            }
        });
        final Thread t = new Thread() {
            public void run() {
                completeCapture();
            }
        };
        t.start();
    }

    /**
     * Decides what happens with the serial. It first shows and clears any pending rdsMsg, then
     * clears idHash when the stored RDSVerinUse differs from the running version, which forces a
     * new registration. With invalidDevice still False it hashes the serial and compares the hash
     * with idHash: a match leads to a timed resync or to capture, and a mismatch deletes
     * device.p12 and registers afresh. Otherwise it sets rootnet or safetynet and finishes through
     * completeCapture.
     */
    public void processSerial(String serial)
    {

        String rdsMsg = PrefsHelper.getValue(Capture.this, "rdsMsg", "");
        // A message of length 0 or 1 counts as no message.
        if(rdsMsg.length() > 1)
        {
            showToast(rdsMsg);
            PrefsHelper.putValue(Capture.this,"rdsMsg","");
        }

        // Staging compares with appVersion, other builds with rdServiceVersion. The default is the
        // running version, so when no RDSVerinUse is stored the hash is kept.
        if(MainActivity.buildEnvironment.equals("Staging"))
        {
            if (!PrefsHelper.getValue(Capture.this, "RDSVerinUse", MainActivity.appVersion).equals(MainActivity.appVersion))
            {
                PrefsHelper.putValue(Capture.this, "idHash", "");

            }
        }else
        {

            if (!PrefsHelper.getValue(Capture.this, "RDSVerinUse", MainActivity.rdServiceVersion).equals(MainActivity.rdServiceVersion)) {
                PrefsHelper.putValue(Capture.this, "idHash", "");
            }

        }

        String idHash = PrefsHelper.getValue(Capture.this, "idHash", "");
        String invalidDevice = PrefsHelper.getValue(Capture.this, "invalidDevice", "False");

        // Any value other than the exact text False sends the flow to the integrity branch at the
        // end of this method.
        if (invalidDevice.equals("False")) {
            try {
                serialNumber = serial.trim();

                // An unreadable serial skips registration. completeCapture reads the serial again
                // and reports devunavailable if that read also fails.
                if (serialNumber.equals("error")) {

                    startCapture();
                } else {
                    // The SDK's computeSha256 of the serial, Base64-encoded without line breaks so
                    // it can be compared with the stored idHash string.
                    serialHash = Base64.encodeToString(MainActivity.fingerprintSdk.computeSha256(serialNumber.getBytes()), Base64.NO_WRAP);

                    // A match means this serial was registered before under the current version.
                    // Only then are the log cleanup and resync timers consulted.
                    if (idHash.equals(serialHash)) {
                        Log.e("GotHash", idHash);
                        // parseDate expects the form yyyy-MM-dd'T'HH:mm:ss for this timestamp and
                        // for the stored lastsync and lastdelTime values.
                        String currentTimestamp = DeviceRegistrar.getTimestamp();

                        Date currentDate = parseDate(currentTimestamp);
                        String lastsync = PrefsHelper.getValue(Capture.this, "lastsync", "");


                        String lastDeleteTime = PrefsHelper.getValue(Capture.this, "lastdelTime","");
                      // Delete the log file once more than 47 hours have passed since the last deletion

                        if(lastDeleteTime.length() < 5)
                        {
                            // A lastdelTime shorter than 5 characters only records the baseline;
                            // no deletion happens on this pass.
                            PrefsHelper.putValue(Capture.this,"lastdelTime" , currentTimestamp);

                        }
                        else {
                            Date lastDeleteDate = parseDate(lastDeleteTime);
                            // Whole hours, truncated. 47 h 59 min gives 47 and keeps the file; 48
                            // h gives 172,800,000 / 3,600,000 = 48 and deletes it.
                            int hoursSinceLastDelete = (int) ((currentDate.getTime() - lastDeleteDate.getTime()) / (60 * 60 * 1000));
                            if(hoursSinceLastDelete > 47)
                            {
                                // The timestamp moves on once delete returns, whatever its boolean
                                // result. The catch logs errors thrown by the delete.
                                File logFile = new File(MainActivity.filesDirPath+"/log.file");
                                try {
                                    logFile.delete();
                                    PrefsHelper.putValue(Capture.this,"lastdelTime" , currentTimestamp);
                                }catch (Throwable t ) {

                                    DeviceIntegrityChecker.logMessage("Error Deleting previous Log file : " + t.getMessage() + "\n");
                                }
                            }
                        }


                        // No sync recorded yet: now is stored as the sync time and the capture
                        // starts without contacting the server.
                        if (lastsync.length() < 5) {

                            PrefsHelper.putValue(Capture.this,"lastsync" , currentTimestamp);
                            DeviceIntegrityChecker.logMessage("Last Sync Time :" + currentTimestamp + "\n");
                            DeviceIntegrityChecker.logMessage("Hours since last sync :0\n");

                            startCapture();


                        } else {

                            DeviceIntegrityChecker.logMessage("Last Sync Time :" + lastsync + "\n");
                            Date lastsyncdt = parseDate(lastsync);

                            // Milliseconds between now and the last sync.
                            long differenceInTime = currentDate.getTime() - lastsyncdt.getTime();
                            int timeSinceLastSync;
                            int syncThreshold;
                            if (MainActivity.buildEnvironment.equals("Staging"))
                            {
                                // On Staging the unit is minutes. The threshold of 29 means a
                                // resync from 30 minutes: 1,800,000 ms gives 30. Other builds
                                // resync from 48 hours.
                                timeSinceLastSync = (int) ((differenceInTime) / (60 * 1000));
                                syncThreshold = 29;
                                DeviceIntegrityChecker.logMessage("Minutes since last sync :" + Integer.toString(timeSinceLastSync) + "\n");
                            }
                            else
                                {
                                // Integer hours. 47 h 59 min gives 47, which is not above the
                                // threshold; 48 h gives 48 and starts a resync.
                                timeSinceLastSync = (int) ((differenceInTime) / (60 * 60 * 1000));
                                syncThreshold = 47;
                                DeviceIntegrityChecker.logMessage("Hours since last sync :" + Integer.toString(timeSinceLastSync) + "\n");
                            }
                            // Past the threshold, the serial and its hash go into
                            // DeviceRegistrar's static fields before startRegistration is called
                            // with 1. This path does not call startCapture itself. On either of
                            // the two caught exceptions it only prints the stack trace.
                            if (timeSinceLastSync > syncThreshold) {

                                DeviceIntegrityChecker.logMessage("Start Sync\n");
                                DeviceRegistrar.deviceSerial = serialNumber;
                                DeviceRegistrar.deviceIdHash = serialHash;
                                DeviceRegistrar.screenMode = 1;
                                try {

                                    DeviceRegistrar.startRegistration(this, 1);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                } catch (KeyManagementException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                startCapture();

                            }

                        }
                    } else {
                        // Hash mismatch or cleared idHash: the stored hash is emptied and
                        // device.p12 is removed from the files directory before this serial is
                        // registered.
                        PrefsHelper.putValue(Capture.this, "idHash", "");
                        String filesPath = getBaseContext().getFilesDir().getPath();
                        File PKCS12file = new File(filesPath + "/device.p12");
                        try {
                            PKCS12file.delete();
                        } catch (Throwable t) {

                            DeviceIntegrityChecker.logMessage("Delete error -" + t.getMessage() + "\n");
                        }

                        try {

                            // The earlier check already handled error, so here the length test
                            // decides. For example, a 10-character serial reports devunavailable
                            // through startCapture.
                            if (serialNumber.equals("error") || serialNumber.length() < 12) {
                                captureStatus = "devunavailable";
                                startCapture();
                            } else {
                                DeviceIntegrityChecker.logMessage("Start Register\n");
                                DeviceIntegrityChecker.logMessage(serialNumber + "  : " + serialNumber.length());
                                DeviceRegistrar.deviceSerial = serialNumber;
                                DeviceRegistrar.deviceIdHash = serialHash;
                                DeviceRegistrar.screenMode = 1;

                                // Same static setup as the resync path, but startRegistration is
                                // called with 0.
                                DeviceRegistrar.startRegistration(this, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {


            // invalidDevice is set. With safetyNetMode, rootnet is used when both CTSProfile and
            // BasicIntegrity are empty, and safetynet when either is present. Without
            // safetyNetMode the status is rootnet.
            if (MainActivity.safetyNetMode) {
                String ctsp = PrefsHelper.getValue(Capture.this, "CTSProfile", "");
                String bi = PrefsHelper.getValue(Capture.this, "BasicIntegrity", "");
                if ((ctsp.length() < 1) && (bi.length() < 1)) {
                    DeviceIntegrityChecker.logMessage("Root Check Failed\n");
                    captureStatus = "rootnet";
                } else {
                    captureStatus = "safetynet";
                }
            } else {
                DeviceIntegrityChecker.logMessage("Root Check Failed\n");
                captureStatus = "rootnet";

            }

            // Cleared so that completeCapture, called directly here with no progress dialog, runs
            // the reader setup before building the reply.
            MainActivity.deviceAttached = false;
            completeCapture();
        }

    }

    /**
     * Records a management server reply and ends the flow with it. Once captureStatus is sockerror
     * or ignoresockerror, further calls do nothing. A device with an idHash longer than 5
     * characters keeps going: the status becomes ignoresockerror, which completeCapture does not
     * list, so the capture proceeds. Without such a hash, completeCapture reports sockerror as
     * errCode 1002, or any other reply as error, errCode 1005.
     */
    public void handleMgmtResponse (String responseToCheck, String msg)
    {
        DeviceIntegrityChecker.logMessage("Mgmt Server Response :" + responseToCheck + "\n");
        mgmtServerResponse = responseToCheck;
        if(!captureStatus.equals("sockerror") && !captureStatus.equals("ignoresockerror"))
        {
            if (responseToCheck.equals("sockerror")) {
                captureStatus = "sockerror";
            } else {
                captureStatus = "error";
            }
            // Cleared so that completeCapture, or the restarted capture, sets up the reader again.
            MainActivity.deviceAttached = false;
            String prevhash = PrefsHelper.getValue(Capture.this, "idHash", "");
            if (prevhash.length() > 5)
            {
                DeviceIntegrityChecker.logMessage("Ignore Socket Error");
                captureStatus = "ignoresockerror";
                startCapture();
            }
            else
            {
                completeCapture();
            }
        }
    }

    /**
     * Parses timestamps of the form yyyy-MM-dd'T'HH:mm:ss in the default time zone. Text in
     * another form is logged and null is returned. A new formatter is made on each call, so no
     * SimpleDateFormat instance is shared between the UI thread and the capture thread.
     */
    public Date parseDate(String inputDate)
    {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try
        {
            date = sdf.parse(inputDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date;

    }

    /**
     * Ends the request. It shows any pending rdsMsg, repeats the integrity classification, sets up
     * the reader if needed, and reads the serial again when the current one is shorter than 12
     * characters. It then logs the masked PID options and, while no error is set, runs the hash
     * binding check. Finally it maps captureStatus to a PidData reply, validates pCount for face
     * requests, or runs the fingerprint capture through SgiCapture, and returns the result with
     * finish.
     */
    public void completeCapture()
    {

        // This method can run on the capture thread, so the toast is posted to the main looper,
        // where the CountDownTimer in showToast has a Looper to run on.
        final String rdsMessage = PrefsHelper.getValue(Capture.this, "rdsMsg", "");
        if (rdsMessage.length() > 1) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(rdsMessage);
                    }
                });

            PrefsHelper.putValue(Capture.this, "rdsMsg", "");
        }

        DeviceIntegrityChecker.logMessage("return from activity");


        String invalidDevice = PrefsHelper.getValue(Capture.this, "invalidDevice", "False");
        // Repeats the classification from processSerial when invalidDevice is set; without
        // safetyNetMode the existing status is kept.
        if ( !invalidDevice.equals("False")) {
            if (MainActivity.safetyNetMode) {
                String ctsp = PrefsHelper.getValue(Capture.this, "CTSProfile", "");
                String bi = PrefsHelper.getValue(Capture.this, "BasicIntegrity", "");
                if ((ctsp.length() < 1) && (bi.length() < 1)) {
                    DeviceIntegrityChecker.logMessage("Root Check Failed\n");
                    captureStatus = "rootnet";
                } else {
                    DeviceIntegrityChecker.logMessage("Safety Net Check Failed\n");

                    captureStatus = "safetynet";
                }
            }
        }
        // Same reader setup as in readDeviceSerial. It runs only when deviceAttached is false,
        // then sets that flag and clears SgiCapture.libInitialized.
        if (!MainActivity.deviceAttached) {
            MainActivity.fingerprintSdk.a(255L);
            DeviceIntegrityChecker.logMessage("Device Open : "+String.valueOf(MainActivity.fingerprintSdk.b(255L))+"\n");
            MainActivity.deviceAttached = true;
            SgiCapture.libInitialized = false;
        }


        String LogEnabled = PrefsHelper.getValue(Capture.this, "LogEnabled", "");
        String dc = PrefsHelper.getValue(Capture.this, "dc", "");
        String certchain = PrefsHelper.getValue(Capture.this, "certchain", "");
        // A short serial, including error from a failed first read, is read once more here; a
        // second failure sets devunavailable.
        if(serialNumber.length() < 12) {
            serialNumber = readDeviceSerial();
        }
        if(serialNumber.equals("error"))
        {
            captureStatus = "devunavailable";
        }
            DeviceIntegrityChecker.logMessage("Serial No ["+ serialNumber.trim()+"]\n");
        serviceId = DeviceRegistrar.buildServiceId(this);
        DeviceIntegrityChecker.logMessage("Service Id: " + serviceId+"\n");

        DeviceIntegrityChecker.logMessage("PID options\n");
        // Stays empty if the options cannot be parsed. redactPidOptions also sets the mode flags
        // again from the same options.
        String maskedPidOptions = "";

        try {
            maskedPidOptions = redactPidOptions(pidOptions);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        DeviceIntegrityChecker.logMessage(maskedPidOptions);
        DeviceIntegrityChecker.logMessage("End PID options\n");

        // Binding check, run only while captureStatus is shorter than 2 characters. A stored value
        // that is neither all 0xFF nor equal to the hash of the trimmed serial sets hasherror,
        // which is reported below as errCode 1006.
        if(captureStatus.length() < 2) {
            byte[] storedHash = new byte[32];
            MainActivity.fingerprintSdk.b(storedHash);

            byte[] unsetHash = new byte[32];
            for(int i = 0; i < 32; i++){
                unsetHash[i] = (byte)0xFF;
            }
            byte[] computedHash = MainActivity.fingerprintSdk.computeSha256(serialNumber.trim().getBytes());

            // An all-0xFF stored hash means none was written yet, so store the current one
            if (Arrays.equals(unsetHash, storedHash))
            {

                MainActivity.fingerprintSdk.c(computedHash);

            }else {
                // The hashes differ, so the status becomes hasherror. Both digests are logged as
                // raw bytes decoded with the default charset.
                if(!Arrays.equals(computedHash, storedHash))
                {
                    captureStatus = "hasherror";
                    DeviceIntegrityChecker.logMessage("Device hash calculated : " + new String(computedHash)+ "\n");
                    DeviceIntegrityChecker.logMessage("Device hash stored : " + new String(storedHash)+ "\n");

                }


            }
        }

        // Each error status below builds the same shape of reply. It is a PidData document with
        // one Resp carrying errCode, errInfo and zero counts, plus a LogCapture record with the
        // caller, the errCode and the result of DeviceIntegrityChecker.checkPassword. The record
        // is sent only when the LogEnabled preference is Y. Then the dialog is dismissed,
        // deviceInUse is cleared and the document is returned as PID_DATA.
        if(captureStatus.equals("BuildExpired"))
        {
            String PIDData = "<PidData>";
            String RespNode =   "<Resp errCode=\"" + Integer.toString(1007) +
                    "\" errInfo=\"Demo Build Expired" +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + "0" +
                    "\" qScore=\"" + "0" +
                    "\" />";

            PIDData = PIDData + RespNode;
            PIDData = PIDData + "</PidData>";
            String Pass = DeviceIntegrityChecker.checkPassword();

            String logstr = "<LogCapture " +
                    "userAgent=\"" + userAgent +
                    "\" app=\"" + callingClassName +
                    "\" errCode=\"" + Integer.toString(1007) +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + Integer.toString(0) +
                    "\" qScore=\"" + Integer.toString(0) +
                    "\" pass=\"" + Pass +
                    "\" />";


            // Either caught exception is printed, and the reply is still returned.
            try {
                if (LogEnabled.equals("Y")) {

                    DeviceRegistrar.sendCaptureStatus(logstr,this);

                }
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } 

            if(progressDialog!=null)
                progressDialog.dismiss();

            // Cleared before finish so the next launch is not refused as devunavailable.
            Capture.deviceInUse = false;
            DeviceIntegrityChecker.logMessage(PIDData+"\n");
            Intent intent = new Intent();
            intent.putExtra("PID_DATA", PIDData);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }else

        if(captureStatus.equals("hasherror"))
        {
            // Set by the binding check above when the stored hash does not match the serial.
            String PIDData = "<PidData>";
            String RespNode =   "<Resp errCode=\"" + Integer.toString(1006) +
                    "\" errInfo=\"Device tampered" +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + "0" +
                    "\" qScore=\"" + "0" +
                    "\" />";

            PIDData = PIDData + RespNode;
            PIDData = PIDData + "</PidData>";
            String Pass = DeviceIntegrityChecker.checkPassword();

            String logstr = "<LogCapture " +
                    "userAgent=\"" + userAgent +
                    "\" app=\"" + callingClassName +
                    "\" errCode=\"" + Integer.toString(1006) +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + Integer.toString(0) +
                    "\" qScore=\"" + Integer.toString(0) +
                    "\" pass=\"" + Pass +
                    "\" />";


            try {
                if (LogEnabled.equals("Y")) {

                    DeviceRegistrar.sendCaptureStatus(logstr,this);

                }
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } 

            if(progressDialog!=null)
                progressDialog.dismiss();

            Capture.deviceInUse = false;
            DeviceIntegrityChecker.logMessage(PIDData+"\n");
            Intent intent = new Intent();
            intent.putExtra("PID_DATA", PIDData);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }else
        if(captureStatus.equals("error"))
        {
            // The management server's text becomes errInfo when it is longer than 2 characters; a
            // shorter reply gives Server Error.
            String errInfo = "Server Error";
            if(mgmtServerResponse.length() > 2)
            {
                errInfo = mgmtServerResponse;
            }
            String PIDData = "<PidData>";
            String RespNode =   "<Resp errCode=\"" + Integer.toString(1005) +
                    "\" errInfo=\"" + errInfo +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + "0" +
                    "\" qScore=\"" + "0" +
                    "\" />";

            PIDData = PIDData + RespNode;
            PIDData = PIDData + "</PidData>";
            String Pass = DeviceIntegrityChecker.checkPassword();

            String logstr = "<LogCapture " +
                    "userAgent=\"" + userAgent +
                    "\" app=\"" + callingClassName +
                    "\" errCode=\"" + Integer.toString(1005) +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + Integer.toString(0) +
                    "\" qScore=\"" + Integer.toString(0) +
                    "\" pass=\"" + Pass +
                    "\" />";

            try {
                if (LogEnabled.equals("Y")) {
                    DeviceRegistrar.sendCaptureStatus(logstr, this);
                }
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }


            if(progressDialog!= null)
                progressDialog.dismiss();

            Capture.deviceInUse = false;
            DeviceIntegrityChecker.logMessage(PIDData+"\n");
            Intent intent = new Intent();
            intent.putExtra("PID_DATA", PIDData);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }else
       if(captureStatus.equals("sockerror"))
       {
           // Reached from handleMgmtResponse with a sockerror reply when no idHash longer than 5
           // characters is stored.
           DeviceIntegrityChecker.logMessage("Socket Error on Connecting to Management Server");

           String PIDData = "<PidData>";
           String RespNode =   "<Resp errCode=\"" + Integer.toString(1002) +
                    "\" errInfo=\"Network Error" +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + "0" +
                    "\" qScore=\"" + "0" +
                    "\" />";

           PIDData = PIDData + RespNode;
           PIDData = PIDData + "</PidData>";
           String Pass = DeviceIntegrityChecker.checkPassword();


           String logstr = "<LogCapture " +
                      "userAgent=\"" + userAgent +
                    "\" app=\"" + callingClassName +
                    "\" errCode=\"" + Integer.toString(1002) +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + Integer.toString(0) +
                    "\" qScore=\"" + Integer.toString(0) +
                    "\" pass=\"" + Pass +
                    "\" />";

           try {
               if (LogEnabled.equals("Y")) {
                    DeviceRegistrar.sendCaptureStatus(logstr, this);
               }
           } catch (KeyManagementException e) {
               e.printStackTrace();
           } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
           }


           if(progressDialog!= null)
               progressDialog.dismiss();

           DeviceIntegrityChecker.logMessage(PIDData+"\n");
           Capture.deviceInUse = false;
           Intent intent = new Intent();
           intent.putExtra("PID_DATA", PIDData);
           setResult(Activity.RESULT_OK, intent);
           finish();

       }else if(captureStatus.equals("devunavailable"))
       {
           // Set by onCreate, openDevice, processSerial, onRequestPermissionsResult or the serial
           // reread above.
           String PIDData = "<PidData>";
           String RespNode = "<Resp errCode=\"" + Integer.toString(1004) +
                   "\" errInfo=\"Device Unavailable" +
                   "\" fCount=\"" + Integer.toString(0) +
                   "\" nmPoints=\"" + "0" +
                   "\" qScore=\"" + "0" +
                   "\" />";

           PIDData = PIDData + RespNode;
           PIDData = PIDData + "</PidData>";
           String Pass = DeviceIntegrityChecker.checkPassword();



           String logstr = "<LogCapture " +
                   "userAgent=\"" + userAgent +
                   "\" app=\"" + callingClassName +
                   "\" errCode=\"" + Integer.toString(1004) +
                   "\" fCount=\"" + Integer.toString(0) +
                   "\" nmPoints=\"" + Integer.toString(0) +
                   "\" qScore=\"" + Integer.toString(0) +
                   "\" pass=\"" + Pass +
                   "\" />";

           try {
               if (LogEnabled.equals("Y")) {
                   DeviceRegistrar.sendCaptureStatus(logstr,this);
               }
           } catch (KeyManagementException e) {
               e.printStackTrace();
           } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
           }


           if(progressDialog!=null)
               progressDialog.dismiss();

           DeviceIntegrityChecker.logMessage(PIDData+"\n");

           Capture.deviceInUse = false;
           Intent intent = new Intent();
           intent.putExtra("PID_DATA", PIDData);
           setResult(Activity.RESULT_OK, intent);
           finish();
       } else
       if(captureStatus.equals("safetynet"))
       {
           // safetynet and rootnet share errCode 1003 and differ only in errInfo.
           String PIDData = "<PidData>";
           String RespNode =   "<Resp errCode=\"" + Integer.toString(1003) +
                    "\" errInfo=\"SafetyNet Check failed" +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + "0" +
                    "\" qScore=\"" + "0" +
                    "\" />";

           PIDData = PIDData + RespNode;
           PIDData = PIDData + "</PidData>";
           String Pass = DeviceIntegrityChecker.checkPassword();



           String logstr = "<LogCapture " +
                 " userAgent=\"" + userAgent +
                    "\" app=\"" + callingClassName +
                    "\" errCode=\"" + Integer.toString(1003) +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + Integer.toString(0) +
                    "\" qScore=\"" + Integer.toString(0) +
                    "\" pass=\"" + Pass +
                    "\" />";

           try {
               if (LogEnabled.equals("Y")) {
                   DeviceRegistrar.sendCaptureStatus(logstr,this);
               }
           } catch (KeyManagementException e) {
               e.printStackTrace();
           } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
           }


           if(progressDialog!=null)
               progressDialog.dismiss();

           Capture.deviceInUse = false;
           Intent intent = new Intent();
           DeviceIntegrityChecker.logMessage(PIDData+"\n");
           intent.putExtra("PID_DATA", PIDData);
           setResult(Activity.RESULT_OK, intent);
           finish();
       } else
            if(captureStatus.equals("rootnet"))
            {
                // rootnet is set when neither CTSProfile nor BasicIntegrity is stored, or whenever
                // safetyNetMode is off.
                String PIDData = "<PidData>";
                String RespNode =   "<Resp errCode=\"" + Integer.toString(1003) +
                        "\" errInfo=\"Device Root Check failed" +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" nmPoints=\"" + "0" +
                        "\" qScore=\"" + "0" +
                        "\" />";

                PIDData = PIDData + RespNode;
                PIDData = PIDData + "</PidData>";
                String Pass = DeviceIntegrityChecker.checkPassword();



                String logstr = "<LogCapture " +
                        " userAgent=\"" + userAgent +
                        "\" app=\"" + callingClassName +
                        "\" errCode=\"" + Integer.toString(1003) +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" nmPoints=\"" + Integer.toString(0) +
                        "\" qScore=\"" + Integer.toString(0) +
                        "\" pass=\"" + Pass +
                        "\" />";

                try {
                    if (LogEnabled.equals("Y")) {

                        DeviceRegistrar.sendCaptureStatus(logstr,this);

                    }
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }


                if(progressDialog!=null)
                    progressDialog.dismiss();
                Capture.deviceInUse = false;
                Intent intent = new Intent();
                DeviceIntegrityChecker.logMessage(PIDData+"\n");
                intent.putExtra("PID_DATA", PIDData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else
            if(captureStatus.equals("invalidpcount"))
           {
               // The face errors from here on also carry a pCount attribute of 0 in both Resp and
               // LogCapture.
               String PIDData = "<PidData>";
               String RespNode =   "<Resp errCode=\"" + Integer.toString(805) +
                                "\" errInfo=\"Only Face Modality not allowed " +
                                "\" fCount=\"" + Integer.toString(0) +
                                "\" pCount=\"" + Integer.toString(0) +
                                "\"nmPoints=\"0" +
                                "\" qScore=\"" + "0" +
                                "\" />";

               PIDData = PIDData + RespNode;
               PIDData = PIDData + "</PidData>";
               String Pass = DeviceIntegrityChecker.checkPassword();



               String logstr = "<LogCapture " +
                       " userAgent=\"" + userAgent +
                       "\" app=\"" + callingClassName +
                       "\" errCode=\"" + Integer.toString(805) +
                                "\" fCount=\"" + Integer.toString(0) +
                                "\" pCount=\"" + Integer.toString(0) +
                                "\" nmPoints=\"" + Integer.toString(0) +
                                "\" qScore=\"" + Integer.toString(0) +
                                "\" pass=\"" + Pass +
                       "\" />";

               try {
                   if (LogEnabled.equals("Y")) {
                       DeviceRegistrar.sendCaptureStatus(logstr,this);

                   }
               } catch (KeyManagementException e) {
                   e.printStackTrace();
               } catch (NoSuchAlgorithmException e) {
                   e.printStackTrace();
               }


               if(progressDialog!=null)
                   progressDialog.dismiss();
               Capture.deviceInUse = false;
               Intent intent = new Intent();
               DeviceIntegrityChecker.logMessage(PIDData+"\n");
               intent.putExtra("PID_DATA", PIDData);
               setResult(Activity.RESULT_OK, intent);
               finish();
           } else
            if(captureStatus.equals("pcountgreaterthan1"))
            {
                // Set by the face-mode check below when pCount is above 1.
                String PIDData = "<PidData>";
                String RespNode =   "<Resp errCode=\"" + Integer.toString(807) +
                        "\" errInfo=\"Invalid pCount " +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" pCount=\"" + Integer.toString(0) +
                        "\"nmPoints=\"0" +
                        "\" qScore=\"" + "0" +
                        "\" />";

                PIDData = PIDData + RespNode;
                PIDData = PIDData + "</PidData>";
                String Pass = DeviceIntegrityChecker.checkPassword();



                String logstr = "<LogCapture " +
                        " userAgent=\"" + userAgent +
                        "\" app=\"" + callingClassName +
                        "\" errCode=\"" + Integer.toString(807) +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" pCount=\"" + Integer.toString(0) +
                        "\" nmPoints=\"" + Integer.toString(0) +
                        "\" qScore=\"" + Integer.toString(0) +
                        "\" pass=\"" + Pass +
                        "\" />";

                try {
                    if (LogEnabled.equals("Y")) {
                        DeviceRegistrar.sendCaptureStatus(logstr,this);
                    }
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }


                if(progressDialog!=null)
                    progressDialog.dismiss();
                Capture.deviceInUse = false;
                Intent intent = new Intent();
                DeviceIntegrityChecker.logMessage(PIDData+"\n");
                intent.putExtra("PID_DATA", PIDData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else
            if(captureStatus.equals("cameratimeout"))
            {
                // Set by onActivityResult for camera status 801, for any status it does not map,
                // and when the returned face image is shorter than 10 characters.
                String PIDData = "<PidData>";
                String RespNode =   "<Resp errCode=\"" + Integer.toString(801) +
                        "\" errInfo=\"Camera Capture Timeout" +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" pCount=\"" + Integer.toString(0) +
                        "\"nmPoints=\"0" +
                        "\" qScore=\"" + "0" +
                        "\" />";

                PIDData = PIDData + RespNode;
                PIDData = PIDData + "</PidData>";
                String Pass = DeviceIntegrityChecker.checkPassword();



                String logstr = "<LogCapture " +
                        " userAgent=\"" + userAgent +
                        "\" app=\"" + callingClassName +
                        "\" errCode=\"" + Integer.toString(801) +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" pCount=\"" + Integer.toString(0) +
                        "\" nmPoints=\"" + Integer.toString(0) +
                        "\" qScore=\"" + Integer.toString(0) +
                        "\" pass=\"" + Pass +
                        "\" />";

                try {
                    if (LogEnabled.equals("Y")) {
                        DeviceRegistrar.sendCaptureStatus(logstr,this);
                    }
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                if(progressDialog!=null)
                    progressDialog.dismiss();
                Capture.deviceInUse = false;
                Intent intent = new Intent();
                DeviceIntegrityChecker.logMessage(PIDData+"\n");
                intent.putExtra("PID_DATA", PIDData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else
            if(captureStatus.equals("usercancelface"))
            {
                // Set by onActivityResult for camera status 808.
                String PIDData = "<PidData>";
                String RespNode =   "<Resp errCode=\"" + Integer.toString(808) +
                        "\" errInfo=\"Capture Terminated by User" +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" pCount=\"" + Integer.toString(0) +
                        "\"nmPoints=\"0" +
                        "\" qScore=\"" + "0" +
                        "\" />";

                PIDData = PIDData + RespNode;
                PIDData = PIDData + "</PidData>";
                String Pass = DeviceIntegrityChecker.checkPassword();



                String logstr = "<LogCapture " +
                        " userAgent=\"" + userAgent +
                        "\" app=\"" + callingClassName +
                        "\" errCode=\"" + Integer.toString(808) +
                        "\" fCount=\"" + Integer.toString(0) +
                        "\" pCount=\"" + Integer.toString(0) +
                        "\" nmPoints=\"" + Integer.toString(0) +
                        "\" qScore=\"" + Integer.toString(0) +
                        "\" pass=\"" + Pass +
                        "\" />";


                try {
                    if (LogEnabled.equals("Y")) {

                        DeviceRegistrar.sendCaptureStatus(logstr,this);

                    }
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                if(progressDialog!=null)
                    progressDialog.dismiss();
                Capture.deviceInUse = false;
                Intent intent = new Intent();
                DeviceIntegrityChecker.logMessage(PIDData+"\n");
                intent.putExtra("PID_DATA", PIDData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else
            if(captureStatus.equals("fidlargesize"))
           {
               // Set by onActivityResult for camera status 806.
               String PIDData = "<PidData>";
               String RespNode =   "<Resp errCode=\"" + Integer.toString(806) +
               "\" errInfo=\"Face Image Size too large" +
               "\" fCount=\"" + Integer.toString(0) +
               "\" pCount=\"" + Integer.toString(0) +
               "\" nmPoints=\"0\" qScore=\"" + "0" +
               "\" />";

               PIDData = PIDData + RespNode;
               PIDData = PIDData + "</PidData>";
               String Pass = DeviceIntegrityChecker.checkPassword();



               String logstr = "<LogCapture " +
                       " userAgent=\"" + userAgent +
                       "\" app=\"" + callingClassName +
                       "\" errCode=\"" + Integer.toString(806) +
                       "\" fCount=\"" + Integer.toString(0) +
                       "\" pCount=\"" + Integer.toString(0) +
                       "\" nmPoints=\"" + Integer.toString(0) +
                       "\" qScore=\"" + Integer.toString(0) +
                       "\" pass=\"" + Pass +
                       "\" />";


               try {
                   if (LogEnabled.equals("Y")) {

                       DeviceRegistrar.sendCaptureStatus(logstr,this);

                   }
               } catch (KeyManagementException e) {
                   e.printStackTrace();
               } catch (NoSuchAlgorithmException e) {
                   e.printStackTrace();
               }

               if(progressDialog!=null)
                   progressDialog.dismiss();
               Capture.deviceInUse = false;
               Intent intent = new Intent();
               DeviceIntegrityChecker.logMessage(PIDData+"\n");
               intent.putExtra("PID_DATA", PIDData);
               setResult(Activity.RESULT_OK, intent);
               finish();
           } else if(captureStatus.equals("camerapermission"))
        {
            // Set by onActivityResult for camera status 803.
            String PIDData = "<PidData>";
            String RespNode =   "<Resp errCode=\"" + Integer.toString(803) +
                    "\" errInfo=\"Camera Permission Denied" +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" pCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"0\" qScore=\"" + "0" +
                    "\" />";

            PIDData = PIDData + RespNode;
            PIDData = PIDData + "</PidData>";
            String Pass = DeviceIntegrityChecker.checkPassword();



            String logstr = "<LogCapture " +
                    " userAgent=\"" + userAgent +
                    "\" app=\"" + callingClassName +
                    "\" errCode=\"" + Integer.toString(803) +
                    "\" fCount=\"" + Integer.toString(0) +
                    "\" pCount=\"" + Integer.toString(0) +
                    "\" nmPoints=\"" + Integer.toString(0) +
                    "\" qScore=\"" + Integer.toString(0) +
                    "\" pass=\"" + Pass +
                    "\" />";


            try {
                if (LogEnabled.equals("Y")) {

                    DeviceRegistrar.sendCaptureStatus(logstr,this);

                }
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            if(progressDialog!=null)
                progressDialog.dismiss();
            Capture.deviceInUse = false;
            Intent intent = new Intent();
            DeviceIntegrityChecker.logMessage(PIDData+"\n");
            intent.putExtra("PID_DATA", PIDData);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else if (Capture.faceMode)
        {
            // A face request needs pCount exactly 1, together with an otp (faceOnly) or an fCount
            // above 0 (fingerPresent). Otherwise the status is set and completeCapture calls
            // itself once, landing in one of the two branches above: pCount 2 gives errCode 807,
            // and pCount 0 gives 805.
            if ((Capture.faceOnly || Capture.fingerPresent) && (Capture.pCount == 1)) {
                ;
            }
            else
            {
                if (Capture.pCount > 1) {
                    captureStatus = "pcountgreaterthan1";

                } else {
                    captureStatus = "invalidpcount";

                }
                completeCapture();
            }
        }
        else
        {
            // Speaks the prompt, retrying up to five times. speak returns ERROR, which is -1, on
            // failure and SUCCESS, which is 0, otherwise, so the first accepted call ends the
            // loop. The half-second sleep follows each attempt, including the successful one, so
            // at least 500 ms pass before the capture starts.
            if(tts!=null) {
                boolean res =  false;
                int count= 0;
                int speakstate = TextToSpeech.ERROR;
                // Retry speaking up to five times, pausing half a second after each attempt
                while(!res && count < 5){
                    speakstate = tts.speak("Place Finger on Device", TextToSpeech.QUEUE_FLUSH, null);
                    count++;
                    if(speakstate > TextToSpeech.ERROR) {
                        res = true;
                    }
                    SystemClock.sleep(500);
                }

            }
            // A new SgiCapture is made for each request and given the dc and certchain preferences
            // and the serial. The third argument is 0 here; the face path in onActivityResult
            // passes the reported image size in that place.
            SgiCapture sgicap = new SgiCapture();
            sgicap.initialize(Capture.this, dc, certchain,serialNumber);
            final String pidData = sgicap.captureAndBuildPidData(pidOptions,Capture.faceMode,0);
            DeviceIntegrityChecker.logMessage("*****End Capture *****\n");
            if(progressDialog!=null)
                progressDialog.dismiss();
            Capture.deviceInUse = false;
            Intent intent = new Intent();
            intent.putExtra("PID_DATA", pidData);
            setResult(Activity.RESULT_OK, intent);
            // The static engine is stopped and shut down here; the next onCreate creates a fresh
            // one.
            if(tts != null) {
                tts.stop();
                tts.shutdown();
            }
            finish();

        }

    }

    /**
     * Returns the SDK object shared through MainActivity; onCreate creates it when none exists
     * yet.
     */
    public JSGFPLib getDevice()
    {

        return MainActivity.fingerprintSdk;
    }

    /**
     * A LENGTH_LONG toast disappears after a few seconds, so a CountDownTimer shows it again every
     * second for 10 seconds and cancels it at the end. The timer needs a Looper on the calling
     * thread, which is why completeCapture posts this call to the main looper.
     */
    public void showToast(String message) {

        final Toast toast = Toast.makeText(Capture.this, message, Toast.LENGTH_LONG);
        CountDownTimer toastCountDown;
        toastCountDown = new CountDownTimer(10000, 1000) {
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
     * Reads the reader serial into a 16-byte buffer. It returns the text error when the buffer is
     * still all zero after the read, or when the read returns a nonzero code. Otherwise the 16
     * bytes are decoded with the default charset, saved in the serial preference and returned.
     * Zero bytes left in the buffer become NUL characters, which trim removes because they are
     * below space.
     */
    public String readDeviceSerial()
    {
        byte[] szSerialNumber = new byte[16];
        byte[] emptySerial = new byte[16];

        String result = "";

        DeviceIntegrityChecker.logMessage("Opening Device to read Serial\n");
        // Skipped when the reader is already marked attached; it clears SgiCapture.libInitialized
        // whenever it runs.
        if(!MainActivity.deviceAttached) {
            MainActivity.fingerprintSdk.a(255L);
            DeviceIntegrityChecker.logMessage("Device Open : "+String.valueOf(MainActivity.fingerprintSdk.b(255L))+"\n");
            MainActivity.deviceAttached = true;
            SgiCapture.libInitialized = false;

        }

        DeviceIntegrityChecker.logMessage("End Opening Device\n");
        long err = MainActivity.fingerprintSdk.a(szSerialNumber);

        if (Arrays.equals(szSerialNumber, emptySerial))
        {
            result = "error";
        }
        else if(err == 0) {
            String serial = new String(szSerialNumber);
            PrefsHelper.putValue(getBaseContext(), "serial", serial);
            result = serial;

        }
        else
        {
            result = "error";
        }
        return result;
    }

    /**
     * Parses the PID options as UTF-8, runs redactNode from the root and writes the document back
     * out with a default Transformer. The returned text is meant for the log. The call also sets
     * the static mode flags, which is why onCreate calls it and discards the result. A null
     * argument fails at getBytes with a NullPointerException, and malformed XML raises the
     * declared SAXException.
     */
    public String redactPidOptions(String XMLPidOpt) throws IOException, ParserConfigurationException, TransformerException, SAXException {

        ByteArrayInputStream xmlBis = new ByteArrayInputStream(XMLPidOpt.getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // PID options come from the calling app: refuse DTDs so no external entity is resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the platform parser does not support this feature
        }
        DocumentBuilder builder = dbf.newDocumentBuilder(); // build the document
        Document xmlDoc = builder.parse(xmlBis);

        // normalize merges adjacent text nodes, so redactNode sees one text child where the parser
        // may have produced several.
        xmlDoc.getDocumentElement().normalize();
        Node optsNode = xmlDoc.getDocumentElement();
        redactNode(optsNode);

        DOMSource domSource = new DOMSource(xmlDoc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        // A Transformer created without a stylesheet copies the tree as it is and, by default,
        // adds an XML declaration.
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }

    /**
     * Starts the reader side of the flow once storage permissions are held. It registers
     * usbPermissionReceiver, then checks the UsbDevice it gets from the SDK. Without an attached,
     * permitted reader it runs the SDK setup, and a nonzero return reports devunavailable. With a
     * reader but no permission it asks once and continues in usbPermissionReceiver; with
     * permission it reads the serial and calls processSerial. A reader already marked attached
     * takes the last branch.
     */
    public void openDevice() {

        // Registered on each call; onDestroy unregisters it.
        registerReceiver(usbPermissionReceiver, usbPermissionFilter);
        UsbDevice usbDevice = MainActivity.fingerprintSdk.b();
        // A null UsbDevice, or one without permission, clears deviceAttached so the setup below
        // runs.
        if(usbDevice == null) {
            MainActivity.deviceAttached = false;
        }
        else if (!MainActivity.fingerprintSdk.c().hasPermission(usbDevice))
        {

            MainActivity.deviceAttached = false;
        }

        if(!MainActivity.deviceAttached){
            long err = MainActivity.fingerprintSdk.a(255L);
            if(err != 0)
            {
                captureStatus = "devunavailable";
                completeCapture();

            }else {

                UsbDevice usbDev = MainActivity.fingerprintSdk.b();
                if(usbDev != null)
                {
                    if (!MainActivity.fingerprintSdk.c().hasPermission(usbDev))
                    {

                        // permissionRequested limits this to one system dialog per activity
                        // instance; the answer comes back through permissionIntent.
                        if(!permissionRequested) {
                            permissionRequested = true;
                            MainActivity.fingerprintSdk.c().requestPermission(usbDev, permissionIntent);
                        }
                    }else
                    {
                        if(!captureStarted) {
                            captureStarted = true;
                            String serial = readDeviceSerial();
                            // Same rule as in usbPermissionReceiver: fewer than 12 characters
                            // counts as error.
                            if (serial.length() < 12) {
                                serial = "error";
                            }
                            processSerial(serial);
                        }
                    }
                }
            }
        }
        else
        {
                // captureStarted is set before requestStoragePermissions. If the permissions are
                // held, that call re-enters openDevice, which then only registers the receiver and
                // stops at this check. The serial is then read directly into a 16-byte buffer and
                // passed on; processSerial trims it.
                if(!captureStarted) {
                    captureStarted = true;
                    requestStoragePermissions(Capture.this);
                    byte[] serialb = new byte[16];
                    MainActivity.fingerprintSdk.a(serialb);
                    serialNumber = new String(serialb);

                    processSerial(serialNumber);
                }
            }
    }


    /**
     * Handles the face camera result for request code 12 with RESULT_OK; other codes or results do
     * nothing here. Status 0 with a FaceImageValue array uses element 1 as the image and runs the
     * finger capture with the face flag and the reported image size. Statuses 801, 803, 806 and
     * 808 map to their own statuses and any other status to cameratimeout, each reported through
     * completeCapture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 12 && resultCode == RESULT_OK){
            // Extras that are absent read as 0, so a result without a status extra is handled like
            // status 0.
            int resp  = data.getIntExtra("status",0);
            int fid_size = data.getIntExtra("imgsize",0);
            int width = data.getIntExtra("imgwidth",0);
            int height = data.getIntExtra("imgheight",0);


            DeviceIntegrityChecker.logMessage("Response from facelib :" + Integer.toString(resp));
            DeviceIntegrityChecker.logMessage("FID size :" + Integer.toString(fid_size));
            DeviceIntegrityChecker.logMessage("FID resolution(Width x Height) :" + Integer.toString(width) + " x " + Integer.toString(height));
            if(resp == 0) {
                String[] facedata = data.getStringArrayExtra("FaceImageValue");
                if (facedata != null) {
                    String faceExtracted = facedata[0];
                    String faceImage = facedata[1];
                    String dc = PrefsHelper.getValue(Capture.this, "dc", "");
                    String certchain = PrefsHelper.getValue(Capture.this, "certchain", "");
                    if (tts != null) {
                        boolean res = false;
                        int count = 0;
                        int speakstate = TextToSpeech.ERROR;
                        // Retry speaking up to five times, pausing half a second after each attempt
                        while (!res && count < 5) {
                            speakstate = tts.speak("Place Finger on Device", TextToSpeech.QUEUE_FLUSH, null);
                            count++;
                            if (speakstate > TextToSpeech.ERROR) {
                                res = true;
                            }
                            SystemClock.sleep(500);

                        }
                    }
                    SgiCapture sgicap = new SgiCapture();
                    sgicap.initialize(Capture.this, dc, certchain, serialNumber);
                    faceImageValue = faceImage;
                    // An image string under 10 characters is treated as no face captured.
                    if (faceImageValue.length() < 10) {
                        DeviceIntegrityChecker.logMessage("facelib data empty");
                        captureStatus = "cameratimeout";
                        completeCapture();
                    } else {
                        // onActivityResult runs on the UI thread, so runOnUiThread runs this at
                        // once. The dialog is shown again with the finger prompt before the
                        // capture starts.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (progressDialog != null) {
                                    String msg = "Place your Finger on the Device";
                                    progressDialog.show();
                                    progressDialog.setMessage(msg);

                                }

                            }

                        });
                        // Face form of the capture call: true for the face flag, plus the image
                        // size reported by the camera activity.
                        final String pidData = sgicap.captureAndBuildPidData(pidOptions, true, fid_size);
                        DeviceIntegrityChecker.logMessage("*****End Capture *****\n");
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Capture.deviceInUse = false;
                        Intent intent = new Intent();
                        intent.putExtra("PID_DATA", pidData);
                        setResult(Activity.RESULT_OK, intent);
                        if (tts != null) {
                            tts.stop();
                            tts.shutdown();
                        }
                        finish();
                    }
                }
            }
            else if (resp == 801)
            {
                captureStatus = "cameratimeout";
                completeCapture();
            } else if (resp == 803)
            {
                captureStatus = "camerapermission";
                completeCapture();
            } else if (resp == 806)
            {
                captureStatus = "fidlargesize";
                completeCapture();
            } else if (resp == 808)
            {
                captureStatus = "usercancelface";
                completeCapture();
            } else
            {
                captureStatus = "cameratimeout";
                completeCapture();
            }
        }
    }


    /**
     * Sets up one capture request. It resets the static mode flags, records the caller, starts the
     * speech engine, applies the deviceInUse guard and parses PID_OPTIONS for its flags. It then
     * makes sure the shared SDK exists, prepares the USB permission intent and filter, and begins
     * the permission flow. The intent and filter are built before requestStoragePermissions
     * because that call can reach openDevice, which uses the filter, straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        MainActivity.filesDirPath = getFilesDir().getPath();

        pCount=0;
        userAgent  = Capture.resolveCallingPackage(Capture.this);
        callingClassName = getCallingActivity().getClassName();
        faceMode = false;
        fingerPresent = false;
        faceOnly = false;

        // setLanguage is applied inside the init callback, after onInit has reported a status
        // other than ERROR.
        tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.UK);
                }
            }
        });

        DeviceIntegrityChecker.logMessage("*****START Capture ***** \n");
        DeviceIntegrityChecker.logMessage("RD Service Version :" + getString(R.string.version_build) + "\n");

        // A second launch while the flag is held still continues the flow, but with devunavailable
        // set, so completeCapture answers errCode 1004 when it is reached.
        if(Capture.deviceInUse)
        {
            DeviceIntegrityChecker.logMessage("Device already in use, capture called twice");
            captureStatus = "devunavailable";

        }else
        {
            Capture.deviceInUse = true;
        }


        serviceId = DeviceRegistrar.buildServiceId(this);
        pidOptions = getIntent().getStringExtra("PID_OPTIONS");
        // Parsed here for its side effect of setting the capture mode flags
        try {
            redactPidOptions(pidOptions);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        // Created once and kept in MainActivity, so later launches reuse the same SDK object.
        if(MainActivity.fingerprintSdk == null) {
            MainActivity.fingerprintSdk = new JSGFPLib((UsbManager) getSystemService(Context.USB_SERVICE), getFilesDir().getPath());
        }


        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbPermissionFilter = new IntentFilter(ACTION_USB_PERMISSION);

        requestStoragePermissions(this);
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(usbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            // Never registered: openDevice did not run, the permissions having been denied.
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acted on only for request code 112, the code requestStoragePermissions uses; other codes
        // fall to the empty default.
        switch (requestCode) {
            case 112: {
                // Only the first result, WRITE_EXTERNAL_STORAGE, is checked. On denial openDevice
                // is not called and the capture ends as the device being unavailable.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DeviceIntegrityChecker.logMessage("Got filewrite permission");
                    openDevice();

                } else {
                    DeviceIntegrityChecker.logMessage("Denied filewrite permission");
                    captureStatus = "devunavailable";
                    completeCapture();

                }

                return;
            }
            default:
        }
    }
}
