/*
 * Registers the device with a remote management server by building XML requests, posting them
 * through several HTTP client classes and parsing the XML replies. startRegistration stores the
 * calling activity and mode in static fields, shows a progress dialog, and sends an RD status
 * check, a device certificate check and the first certificate status check. parseScStatusResponse,
 * given each certificate status reply, sends the next check, and the last one calls continueFlow.
 * continueFlow either tells the Info or Capture screen to go ahead or sends an activation request;
 * parseActivateResponse then handles both the activation reply and the key-signing reply, storing
 * the dc code, certificate chain and keystore. All state lives in static fields, including the
 * transaction counter and the error strings, so every flow reads and overwrites the same values;
 * startRdCheck is a shorter path whose reply parseRdStatusSimple reports to MainActivity as 0 or
 * -1.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.valdator.u20.rdservice.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.KeyManagementException;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceRegistrar {

    // State tracking fields
    static String rdsVersion;
    /**
     * Written by startRegistration, startStatusChecks and startRdCheck, and read by continueFlow
     * once the certificate checks finish, so it must be set before the first request goes out.
     */
    static int requestMode = 0; // 0 = first time activation, 1 = status check
    /**
     * Holds the activity from the most recent start call. The reply parsers take no activity
     * argument: they read preferences, strings and the UI through this field and cast it to Info,
     * Capture or MainActivity depending on the path.
     */
    static Activity activity;
    /**
     * Read here but never assigned in this class; every Serial attribute, the auth data and the
     * keystore password prefix use its current value, which is empty by default.
     */
    static String deviceSerial = "";
    /**
     * Sent as idHash in activation and signing requests and saved under the idHash preference once
     * signing succeeds; continueFlow in mode 1 treats a saved idHash shorter than three characters
     * as not activated.
     */
    static String deviceIdHash = "";
    /**
     * Holds the dc attribute from the last accepted activation reply; the same value is saved
     * under the dc preference, which the status and capture requests read instead of this field.
     */
    static String dcCode;
    /**
     * Rebuilt by buildServiceId before activation in mode 0, before the device certificate check
     * and before each capture log; it is part of the auth data and is also the keystore password
     * suffix.
     */
    static String serviceId = "";
    static KeyPairGenerator keyPairGenerator = null;
    /**
     * The error attribute of the activation reply; only "0" lets the signing request go out.
     * startRegistration resets it to empty.
     */
    static String activateError = "";
    /**
     * Created inside the runnable that startRegistration posts to the UI thread, so it can still
     * be null while code runs on another thread; continueFlow checks for null, while the reply
     * handlers dismiss it directly.
     */
    static ProgressDialog progressDialog;
    /**
     * The error attribute of the signing reply; "0" lets a following Device element store the
     * certificate chain and keystore and lets the flow finish.
     */
    static String signError = "";
    /**
     * Set to ADS by an activation reply root and to SDR by a signing reply root, and read after
     * the parse loop to choose the next step. It is never reset here, so a reply with neither root
     * leaves the previous value in force.
     */
    static String responseType = "";
    /**
     * parseScStatusResponse and parseActivateResponse pick the Info or Capture cast from this
     * value, whereas continueFlow and onSocketError test the activity's runtime type instead.
     */
    static int screenMode; // 0 = Info screen, 1 = Capture screen

    /**
     * One transaction sequence shared by every request type: each request method writes the
     * current value into txn and increments it right after, so the first request carries txn 1,
     * the next txn 2, whichever path sends them.
     */
    static int txnCounter = 1;

    // Certificate type indices
    private static int certTypeFirst = 0;
    private static int certTypeSecond = 1;
    private static int certTypeThird = 2;

    // Server base URLs
    private static String productionBaseUrl = "https://rdservice.example/";
    /**
     * Staging endpoint paths sit directly under this base, while the production paths add an rds
     * segment.
     */
    private static String stagingBaseUrl = "https://rdservice.example/staging/";

    // Staging environment endpoints
    private static String stagingActivateUrl = stagingBaseUrl + "rest/register/activatedevicev2req";
    private static String stagingSignKeyUrl = stagingBaseUrl + "rest/common/signdevicekeyv2";
    private static String stagingCheckScUrl = stagingBaseUrl + "rest/common/checkscstatusreq";
    private static String stagingCheckDcUrl = stagingBaseUrl + "rest/common/checkdcstatusreq";
    private static String stagingCheckRdUrl = stagingBaseUrl + "rest/common/checkrdstatusreq";
    private static String stagingSetCaptureUrl = stagingBaseUrl + "rest/common/setcapturestatusreq";

    // Production environment endpoints
    private static String productionActivateUrl = productionBaseUrl + "rds/rest/register/activatedevicev2req";
    private static String productionSignKeyUrl = productionBaseUrl + "rds/rest/common/signdevicekeyv2";
    private static String productionCheckScUrl = productionBaseUrl + "rds/rest/common/checkscstatusreq";
    private static String productionCheckDcUrl = productionBaseUrl + "rds/rest/common/checkdcstatusreq";
    private static String productionCheckRdUrl = productionBaseUrl + "rds/rest/common/checkrdstatusreq";
    private static String productionSetCaptureUrl = productionBaseUrl + "rds/rest/common/setcapturestatusreq";

    // Device and RDS identifiers
    private static String rdsName = "";
    private static String stagingRdsName = "VENDOR.RDS";
    private static String productionRdsName = "VENDOR.RDS";

    /**
     * Of the identifiers below, only rdsId is written into requests, as the rdsID attribute; each
     * request method copies the staging or production values into rdsName, rdsId and deviceModel,
     * and both sets are identical.
     */
    private static String rdsId = "";
    private static String stagingRdsId = "SGI.AND.001";
    private static String productionRdsId = "SGI.AND.001";

    private static String stagingDeviceModel = "HU20";
    private static String productionDeviceModel = "HU20";

    private static String deviceModel = "";

    private byte[] buffer = null;

    // Constructor
    public DeviceRegistrar() {
    }

    /**
     * Build unique service ID from device identifiers
     */
    public static String buildServiceId(Activity caller) {
        String androidId = Settings.Secure.getString(caller.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String macAddress = getWifiMacAddress();

        // A fixed leading 0, then the Android ID and the Wi-Fi MAC joined by hyphens: Android ID
        // abc and MAC 0A:1B give 0-abc-0A:1B. A null Android ID becomes the text null in the
        // concatenation.
        return "0" + "-" + androidId + "-" + macAddress;
    }

    /**
     * Continue the activation flow
     */
    public static void continueFlow() throws KeyManagementException, NoSuchAlgorithmException {
        // The sync time is stamped before branching, so lastsync changes even when no activation
        // request is sent.
        String timestamp = getTimestamp();
        PrefsHelper.putValue(activity, "lastsync", timestamp);
        DeviceIntegrityChecker.logMessage("Sync time : " + timestamp);

        // requestMode 0: First time activation
        if (requestMode == 0) {
            // Mode 0 activates even if an idHash is already saved, and needs a fresh serviceId for
            // the auth data.
            serviceId = buildServiceId(activity);
            // Activation is sent only when the dialog exists; with a null dialog this branch
            // returns without any request or screen callback.
            if (progressDialog != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.setMessage("Activating Device");
                    }
                });
                sendActivateRequest();
            }
        }
        // requestMode 1: Check status and possibly reactivate
        else if (requestMode == 1) {
            // Mode 1 does not rebuild serviceId; any activation sent below reuses the value that
            // sendDcStatusRequest set.
            String idHash = PrefsHelper.getValue(activity, "idHash", "");

            // A saved idHash under three characters, including the empty value
            // parseDcStatusResponse writes for an invalid device certificate, means the device
            // must activate again.
            if (idHash.length() < 3) {
                // Need to activate
                if (progressDialog != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("Activating Device");
                        }
                    });
                    sendActivateRequest();
                }
            } else {
                // Already activated, proceed with operation
                if (progressDialog != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
                // Chosen by the activity's runtime type; any other activity gets no callback after
                // the dialog is dismissed.
                if (activity instanceof Info) {
                    ((Info) activity).sendResult();
                } else if (activity instanceof Capture) {
                    ((Capture) activity).startCapture();
                }
            }
        }
    }

    /**
     * Check UIDAI certificate status
     */
    public static void checkScStatus(int certIndex, String certHash) throws KeyManagementException, NoSuchAlgorithmException {
        String scCheckUrl;

        // Any buildEnvironment other than Staging selects the production endpoint and identifiers;
        // the same choice repeats in every request method below.
        if (MainActivity.buildEnvironment.equals("Staging")) {
            scCheckUrl = stagingCheckScUrl;
            deviceModel = stagingDeviceModel;
            rdsName = stagingRdsName;
            rdsId = stagingRdsId;
        } else {
            scCheckUrl = productionCheckScUrl;
            deviceModel = productionDeviceModel;
            rdsName = productionRdsName;
            rdsId = productionRdsId;
        }

        String timestamp = getTimestamp();
        // The server numbering is one-based: certIndex 0 goes out as Type 1, and the same
        // one-based number is passed to postRequest; parseScStatusResponse's certType uses this
        // numbering.
        String certIndexStr = String.valueOf(certIndex + 1);

        String xmlRequest = "<CheckSCStatusReq ver=\"1\" ts=\"" + timestamp + "\" txn=\"" + txnCounter + "\">" +
                "<Cert Type=\"" + certIndexStr + "\" ci=\"" + certHash + "\"/>" +
                "<Device Serial=\"" + deviceSerial + "\" />" +
                "</CheckSCStatusReq >";
        // Incremented after the string is built, so this request carries the pre-increment value.
        txnCounter++;

        TrustAllHttpClient trustAllHttpClient = new TrustAllHttpClient();

        // Post failures are printed and swallowed, so they never reach the caller and no next
        // check is sent from here.
        try {
            DeviceIntegrityChecker.logMessage("Checking UIDAI Cert CI : " + certHash);
            trustAllHttpClient.postRequest(scCheckUrl, xmlRequest, activity, certIndex + 1);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start device registration flow
     */
    public static void startRegistration(Activity activity, int mode) throws KeyManagementException, NoSuchAlgorithmException {
        // Set before anything else because the reply parsers read activity and requestMode from
        // these fields, not from parameters.
        DeviceRegistrar.activity = activity;
        requestMode = mode;

        // Run integrity checks
        DeviceIntegrityChecker integrityChecker = new DeviceIntegrityChecker();
        // Integrity checks run before the dialog is requested and before any network request.
        integrityChecker.runIntegrityChecks(DeviceRegistrar.activity);

        // Show progress dialog
        DeviceRegistrar.activity.runOnUiThread(new Runnable() {
            public void run() {
                String progressMessage = "Checking UIDAI Certificates";

                // Mode 0 shows the download wording; every other mode keeps the checking wording.
                if (requestMode == 0) {
                    progressMessage = "Downloading UIDAI Certificates";
                }

                progressDialog = ProgressDialog.show(DeviceRegistrar.activity, "Registering", progressMessage, true);
            }
        });

        // Sends the three status requests; that method sets mode and activity again.
        startStatusChecks(activity, mode);

        // Both errors are cleared only after the status requests are sent; parseActivateResponse
        // compares each against "0".
        activateError = "";
        signError = "";
    }

    /**
     * Parse RD status response XML
     */
    public static void parseRdStatusResponse(String xmlResponse) throws IOException, XmlPullParserException {
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = xmlPullParserFactory.newPullParser();
        String errorCode = "";

        // Every event is walked, but only start tags are examined, so element order and nesting
        // are not checked.
        parser.setInput(new StringReader(xmlResponse));
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("CheckRDStatusResp")) {
                        errorCode = parser.getAttributeValue(null, "error");
                    }
                    if (parser.getName().equals("RDS")) {
                        String status = parser.getAttributeValue(null, "Status");
                        String rdsMsg = parser.getAttributeValue(null, "rdsMsg");

                        // rdsMsg is optional and saved only when present.
                        if (rdsMsg != null) {
                            PrefsHelper.putValue(activity, "rdsMsg", rdsMsg);
                            DeviceIntegrityChecker.logMessage("RDS Message : " + rdsMsg + "\n");
                        }

                        // Only the exact value Required marks the build invalid; any other status
                        // writes False, and an RDS element without Status throws
                        // NullPointerException from equals.
                        if (status.equals("Required")) {
                            // Invalid build
                            PrefsHelper.putValue(activity, "invalidBuild", "True");
                        } else {
                            // Valid build
                            PrefsHelper.putValue(activity, "invalidBuild", "False");
                        }
                        DeviceIntegrityChecker.logMessage("Check RD Status : " + status + "\n");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
        System.out.println("End document");

        if (errorCode.equals("0")) {
        }
    }

    /**
     * Parse UIDAI certificate status response XML
     */
    public static void parseScStatusResponse(String xmlResponse, int certType) throws IOException,
            KeyManagementException, NoSuchAlgorithmException, XmlPullParserException {
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = xmlPullParserFactory.newPullParser();
        String errorCode = "";

        parser.setInput(new StringReader(xmlResponse));
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // The root's error is checked first: any value other than "0" is reported to
                    // the current screen, the dialog is dismissed and the method returns, so no
                    // further certificate is checked and continueFlow is not reached. A missing
                    // error attribute throws NullPointerException.
                    if (parser.getName().equals("CheckSCStatusResp")) {
                        errorCode = parser.getAttributeValue(null, "error");
                        if (!errorCode.equals("0")) {
                            // The cast follows screenMode, so the stored activity must be of the
                            // matching type or a ClassCastException follows.
                            if (screenMode == 0) {
                                ((Info) activity).handleMgmtResponse(errorCode, "Error");
                                progressDialog.dismiss();
                                return;
                            } else {
                                ((Capture) activity).handleMgmtResponse(errorCode, "Error");
                                progressDialog.dismiss();
                                return;
                            }
                        }
                    }
                    if (parser.getName().equals("Cert")) {
                        String certStatus = parser.getAttributeValue(null, "Status");
                        String pemCert = parser.getAttributeValue(null, "pem");

                        // A certificate that is not Valid is replaced with the pem from the reply
                        // before the chain moves on; a Valid one is left untouched.
                        if (!certStatus.equals("Valid")) {
                            DeviceIntegrityChecker.writeUidaiCert(certType, pemCert, activity);
                        }

                        // Check next certificate or continue flow
                        if (certType == 1) {
                            String scHash1 = DeviceIntegrityChecker.readCertificate(certTypeSecond, activity);
                            checkScStatus(certTypeSecond, scHash1);
                        }
                        if (certType == 2) {
                            String scHash2 = DeviceIntegrityChecker.readCertificate(certTypeThird, activity);
                            checkScStatus(certTypeThird, scHash2);
                        }
                        if (certType == 3) {
                            continueFlow();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
        System.out.println("End document");
    }

    /**
     * Send capture status log to server
     */
    public static void sendCaptureStatus(String captureLog, Activity activity) throws KeyManagementException,
            NoSuchAlgorithmException {
        String captureStatusUrl;

        if (MainActivity.buildEnvironment.equals("Staging")) {
            captureStatusUrl = stagingSetCaptureUrl;
            deviceModel = stagingDeviceModel;
            rdsName = stagingRdsName;
            rdsId = stagingRdsId;
        } else {
            captureStatusUrl = productionSetCaptureUrl;
            deviceModel = productionDeviceModel;
            rdsName = productionRdsName;
            rdsId = productionRdsId;
        }

        String timestamp = getTimestamp();
        // Uses the activity parameter, not the static field, for the saved dc and for serviceId;
        // an empty dc is sent when no activation has stored one.
        String dc = PrefsHelper.getValue(activity, "dc", "");
        serviceId = buildServiceId(activity);

        // captureLog goes in verbatim between the Device element and the closing tag, so it must
        // already be well-formed XML.
        String xmlRequest = "<SetCaptureStatusReq ver=\"1\"  ts=\"" + timestamp + "\" txn=\"" + txnCounter + "\">" +
                "<Device dc=\"" + dc + "\" ServiceID=\"" + serviceId + "\" />" +
                captureLog +
                "</SetCaptureStatusReq>";
        txnCounter++;
        DeviceIntegrityChecker.logMessage("Sending capture Log\n");
        DeviceIntegrityChecker.logMessage(captureLog);

        SecureHttpClient secureHttpClient = new SecureHttpClient();

        try {
            secureHttpClient.postRequest(captureStatusUrl, xmlRequest, activity);
            // Logged only when postRequest returns without throwing.
            DeviceIntegrityChecker.logMessage("End capture Log\n");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get device ID (always returns "0")
     */
    public static String getDeviceId(Activity caller) {
        // Ignores its argument and always returns the same value; buildServiceId writes its own
        // leading 0 rather than calling this.
        return "0";
    }

    /**
     * Send RD status check request as part of the status checks
     */
    public static void sendRdStatusCheck() throws KeyManagementException, NoSuchAlgorithmException {
        String rdCheckUrl;

        if (MainActivity.buildEnvironment.equals("Staging")) {
            rdCheckUrl = stagingCheckRdUrl;
            rdsName = stagingRdsName;
            deviceModel = stagingDeviceModel;
            rdsId = stagingRdsId;
            // Staging reports the app version and production the RD service version as rdsVer;
            // parseActivateResponse later saves rdsVersion under RDSVerinUse.
            rdsVersion = MainActivity.appVersion;
        } else {
            rdCheckUrl = productionCheckRdUrl;
            deviceModel = productionDeviceModel;
            rdsName = productionRdsName;
            rdsId = productionRdsId;
            rdsVersion = MainActivity.rdServiceVersion;
        }

        String timestamp = getTimestamp();
        String xmlRequest = "<CheckRDStatusReq ver=\"1\" ts=\"" + timestamp + "\" txn=\"" + txnCounter + "\">" +
                "<RDS rdsID=\"" + rdsId + "\" rdsVer=\"" + rdsVersion + "\" OSVer=\"1\" />" +
                "<Device Serial=\"" + deviceSerial + "\" />" +
                "</CheckRDStatusReq >";
        txnCounter++;

        // Posted through SecurePosterDebug, whereas sendRdStatusRequest posts an identical request
        // through SecurePoster.
        SecurePosterDebug securePosterDebug = new SecurePosterDebug();

        try {
            securePosterDebug.postXml(rdCheckUrl, xmlRequest, activity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start RD check flow
     */
    public static void startRdCheck(Activity activity, int mode) throws KeyManagementException, NoSuchAlgorithmException {
        // Unlike startRegistration, this path shows no dialog and runs no integrity checks; only
        // the RD status request is sent.
        DeviceRegistrar.activity = activity;
        requestMode = mode;
        sendRdStatusRequest();
    }

    /**
     * Parse RD status simple response
     */
    public static void parseRdStatusSimple(String xmlResponse) throws IOException, XmlPullParserException {
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = xmlPullParserFactory.newPullParser();
        String errorCode = "";

        parser.setInput(new StringReader(xmlResponse));
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("CheckRDStatusResp")) {
                        // The activity is cast to MainActivity, so this reply path needs
                        // startRdCheck to have been called from it; error "0" maps to result 0,
                        // any other value to -1, and a missing error attribute throws
                        // NullPointerException.
                        errorCode = parser.getAttributeValue(null, "error");
                        ((MainActivity) activity).handleResultCode(errorCode.equals("0") ? 0 : -1);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
        System.out.println("End document");
    }

    /**
     * Send RD status check request for the RD check flow
     */
    public static void sendRdStatusRequest() throws KeyManagementException, NoSuchAlgorithmException {
        String rdCheckUrl;

        if (MainActivity.buildEnvironment.equals("Staging")) {
            rdCheckUrl = stagingCheckRdUrl;
            rdsName = stagingRdsName;
            deviceModel = stagingDeviceModel;
            rdsId = stagingRdsId;
            rdsVersion = MainActivity.appVersion;
        } else {
            rdCheckUrl = productionCheckRdUrl;
            deviceModel = productionDeviceModel;
            rdsName = productionRdsName;
            rdsId = productionRdsId;
            rdsVersion = MainActivity.rdServiceVersion;
        }

        String timestamp = getTimestamp();
        String xmlRequest = "<CheckRDStatusReq ver=\"1\" ts=\"" + timestamp + "\" txn=\"" + txnCounter + "\">" +
                "<RDS rdsID=\"" + rdsId + "\" rdsVer=\"" + rdsVersion + "\" OSVer=\"1\" />" +
                "<Device Serial=\"" + deviceSerial + "\" />" +
                "</CheckRDStatusReq >";
        txnCounter++;

        // Same request body as sendRdStatusCheck; only the poster class differs.
        SecurePoster securePoster = new SecurePoster();

        try {
            securePoster.postXml(rdCheckUrl, xmlRequest, activity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start status checks flow
     */
    public static void startStatusChecks(Activity activity, int mode) throws KeyManagementException, NoSuchAlgorithmException {
        // Requests go out in this order: RD status, device certificate status, then the first
        // certificate check that starts the chain ending in continueFlow.
        requestMode = mode;
        DeviceRegistrar.activity = activity;
        sendRdStatusCheck();
        sendDcStatusRequest();
        checkUidaiCerts();

        // Cleared only after all three requests have been issued.
        MainActivity.deviceAttached = false;
    }

    /**
     * Parse device certificate status response XML
     */
    public static void parseDcStatusResponse(String xmlResponse) throws IOException, XmlPullParserException {
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = xmlPullParserFactory.newPullParser();
        String errorCode = "";

        parser.setInput(new StringReader(xmlResponse));
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("CheckDCStatusResp")) {
                        errorCode = parser.getAttributeValue(null, "error");
                    }
                    if (parser.getName().equals("DeviceCert")) {
                        String certStatus = parser.getAttributeValue(null, "Status");
                        // Any status other than Valid wipes the saved activation: idHash,
                        // certchain, dc and the device certificate expiry are emptied and the
                        // keystore file is deleted, so a later continueFlow in mode 1 sees a short
                        // idHash and activates again.
                        if (!certStatus.equals("Valid")) {
                            // Clear all device data if invalid
                            PrefsHelper.putValue(activity, "idHash", "");
                            PrefsHelper.putValue(activity, "certchain", "");
                            PrefsHelper.putValue(activity, "dc", "");
                            PrefsHelper.putValue(activity, "devcertexp", "");

                            String filesPath = activity.getFilesDir().getPath();
                            File keystoreFile = new File(filesPath + "/device.p12");

                            try {
                                // File.delete reports failure by returning false; that result is
                                // ignored and any thrown error is swallowed.
                                keystoreFile.delete();
                            } catch (Throwable th) {
                                // Ignore deletion errors
                            }
                        }
                        DeviceIntegrityChecker.logMessage("Checking CDC Status :" + certStatus);
                    }
                    if (parser.getName().equals("DeviceFlags")) {
                        // Saved under LogEnabled exactly as the parser returns it, which is null
                        // when the attribute is absent.
                        String logCaptureValue = parser.getAttributeValue(null, "LogCapture");
                        PrefsHelper.putValue(activity, "LogEnabled", logCaptureValue);
                        DeviceIntegrityChecker.logMessage("LogCapture Status :" + logCaptureValue);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
        System.out.println("End document");

        if (errorCode.equals("0")) {
        }
    }

    /**
     * Send device certificate status request
     */
    public static void sendDcStatusRequest() throws KeyManagementException, NoSuchAlgorithmException {
        String dcCheckUrl;

        if (MainActivity.buildEnvironment.equals("Staging")) {
            dcCheckUrl = stagingCheckDcUrl;
            deviceModel = stagingDeviceModel;
            rdsName = stagingRdsName;
            rdsId = stagingRdsId;
        } else {
            dcCheckUrl = productionCheckDcUrl;
            deviceModel = productionDeviceModel;
            rdsName = productionRdsName;
            rdsId = productionRdsId;
        }

        // An empty dc is sent when no activation has stored one yet.
        String dc = PrefsHelper.getValue(activity, "dc", "");
        String timestamp = getTimestamp();
        serviceId = buildServiceId(activity);

        String xmlRequest = "<CheckDCStatusReq ver=\"1\"  ts=\"" + timestamp + "\" txn=\"" + txnCounter + "\">" +
                "<Device dc=\"" + dc + "\" ServiceID=\"" + serviceId + "\" />" +
                "</CheckDCStatusReq>";
        txnCounter++;

        SecureHttpClient secureHttpClient = new SecureHttpClient();

        try {
            secureHttpClient.postRequest(dcCheckUrl, xmlRequest, activity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle socket errors
     */
    public static void onSocketError(String errorMsg) {
        // Reports a fixed sockerror code, chosen by the activity's runtime type; activities of any
        // other type get no callback and the dialog stays up.
        if (activity instanceof Info) {
            ((Info) activity).handleMgmtResponse("sockerror", "Error");
            progressDialog.dismiss();
        } else if (activity instanceof Capture) {
            ((Capture) activity).handleMgmtResponse("sockerror", "Error");
            progressDialog.dismiss();
        }
    }

    /**
     * Start the UIDAI certificate checks
     */
    public static void checkUidaiCerts() {
        // Index 0 is read in both environments, but its hash is only sent for staging.
        String certHash0 = DeviceIntegrityChecker.readCertificate(certTypeFirst, activity);
        try {
            // Staging starts the chain at Type 1; production starts at Type 2 and so never checks
            // the first certificate.
            if (MainActivity.buildEnvironment.equals("Staging")) {
                // For staging, check the first certificate
                checkScStatus(certTypeFirst, certHash0);
            } else {
                // For production, check the second certificate
                String certHash1 = DeviceIntegrityChecker.readCertificate(certTypeSecond, activity);
                checkScStatus(certTypeSecond, certHash1);
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle flow errors
     */
    public static void onFlowError(String errorMsg) {
        ((MainActivity) activity).handleResultCode(-1);
    }

    /**
     * Send device activation request
     */
    public static void sendActivateRequest() throws KeyManagementException, NoSuchAlgorithmException {
        DeviceIntegrityChecker.logMessage("Starting Activate Dev req\n");
        String activateUrl = "";

        if (MainActivity.buildEnvironment.equals("Staging")) {
            activateUrl = stagingActivateUrl;
            deviceModel = stagingDeviceModel;
            rdsName = stagingRdsName;
            rdsId = stagingRdsId;
            rdsVersion = MainActivity.appVersion;
        } else {
            activateUrl = productionActivateUrl;
            deviceModel = productionDeviceModel;
            rdsName = productionRdsName;
            rdsId = productionRdsId;
            rdsVersion = MainActivity.rdServiceVersion;
        }

        String timestamp = getTimestamp();

        // Auth covers serviceId, timestamp and serial concatenated without separators, using the
        // same timestamp as the ts attribute, so both come from the single getTimestamp call
        // above.
        String data = serviceId + timestamp + deviceSerial;
        String auth = DeviceIntegrityChecker.generateAuth(data);

        String buildVersion = activity.getString(R.string.version_build);
        DeviceIntegrityChecker.logMessage("Getting build details");
        // Falls back to an empty host string if reading the Build fields throws.
        String hostInfo = "";
        try {
            hostInfo = Build.MANUFACTURER + " " + Build.MODEL +
                    " " + Build.VERSION.RELEASE;
        } catch (Exception e) {
            DeviceIntegrityChecker.logMessage("Host Info String :Exception occured  when building host string\n");
        }

        String deviceDetails = "Device Info : " + hostInfo + " Build Version : " + buildVersion;
        DeviceIntegrityChecker.logMessage("Host Info String :" + deviceDetails + "\n");
        String xmlRequest = "<ActivateDeviceV2Req ver=\"1\"  ts=\"" + timestamp + "\" txn=\"" + txnCounter + "\"><Device Serial=\"" + deviceSerial +
                "\" idHash=\"" + deviceIdHash + "\"/><Service ID=\"" + serviceId + "\" />" +
                "<RDS rdsID=\"" + rdsId + "\" rdsVer=\"" + rdsVersion + "\" OSVer=\"1\" />" +
                "<Auth Data=\"" + auth + "\" />" +
                "<Host Info=\"" + deviceDetails + "\"/></ActivateDeviceV2Req>";
        txnCounter++;

        // Activation goes through CertPinnedHttpClient, as does the signing request sent from
        // parseActivateResponse.
        CertPinnedHttpClient certPinnedHttpClient = new CertPinnedHttpClient();
        try {
            certPinnedHttpClient.postRequest(activateUrl, xmlRequest, activity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse activation response XML
     */
    public static void parseActivateResponse(String xmlResponse) throws XmlPullParserException, CertificateException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, KeyManagementException {
        // One parser serves two reply kinds, ActivateDeviceV2Resp and SignDeviceKeyV2Resp. The
        // root tag sets responseType and its error field, and the Device element reads both, so
        // the root must come before Device in the reply.
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = xmlPullParserFactory.newPullParser();

            parser.setInput(new StringReader(xmlResponse));
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("ActivateDeviceV2Resp")) {
                            activateError = parser.getAttributeValue(null, "error");
                            // First part of activation complete
                            responseType = "ADS";
                        }
                        if (parser.getName().equals("DeviceFlags")) {
                            String logCaptureValue = parser.getAttributeValue(null, "LogCapture");
                            PrefsHelper.putValue(activity, "LogEnabled", logCaptureValue);
                            DeviceIntegrityChecker.logMessage("LogCapture Status :" + logCaptureValue);
                        }
                        if (parser.getName().equals("SignDeviceKeyV2Resp")) {
                            signError = parser.getAttributeValue(null, "error");
                            // Second part of activation complete
                            responseType = "SDR";
                        }
                        if (parser.getName().equals("Device")) {
                            // dc is stored for a new or an already registered device, but only
                            // while handling an activation reply.
                            if ((activateError.equals("0") || activateError.equals("Device already registered")) &&
                                    responseType.equals("ADS")) {
                                dcCode = parser.getAttributeValue(null, "dc");
                                PrefsHelper.putValue(activity, "dc", dcCode);
                            }
                            // signError is reset only by startRegistration, so during an
                            // activation reply it normally still holds the empty string and this
                            // block is skipped.
                            if (signError.equals("0")) {
                                String encodedCert = parser.getAttributeValue(null, "Cert");
                                String encodedProvCert = parser.getAttributeValue(null, "ProvCert");

                                // Cert and ProvCert arrive as Base64 text; both must be present or
                                // getBytes throws NullPointerException.
                                byte[] decodedCert = Base64.decode(encodedCert.getBytes(), Base64.DEFAULT);
                                byte[] decodedProvCert = Base64.decode(encodedProvCert.getBytes(), Base64.DEFAULT);

                                String certString = "";
                                try {
                                    // UTF-8 is a charset every Java platform must support, so the
                                    // empty fallbacks are not reached in practice.
                                    certString = new String(decodedCert, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                }

                                String provCertString = "";
                                try {
                                    provCertString = new String(decodedProvCert, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                }

                                PrefsHelper.putValue(activity, "certchain", certString);
                                PrefsHelper.putValue(activity, "idHash", DeviceRegistrar.deviceIdHash);

                                // The keystore password pieces are set before provisioning: the
                                // serial as prefix and serviceId as suffix, matching the CSR step
                                // below.
                                DeviceIntegrityChecker deviceIntegrityChecker = new DeviceIntegrityChecker();
                                deviceIntegrityChecker.passwordSuffix = serviceId;
                                deviceIntegrityChecker.passwordPrefix = deviceSerial;
                                deviceIntegrityChecker.provisionKeystore(certString, provCertString, screenMode, activity);

                                // Update RDS version in use
                                PrefsHelper.putValue(activity, "RDSVerinUse", rdsVersion);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
            System.out.println("End document");

            // After the whole reply is read, responseType picks the next step: ADS sends the
            // signing request, and any other value is handled as a signing reply.
            if (responseType.equals("ADS")) {
                // First part of activation complete - now sign device key
                if (activateError.equals("0")) {
                    String idHash = DeviceRegistrar.deviceIdHash;
                    DeviceIntegrityChecker.logMessage("Sign Dev key\n");

                    String signKeyUrl;
                    if (MainActivity.buildEnvironment.equals("Staging")) {
                        signKeyUrl = stagingSignKeyUrl;
                    } else {
                        signKeyUrl = productionSignKeyUrl;
                    }

                    String timestamp = getTimestamp();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("Requesting Certificates");
                        }
                    });

                    try {
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).getPath();
                        activity.getFilesDir().getPath();
                    } catch (Throwable th) {
                        DeviceIntegrityChecker.logMessage("Trying \n");
                        DeviceIntegrityChecker.logMessage(th.getMessage());
                        DeviceIntegrityChecker.logMessage("Trying \n");
                    }

                    // Keeps this initial value if CSR generation throws, and that value is then
                    // sent in the csr attribute.
                    String csr = "'";
                    try {
                        DeviceIntegrityChecker deviceIntegrityChecker = new DeviceIntegrityChecker();
                        deviceIntegrityChecker.passwordPrefix = deviceSerial;
                        deviceIntegrityChecker.passwordSuffix = serviceId;
                        csr = deviceIntegrityChecker.generateCsr(screenMode, activity);
                    } catch (Throwable th) {
                        th.getMessage();
                    }

                    // Fresh auth over the same three fields, using this step's timestamp so it
                    // matches the ts attribute.
                    String data = serviceId + timestamp + deviceSerial;
                    String auth = DeviceIntegrityChecker.generateAuth(data);

                    String xmlRequest = "<SignDeviceKeyV2Req ver=\"1.0\" ts=\"" + timestamp + "\" txn=\"" +
                            txnCounter + "\">" +
                            "<Device Serial=\"" + deviceSerial + "\" idHash=\"" + idHash + "\" />" +
                            "<Service ID=\"" + serviceId + "\" />" +
                            "<Key csr=\"" + csr + "\" />" +
                            "<Auth Data=\"" + auth + "\" />" +
                            "<Server Env=\"" + MainActivity.buildEnvironment + "\" />" +
                            "</SignDeviceKeyV2Req>";
                    txnCounter++;

                    DeviceIntegrityChecker.logMessage("End sign dev key\n");
                    // The reply, a SignDeviceKeyV2Resp, sets responseType to SDR when parsed here,
                    // which routes it to the branch below.
                    new CertPinnedHttpClient().postRequest(signKeyUrl, xmlRequest, activity);
                } else {
                    // Activation failed
                    if (screenMode == 0) {
                        progressDialog.dismiss();
                        ((Info) activity).handleMgmtResponse(activateError, "Error");
                    } else if (screenMode == 1) {
                        progressDialog.dismiss();
                        ((Capture) activity).handleMgmtResponse(activateError, "Error");
                    }
                }
            } else {
                // Key signing response received
                String errorStatus = signError;

                // Success dismisses the dialog, refreshes lastsync and resumes the screen's own
                // action: sendResult on Info, startCapture on Capture.
                if (errorStatus.equals("0")) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    String timestamp = getTimestamp();
                    PrefsHelper.putValue(activity, "lastsync", timestamp);

                    if (screenMode == 0) {
                        ((Info) activity).sendResult();
                    } else if (screenMode == 1) {
                        ((Capture) activity).startCapture();
                    }
                } else {
                    // Signing failed
                    if (screenMode == 0) {
                        progressDialog.dismiss();
                        ((Info) activity).handleMgmtResponse(errorStatus, "Error");
                    } else if (screenMode == 1) {
                        progressDialog.dismiss();
                        ((Capture) activity).handleMgmtResponse(errorStatus, "Error");
                    }
                }
            }
        } catch (Throwable th) {
            // Every throwable, checked or not, leaves unchanged rather than wrapped, because
            // sneakyThrow rethrows the original object.
            throw sneakyThrow(th);
        }
    }

    /**
     * Get current timestamp in ISO format
     */
    public static String getTimestamp() {
        // Local time, second precision, no zone suffix, so each value is 19 characters long. A new
        // formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    /**
     * Get WiFi MAC address
     */
    public static String getWifiMacAddress() {
        // Only the interface named wlan0, compared ignoring case, is read.
        String iface = "wlan0";
        // Returned unchanged when no such interface exists or enumerating interfaces throws.
        String macAddress = "02:00:00:00:00:00";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(iface)) continue;

                byte[] mac = intf.getHardwareAddress();

                // A matching interface with no hardware address yields an empty string rather than
                // the default.
                if (mac == null) {
                    return "";
                }

                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two uppercase hex digits and a colon; Formatter adds 256
                    // to a negative Byte, so -1 prints as FF. Bytes 0x0A and 0xFF give 0A:FF:
                    // before the trailing colon is removed.
                    builder.append(String.format("%02X:", b));
                }

                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }

                macAddress = builder.toString();
                break;
            }
        } catch (Exception e) {
            // Return default MAC on exception
        }

        return macAddress;
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original throwable is
        // thrown as it is; the RuntimeException return type lets callers write throw
        // sneakyThrow(th) so the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
