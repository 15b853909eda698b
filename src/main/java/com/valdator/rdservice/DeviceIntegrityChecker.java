/*
 * Checks whether the Android device can be trusted to run the fingerprint service, and drives
 * certificate and keystore setup on the fingerprint SDK. runIntegrityChecks, usually reached
 * through attachActivity, starts an asynchronous SafetyNet connection and at once runs local root
 * checks. When the connection is up, onConnected requests an attestation, and the success listener
 * verifies the signed result before passing a code to MainActivity.finishDailyTask. Failures are
 * stored as preference flags such as invalidDevice. The static helpers read and write certificates
 * through a JSGFPLib instance, and logMessage appends each step to a log file and to
 * MainActivity.logBuilder.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own GoogleApiClient connection callback, so the attestation request starts only
 * once the client has connected.
 */
public class DeviceIntegrityChecker implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Static, so it is shared by all instances; runIntegrityChecks sets it, and
     * requestSafetyNetAttestation later uses it to get the SafetyNet client.
     */
    public static Context appContext;
    /**
     * Passed unchanged as the API key argument of each SafetyNet attest call.
     */
    public static String safetyNetApiKey = "YOUR_API_KEY"; //Api Key
    /**
     * Receives the result codes; when it is null, verdicts are only logged and stored in
     * preferences.
     */
    public MainActivity mainActivity = null;
    /**
     * The prefix and suffix are set by callers and must be assigned before provisionKeystore,
     * which puts them at the start of the keystore secret.
     */
    public String passwordPrefix;
    public String passwordSuffix;
    /**
     * Static, and replaced each time the SafetyNet branch of runIntegrityChecks runs.
     */
    static GoogleApiClient googleApiClient = null;
    private byte[] passwordBytes;
    /**
     * Holds the nonce of the latest attest request, so isVerifiedAttestation can compare it with
     * the nonce echoed in the payload.
     */
    private byte[] attestationNonce;

    private static final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions reaching this receiver are ignored; only the matching permission
            // action is logged.
            String action = intent.getAction();
            logMessage("inside On receive for brodcast receiver\n");
            if ("com.example.valdator_rd.USB_PERMISSION".equals(action)) {
                // Locks on the receiver object itself, so two broadcasts are never handled at the
                // same time.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        logMessage("Pre Permission granted");
                        logMessage("Permission granted");
                    } else {
                        logMessage("Permission revoked");
                    }
                }
            }
        }
    };

    public static String checkPassword() {
        // Sixteen bytes, each 0xFF, passed as both arguments of the SDK call below.
        byte[] defaultPassword = new byte[]{(byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
                (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1};

        long verifyRet = MainActivity.fingerprintSdk.b(defaultPassword, defaultPassword);
        logMessage("Return for password check :" + verifyRet);
        // A zero result maps to "N"; any other value, negative ones included, maps to "Y".
        if (verifyRet == 0) return "N";
        return "Y";
    }

    public static String readCertificate(int index, Activity currentActivity) {

        // Sentinel returned whenever the SDK cannot be created or the certificate cannot be loaded
        // or read.
        String ret = "99999999";
        try {
            String fullPath = currentActivity.getFilesDir().getPath();
            // Builds its own SDK instance from the activity's USB service and files directory,
            // instead of using MainActivity.fingerprintSdk.
            JSGFPLib fingerprintSdk = new JSGFPLib((UsbManager)
                    currentActivity.getSystemService(
                            Context.USB_SERVICE), fullPath);
            try {
                // The PEM file for this slot must be loaded before getCI can report on it.
                fingerprintSdk.setCertFilePEM(index);
                byte[] certFile = fingerprintSdk.getCI(index);
                ret = new String(certFile);

            } catch (Throwable e1) {
                ret = "99999999";
            }
        } catch (Throwable e) {

        }
        // Both catch blocks leave ret at the sentinel, so callers never get null and never see an
        // exception.
        return ret;
    }

    public static void writeUidaiCert(int index, String encodedCert, Activity currentActivity) {
        // The argument is Base64 text; the SDK receives the decoded PEM bytes.
        byte[] decodedCert = Base64.decode(encodedCert.getBytes(), Base64.DEFAULT);

        logMessage("Writing UIDAI File " + index + " \n");
        // Callers number certificates from 1, while the SDK slots start at 0, so index 3 is stored
        // in slot 2.
        MainActivity.fingerprintSdk.setCertMemPEM(decodedCert, index - 1);

        // Only index 3 also has its SHA-256 digest logged; both branches then log the certificate
        // info and write the slot to its file.
        if (index == 3) {
            byte[] sha256 = MainActivity.fingerprintSdk.computeSha256(decodedCert);

            Log.d("Sha256", Base64.encodeToString(sha256, Base64.NO_WRAP));
            logMessage("CI for iType " + index + new String(MainActivity.fingerprintSdk.getCI(index - 1)));
            MainActivity.fingerprintSdk.writeCertFilePEM(index - 1);
        } else {
            logMessage("CI for iType " + index + new String(MainActivity.fingerprintSdk.getCI(index - 1)));
            MainActivity.fingerprintSdk.writeCertFilePEM(index - 1);
        }
    }

    public static void logMessage(String logEntry) {
        // Every caller shares this one file under MainActivity.filesDirPath, and each entry is
        // appended.
        File f = new File(MainActivity.filesDirPath + "/log.file");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // FileWriter in append mode keeps earlier entries; an IOException is printed and dropped,
        // so logging never reaches the caller.
        try {
            // true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(f, true));
            String formated = Info.currentTimestamp() + " - ";

            // When the shared builder exists, it gets the same timestamped entry as the file.
            if (MainActivity.logBuilder != null) {
                MainActivity.logBuilder.append(formated);
                MainActivity.logBuilder.append(logEntry + "\n");

            }

            buf.append(formated);
            buf.append(logEntry); // Adds a line to this file
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String generateAuth(String nonce) {
        // The nonce is encoded in the platform default charset, and the SDK's reply is decoded the
        // same way.
        byte[] asciiBytes = nonce.getBytes();

        byte[] auth = MainActivity.fingerprintSdk.generateAuth(asciiBytes);
        return new String(auth);

    }

    private boolean isTestKeysBuild() {
        String tags = Build.TAGS;
        // A build signed with test keys shows "test-keys" in its tags; null tags count as a clean
        // build.
        return tags != null && tags.contains("test-keys");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public void runIntegrityChecks(Context appCtx) {
        // Nothing at all runs unless MainActivity.safetyNetMode is set, the local root checks
        // included.
        if (MainActivity.safetyNetMode) {
            logMessage("Starting SafetyNet Check\n");
            // SafetyNet Check
            appContext = appCtx;
            try {
                googleApiClient = new GoogleApiClient.Builder(appContext).addApi(SafetyNet.API).addConnectionCallbacks(this).build();
                // connect is asynchronous; the attestation starts later from onConnected, so the
                // checks below run before any SafetyNet verdict comes back.
                googleApiClient.connect();
            } catch (Throwable e) {
                logMessage("Safetynet Exception :" + e.getMessage() + "\n");
            }

            logMessage("Starting Non SafetyNet Root Check\n");
            appContext = appCtx;

            // All three checks always run, and each one found writes invalidDevice "True" on its
            // own; this method never writes it back to false.
            boolean testKeysFound = isTestKeysBuild();
            boolean suBinaryFound = hasSuBinaryFile();
            boolean suInPathFound = hasSuInPath();

            if (testKeysFound) {
                logMessage("Test Keys Found\n");
                PrefsHelper.putValue(appContext, "invalidDevice", "True");
            }

            if (suBinaryFound) {
                logMessage("Super User Found\n");
                PrefsHelper.putValue(appContext, "invalidDevice", "True");
            }

            if (suInPathFound) {
                logMessage("Sudo Found\n");
                PrefsHelper.putValue(appContext, "invalidDevice", "True");
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Starts the attestation only once the client is connected, which is why
        // runIntegrityChecks never calls it directly.
        requestSafetyNetAttestation();
    }

    private void handleSafetyNetResponse(String jwsResult) {

        // A JWS has the form header.payload.signature; the payload is URL-safe Base64 JSON.
        String[] jwtParts = jwsResult.split("[.]");

        byte[] decodedPayload = Base64.decode(jwtParts[1], Base64.URL_SAFE);

        String resultJson = new String(decodedPayload, StandardCharsets.UTF_8);

        // Both flags stay false unless the attestation verifies and its JSON parses, so any
        // failure on the way becomes a failed verdict.
        boolean ctsProfileMatch = false;
        boolean basicIntegrity = false;

        try {
            JSONObject jsonObj = new JSONObject(resultJson);

            // A verdict counts only from an attestation that verifies; any other stays a failure.
            if (isVerifiedAttestation(jwtParts, jsonObj)) {
                ctsProfileMatch = jsonObj.getBoolean("ctsProfileMatch");
                basicIntegrity = jsonObj.getBoolean("basicIntegrity");
            }

        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        logMessage("SafetyNet CTS Profile : " + Boolean.toString(ctsProfileMatch) + "\n");
        logMessage("SafetyNet Basic Integrity  : " + Boolean.toString(basicIntegrity) + "\n");

        // Passing needs both flags true and reports code 0; any other case stores invalidDevice
        // and both flags, then reports code 3.
        if (ctsProfileMatch && basicIntegrity) {
            logMessage("Device passed SafetyNet verification\n");
            if (this.mainActivity != null) {
                this.mainActivity.finishDailyTask(0);
            }
        } else {
            logMessage("Device failed SafetyNet verification\n");
            logMessage("Checking calling context");
            PrefsHelper.putValue(ValdaTorRDApp.getAppContext(), "invalidDevice", "True");
            PrefsHelper.putValue(ValdaTorRDApp.getAppContext(), "CTSProfile", Boolean.toString(ctsProfileMatch));
            PrefsHelper.putValue(ValdaTorRDApp.getAppContext(), "BasicIntegrity", Boolean.toString(basicIntegrity));

            logMessage("End checking calling context");
            if (this.mainActivity != null) {
                this.mainActivity.finishDailyTask(3);
            }
            logMessage("End SafetyNet Verification");
        }
    }

    private boolean hasSuBinaryFile() {

        // Returns on the first path that exists, so one su file or Superuser.apk is enough to flag
        // the device.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSuInPath() {
        Process process = null;
        try {
            // Asks which for su; any output line means su is on the PATH, and a missing which
            // binary or any error counts as not found.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // Destroys the child process on every path, the early returns included.
            if (process != null) process.destroy();
        }
    }

    /**
     * True when the JWS is signed by the leaf of its x5c certificate chain, the chain is trusted and issued
     * to attest.android.com, and the payload carries the nonce this checker sent.
     */
    private boolean isVerifiedAttestation(String[] jwtParts, JSONObject payload) {
        try {
            // The header is URL-safe Base64 like the payload, but each x5c entry below is standard
            // Base64 DER, so DEFAULT decoding is used for it.
            JSONObject header = new JSONObject(new String(Base64.decode(jwtParts[0], Base64.URL_SAFE), StandardCharsets.UTF_8));
            JSONArray x5c = header.getJSONArray("x5c");
            X509Certificate[] chain = new X509Certificate[x5c.length()];
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < chain.length; i++) {
                chain[i] = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the platform's default trusted CAs, so the chain must lead to
            // a system root; checkServerTrusted throws if it does not.
            trustManagerFactory.init((KeyStore) null);
            ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
            boolean issuedToAttest = false;
            // Each alternative name is a list of type and value, and a match on any entry is
            // enough; if the leaf has no alternative names, the loop throws and the result is
            // false.
            for (List<?> name : chain[0].getSubjectAlternativeNames()) {
                issuedToAttest |= "attest.android.com".equals(name.get(1));
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(chain[0]);
            // The JWS signature covers the ASCII text header.payload exactly as received, so the
            // parts are joined again before verifying.
            signature.update((jwtParts[0] + "." + jwtParts[1]).getBytes(StandardCharsets.UTF_8));
            // The payload nonce is the Base64 of the bytes sent, so attestationNonce is encoded
            // the same way; a null nonce throws and yields false.
            return issuedToAttest && signature.verify(Base64.decode(jwtParts[2], Base64.URL_SAFE))
                    && Base64.encodeToString(attestationNonce, Base64.NO_WRAP).equals(payload.getString("nonce"));
        } catch (Exception e) {
            return false;
        }
    }

    private void requestSafetyNetAttestation() {
        // Stored before the request so that the verifier compares against exactly these bytes; a
        // newer request replaces it.
        byte[] nonce = attestationNonce = generateNonce();
        Task<SafetyNetApi.AttestationResponse> attestTask =
                SafetyNet.getClient(appContext).attest(nonce, safetyNetApiKey);
        // Only a completed call reaches the success listener; the result must still pass
        // isVerifiedAttestation inside handleSafetyNetResponse.
        attestTask.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
            @Override
            public void onSuccess(SafetyNetApi.AttestationResponse result) {
                String jws = result.getJwsResult();
                handleSafetyNetResponse(jws);
            }
        });

        attestTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Both branches report code 1; an ApiException also logs its status code.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    logMessage("SafetyNet Network call failed : " + apiException.getStatusCode() + "\n");
                    if (mainActivity != null) {
                        mainActivity.finishDailyTask(1);
                    }
                } else {
                    logMessage("SafetyNet Network call failed : Unknown Error\n");
                    if (mainActivity != null) {
                        mainActivity.finishDailyTask(1);
                    }
                }
            }
        });

    }

    private byte[] generateNonce() {
        // The nonce is 24 random bytes followed by the ASCII digits of the current milliseconds,
        // for example 24 plus 13 digits gives 37 bytes.
        String value = String.valueOf(System.currentTimeMillis());
        byte[] ts = value.getBytes();
        ByteArrayOutputStream nonceoutputStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[24];
        new Random().nextBytes(bytes);

        try {
            nonceoutputStream.write(bytes);
            nonceoutputStream.write(ts);
        } catch (IOException e) {
            return null;
        }
        return nonceoutputStream.toByteArray();
    }

    public void attachActivity(MainActivity mainActivity) {
        // The activity must be stored before the checks start, because the SafetyNet callbacks
        // report their codes through it.
        this.mainActivity = mainActivity;
        this.runIntegrityChecks(this.mainActivity.getBaseContext());
    }

    public void provisionKeystore(String deviceCert, String providerCert, int iType, Activity currentActivity) {

        JSGFPLib fingerprintSdk;

        // iType 0 expects an Info activity and any other value a Capture activity; a mismatched
        // activity fails the cast with ClassCastException.
        if (iType == 0) {
            fingerprintSdk = ((Info) currentActivity).getValdaTorDevice();
        } else {
            fingerprintSdk = ((Capture) currentActivity).getDevice();
        }

        String keystoreSecret = this.passwordPrefix;

        // The device certificate goes into slot 3 and is written to its file; the provider
        // certificate goes into slot 4 in memory only.
        fingerprintSdk.setCertMemPEM(deviceCert.getBytes(), 3);

        long certToCardResp = fingerprintSdk.writeCertFilePEM(3);
        logMessage("setCertMemPEM 3 returns :" + certToCardResp + "\n");

        certToCardResp = fingerprintSdk.setCertMemPEM(providerCert.getBytes(), 4);
        logMessage("setCertMemPEM 4 returns :" + certToCardResp + "\n");

        byte[] providerCertInfo = fingerprintSdk.getCI(4);

        logMessage("Provider Cert expires on " + new String(providerCertInfo));

        // The secret is prefix, then suffix, then the certificate info of slot 3, so slot 3 must
        // be filled above before this read.
        keystoreSecret +=
                this.passwordSuffix
                        + new String(fingerprintSdk.getCI(3));

        // A terminating zero byte is added because the SDK receives the secret as raw bytes.
        keystoreSecret += '\0';

        long writeKeyStatus = fingerprintSdk.writeKeyStore(keystoreSecret.getBytes());

        // A non-zero status is logged as an error but not returned, so callers cannot see the
        // failure.
        if (writeKeyStatus != 0) {
            logMessage("Write keystore error " + writeKeyStatus);
        }

        logMessage("writeKey returns :" + writeKeyStatus + "\n");
    }

    public String generateCsr(int iType, Activity currentActivity) {
        JSGFPLib fingerprintSdk;

        if (iType == 0) {
            fingerprintSdk = ((Info) currentActivity).getValdaTorDevice();
        } else {
            fingerprintSdk = ((Capture) currentActivity).getDevice();
        }

        byte[] rootPassword = new byte[]{'p', 'a', 's', 's', 'w', 'o', 'r', 'd'};

        // Null-terminated copy of the password
        this.passwordBytes = new byte[9];
        System.arraycopy(rootPassword, 0, this.passwordBytes, 0, rootPassword.length);
        passwordBytes[8] = 0;

        byte[] csrBytes = fingerprintSdk.generateCSR(1);

        // The CSR bytes are returned as one unwrapped Base64 line.
        return Base64.encodeToString(csrBytes, Base64.NO_WRAP);
    }

}
