/*
 * Captures fingerprints, and optionally a face image supplied by Capture, from the device returned
 * by Capture.getDevice(). It builds a PID block in XML or protobuf form, hashes and encrypts it,
 * and returns a PidData XML response. captureAndBuildPidData drives the work: it parses the
 * options, runs initSession to compute the device-info hash, then runs initKeyStore or calls
 * captureTemplate once per requested finger, and finally wraps the encrypted block with
 * buildDeviceInfo. Instance fields carry state between these steps, notably serialNumber,
 * deviceInfoHash, the password pair and the ids chosen per build environment. initialize must run
 * first, because it sets activity, deviceCode, certBase64 and the default password that the other
 * methods read.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.util.Base64;

import com.valdator.u20.rdservice.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uid.auth.pid.proto.model.messages.Bio;
import uid.auth.pid.proto.model.messages.BioType;
import uid.auth.pid.proto.model.messages.Bios;
import uid.auth.pid.proto.model.messages.Demo;
import uid.auth.pid.proto.model.messages.Pid;
import uid.auth.pid.proto.model.messages.Position;
import uid.auth.pid.proto.model.messages.Pv;

public class SgiCapture {

    /**
     * Fixed 16-byte value filled in initialize. It is used to read images when no caller password
     * is set, and getPasswordFlag compares against it.
     */
    private byte[] defaultPassword;

    private int nonceLength = 12;
    private int keyLength = 16;
    private int blockSize = 16;

    /**
     * Set by initSession and buildDeviceInfo from MainActivity according to the build environment;
     * its characters are part of the device-info hash input.
     */
    private String rdsVersion = "";
    /**
     * Written as the ver of the Pid block in both output formats.
     */
    private String pidVersion = "2.0";

    /**
     * deviceId, rdsId and modelId start empty and are copied from the staging or production values
     * whenever initSession or buildDeviceInfo runs.
     */
    private String deviceId = "";
    private String stagingDeviceId = "VALDATOR.SGI";
    private String prodDeviceId = "VALDATOR.SGI";

    private String rdsId = "";
    private String stagingRdsId = "SGI.AND.001";
    private String prodRdsId = "SGI.AND.001";

    /**
     * Bytes of the device code given to initialize. They are appended into the device-info hash,
     * passed to every signing call and sent as the dc attribute, so they must be non-null before a
     * capture.
     */
    private byte[] deviceCode = null;

    /**
     * Set only when a face is requested: faceData keeps the Base64 text from Capture, and
     * faceTemplate holds its decoded bytes, which are what gets signed.
     */
    private byte[] faceTemplate = null;
    private String faceData = "";
    private String stagingModel = "HU20";
    private String prodModel = "HU20";
    private String modelId = "";
    private String certCache = null;
    /**
     * Base64 of the certificate text passed to initialize; getCertificatePem decodes it again to
     * build the mc attribute.
     */
    private String certBase64 = null;
    private String version = "1.0";

    private X509Certificate primaryCertificate = null;
    private X509Certificate secondaryCertificate = null;
    private KeyStore keyStore = null;
    private PrivateKey privateKey = null;
    /**
     * Base64 SHA-256 of the serial bytes, recomputed on each captureTemplate call.
     */
    private String deviceHash = null;
    /**
     * 16-byte buffer handed to the device library by captureTemplate and initKeyStore. Its trimmed
     * text goes into the key-store secret and is sent as the srno parameter.
     */
    private byte[] serialNumber = new byte[16];
    /**
     * Produced by initSession and sent as the dih attribute of Bios in both formats.
     */
    private String deviceInfoHash = null;

    /**
     * Decoded from the pass and newpass custom options. They live on this object, so a value from
     * one request remains for later requests on the same instance. After a successful change,
     * currentPassword takes the newPassword array.
     */
    private byte[] currentPassword = null;
    private byte[] newPassword = null;

    Document xmlDocument = null;

    /**
     * Codes returned by the capture steps and turned into errInfo text at the end of
     * captureAndBuildPidData. success is 0, and each other code must stay distinct for that
     * mapping to pick one message.
     */
    private int errIncorrectPassword = 301;
    private int errPasswordLength = 987;
    private int errDefault = 999;
    private int errHmac = 998;
    private int errEncryptPid = 997;
    private int errDeviceHash = 750;
    private int errUsbInit = 995;
    private int errLibInit = 994;
    private int errDeviceInfo = 993;
    private int errDeviceOpen = 992;
    private int errTemplate = 991;
    private int errTemplateHash = 990;
    private int errSignature = 989;

    private int errUidaiCert = 730;
    private int errKeyStore = 988;
    private int errCaptureTimeout = 700;
    private int success = 0;

    /**
     * Cast to Capture wherever the device, service id, progress dialog or face image is needed, so
     * initialize must be given a Capture activity.
     */
    private Activity activity;

    /**
     * Static, so the two one-time library calls in captureAndBuildPidData run once per process
     * rather than once per instance.
     */
    static boolean libInitialized = false;

    /**
     * Per-finger output of captureTemplate: the bio fragment, quality score, minutiae count and
     * numeric position code. The protobuf path later re-parses bioData with a pull parser, reading
     * a Bio start tag's bs attribute and its text.
     */
    class CaptureResult {
        String bioData;
        int quality;
        int minutiaeCount;
        int fingerPosition;

        public int getMinutiaeCount() {
            return minutiaeCount;
        }

        public void setMinutiaeCount(int minutiaeCount) {
            this.minutiaeCount = minutiaeCount;
        }

        public void setBioData(String bioData) {
            this.bioData = bioData;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public String getBioData() {
            return bioData;
        }

        public void setFingerPosition(int fingerPosition) {
            this.fingerPosition = fingerPosition;
        }

        public int getFingerPosition() {
            return fingerPosition;
        }
    }

    /**
     * Captures one finger and returns 0 or an error code. It loops until the image quality reaches
     * minQuality or capTimeout milliseconds are used up. It then checks the key-store secret,
     * selects the certificate slot for the environment, and encodes the image through
     * extractAndSign (fingerType 0) or as a FIR record with buildFirHeader. captureResult is
     * written only on the path that reaches the encoding step, so callers must check the return
     * code before using it.
     */
    private int captureTemplate(int capTimeout, byte[] deviceAuth, String fingerPosition, int minQuality, byte[] timestamp, CaptureResult captureResult, String env, int fingerType) {
        ValdaTor.FDxSDKPro.a_2 device_info = new ValdaTor.FDxSDKPro.a_2();

        CaptureResult result = new CaptureResult();

        // get the JSGFPLib instance
        JSGFPLib instance = ((Capture) activity).getDevice();

        // check that the instance is not null
        if (instance == null) {
            return errUsbInit;
        }
        // read the device info
        if (instance.a(device_info) != 0) {
            // Any nonzero result from the device-info call ends the capture before the serial or
            // image size is used.
            DeviceIntegrityChecker.logMessage("error 2 \n");
            return errDeviceInfo;
        }

        instance.a(serialNumber);

        String serialNumberStr = new String(serialNumber);

        // The serialNumber field handed to the call above is what this hash, the key-store secret
        // and the srno parameter are built from.
        deviceHash = Base64.encodeToString(instance.computeSha256(serialNumber), Base64.NO_WRAP);

        int error = 0;

        long startTime;
        Date currentDateTime;
        long timeout = capTimeout;
        int time = 0;

        // Fields d and e of the info object are used as width and height. The image buffer is
        // sized as their product, for example 300 by 400 gives 120000 bytes.
        int imageWidth = device_info.d;
        int imageHeight = device_info.e;

        byte[] buffer = new byte[imageHeight * imageWidth];

        // One-element array used as an out parameter for GetImageQuality. It starts at 0, so with
        // a positive timeout the loop always makes at least one pass.
        int[] quality = new int[1];

        quality[0] = 0;

        // Each pass subtracts its own elapsed milliseconds from timeout; with capTimeout 10000 and
        // passes of 400 ms, about 25 passes fit. If capTimeout is 0 or negative the loop never
        // runs, quality stays 0, and the method returns errCaptureTimeout because the caller
        // passes minQuality 50.
        while (timeout > 0 && quality[0] < minQuality) {
            // Every return inside this loop first makes the matching a(false) call, so the a(true)
            // made at the top of each pass is always paired.
            instance.a(true);
            startTime = new Date().getTime();

            // change the password when a new one was given
            if (newPassword != null) {
                // The change is tried on each pass while newPassword is non-null. Return 0 makes
                // the new password current, 301 and 302 end the capture, and any other code is
                // ignored so capture continues.
                long returnCode = instance.b(currentPassword, newPassword);
                if (returnCode == 0) {
                    currentPassword = newPassword;
                } else if (returnCode == 301) {
                    //Incorrect old password specified to set new password

                    instance.a(false);
                    DeviceIntegrityChecker.logMessage("Incorrect old password while setting new password\n");
                    return errIncorrectPassword;
                } else if (returnCode == 302) {
                    instance.a(false);
                    return errPasswordLength;
                }
            }

            // Starting at -1 keeps GetImageQuality from running unless one of the reads below
            // returns 0.
            long returnCode = -1;

            //Check whether current password is set
            if (currentPassword != null) {
                // A caller password takes precedence over the default. 301 maps to
                // errIncorrectPassword and 302 to errPasswordLength; any other nonzero code simply
                // retries on the next pass.
                returnCode = instance.a(buffer, currentPassword);
                if (returnCode == 301) {
                    instance.a(false);
                    DeviceIntegrityChecker.logMessage("Incorrect password used\n");
                    return errIncorrectPassword;
                } else if (returnCode == 302) {
                    instance.a(false);
                    return errPasswordLength;
                }
            } else {
                //use Default password
                returnCode = instance.a(buffer, defaultPassword);
                // With no caller password the default from initialize is used. On 301 the log
                // records whether defaultPassword still equals a locally built copy, and then the
                // capture ends.
                if (returnCode == 301) {
                    DeviceIntegrityChecker.logMessage("Incorrect password error while using default password\n");
                    byte[] defPassword = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                    DeviceIntegrityChecker.logMessage("Default password check : " + String.valueOf(Arrays.equals(defaultPassword, defPassword)) + "\n");
                    instance.a(false);
                    return errIncorrectPassword;
                } else if (returnCode == 302) {
                    instance.a(false);
                    return errPasswordLength;
                }
            }


            // Quality is measured only after a successful read. A failed read leaves the earlier
            // value below minQuality, so the loop keeps going until the timeout runs out.
            if (returnCode == 0) {
                instance.GetImageQuality(imageWidth, imageHeight, buffer, quality);
            }
            currentDateTime = new Date();
            // Only the time spent in this pass is charged, including the quality computation, and
            // the long difference is narrowed to int before subtraction.
            time = (int) (currentDateTime.getTime() - startTime);
            timeout -= time;
        }
        instance.a(false);
        // Reaching here with low quality means the time ran out; nothing is written to
        // captureResult in that case.
        if (quality[0] < minQuality) {
            return errCaptureTimeout;
        } else {
            DeviceIntegrityChecker.logMessage("Got Fp Image \n");
            String serviceId = ((Capture) activity).serviceId;
            DeviceIntegrityChecker.logMessage("Setting dev cert \n");
            // Slot 3 supplies the certificate id that forms part of the key-store secret; the
            // UIDAI slots 0 to 2 are chosen separately further down.
            instance.setCertFilePEM(3);
            byte[] cert = instance.getCI(3);
            String ci = new String(cert);

            // The secret is the trimmed serial text, the service id from Capture and the slot-3
            // certificate id, with a trailing NUL. initKeyStore builds it the same way, so the two
            // must change together or one path will fail with errKeyStore.
            String secret = serialNumberStr.trim() + serviceId + ci;
            secret += "\0";
            long kRet = instance.readKeyStore(secret.getBytes());
            // Any nonzero return ends the capture with errKeyStore, even though an image of
            // sufficient quality was already read.
            if (kRet != 0) {
                DeviceIntegrityChecker.logMessage("Secret Mismatch");
                return errKeyStore;
            }

            DeviceIntegrityChecker.logMessage("Reading Key Store " + kRet + " \n");

            ValdaTor.FDxSDKPro.b_2 iso_template_info = new ValdaTor.FDxSDKPro.b_2();
            iso_template_info.a = 0;
            iso_template_info.d = 0;
            iso_template_info.c = 0;
            iso_template_info.b = 1;

            byte[] tempId = new byte[2400];
            int[] tempIdSize = new int[1];

            instance.GetTemplateSize(tempId, tempIdSize);

            byte[] tempArr = Arrays.copyOfRange(tempId, 0, tempIdSize[0]);

            int[] minutiaeCount = new int[1];

            String bioValue = "";

            result.bioData = Base64.encodeToString(serialNumber, Base64.NO_WRAP);
            // From here, error starts as success and only the two catch blocks change it; the
            // certificate hash check below returns its own code directly.
            error = success;
            try {
                //set UIDAI certificate
                DeviceIntegrityChecker.logMessage("Setting UIDAI Cert \n");

                // Slot rule shared with initKeyStore and the Skey ci lookup: slot 0 for a Staging
                // build; otherwise slot 1 when env is PP and slot 2 for any other value, with a
                // null env treated as P.
                if (MainActivity.buildEnvironment.equals("Staging")) {
                    instance.setCertFilePEM(0);
                    instance.setCurrentUIdAICert(0);
                } else {
                    if (env == null) {
                        env = "P";
                    }
                    if (env.equals("PP")) {
                        instance.setCertFilePEM(1);
                        instance.setCurrentUIdAICert(1);

                    } else {
                        instance.setCertFilePEM(2);
                        instance.setCurrentUIdAICert(2);


                        // Only the production slot is pinned. The Base64 SHA-256 of its PEM bytes
                        // must equal the prod_sha256 string resource, or the capture fails with
                        // errUidaiCert before any template is made.
                        byte[] primaryCertBytes = instance.getPEMstr(2);
                        String sha256 = Base64.encodeToString(MainActivity.fingerprintSdk.computeSha256(primaryCertBytes), Base64.NO_WRAP);
                        if (!sha256.equals(activity.getString(R.string.prod_sha256))) {
                            DeviceIntegrityChecker.logMessage("UIDAI certificate does not match \n");
                            return errUidaiCert;
                        }

                    }
                }

                // Maps the posh name to a numeric code, for example RIGHT_THUMB gives 12 and
                // LEFT_INDEX gives 3. Any name not listed keeps the default 13. The code goes into
                // the FIR header and, through CaptureResult, into the protobuf Position.
                int posCode = 13;
                if (fingerPosition.equals("LEFT_INDEX"))
                    posCode = 3;
                if (fingerPosition.equals("LEFT_LITTLE"))
                    posCode = 4;
                if (fingerPosition.equals("LEFT_MIDDLE"))
                    posCode = 5;
                if (fingerPosition.equals("LEFT_RING"))
                    posCode = 6;
                if (fingerPosition.equals("LEFT_THUMB"))
                    posCode = 7;
                if (fingerPosition.equals("RIGHT_INDEX"))
                    posCode = 8;
                if (fingerPosition.equals("RIGHT_LITTLE"))
                    posCode = 9;
                if (fingerPosition.equals("RIGHT_MIDDLE"))
                    posCode = 10;
                if (fingerPosition.equals("RIGHT_RING"))
                    posCode = 11;
                if (fingerPosition.equals("RIGHT_THUMB"))
                    posCode = 12;

                try {
                    byte[] bio_data;
                    // With fingerType 0, the library's extractAndSign output is taken as the
                    // finished bio fragment. Any other value builds a FIR record in this method.
                    if (fingerType == 0) {

                        // The position text is passed with a trailing NUL, as the key-store secret
                        // is.
                        String positionZ = fingerPosition + "\0";

                        DeviceIntegrityChecker.logMessage("Extract and Sign \n");
                        bio_data = instance.extractAndSign(buffer, timestamp, deviceCode, positionZ.getBytes(), minQuality, minutiaeCount);
                        bioValue = new String(bio_data);

                    } else {
                        // Two-step call: the size left in iTemplate[0] by the first call sets the
                        // length of the array filled by the second. Both calls pass the same
                        // compliance factor, 8 and 500, and the last two values also go to
                        // buildFirHeader as bpp and dpi.
                        int[] iTemplate = new int[1];
                        Float ISODefCompliance = 1.05f;
                        instance.a(iTemplate, ISODefCompliance, buffer, imageWidth, imageHeight, 8, 500);
                        byte iTemplateBytes[] = new byte[iTemplate[0]];
                        instance.a(iTemplateBytes, ISODefCompliance, buffer, imageWidth, imageHeight, 8, 500);

                        // The header's length fields assume the record is exactly header plus
                        // template. For example, a 500-byte template gives a 546-byte firEncoded.
                        byte[] header = buildFirHeader(iTemplate[0], imageWidth, imageHeight, 8, 500, (byte) posCode);

                        byte[] firEncoded = new byte[header.length + iTemplateBytes.length];

                        DeviceIntegrityChecker.logMessage("FIR Encoded size " + Integer.toString(header.length + iTemplateBytes.length) + " \n");

                        System.arraycopy(header, 0, firEncoded, 0, header.length);
                        System.arraycopy(iTemplateBytes, 0, firEncoded, header.length, iTemplateBytes.length);

                        // The signature covers the whole FIR record, using the same timestamp
                        // bytes that every other sign and encrypt call of this request uses.
                        byte[] encBlock = instance.encSignTemplate(firEncoded, timestamp, deviceCode);

                        // posh is escaped, bs is inserted as returned, and the content is the
                        // Base64 of firEncoded without line breaks, which the protobuf path later
                        // decodes back into bytes.
                        bioValue = " <Bio type=\"FIR\" posh=\"" + escapeXml(fingerPosition) + "\" bs=\"" + new String(encBlock) + "\">" + Base64.encodeToString(firEncoded, Base64.NO_WRAP) + "</Bio>";

                    }
                } catch (Throwable ex) {
                    // Any Throwable from template creation becomes errTemplate with an empty bio
                    // value. captureResult is still filled below, so only the return code tells
                    // the caller the fragment is empty.
                    bioValue = "";
                    error = errTemplate;
                    DeviceIntegrityChecker.logMessage(ex.getMessage());
                }

                // Quality and minutiae come from the out parameters above; minutiaeCount stays 0
                // on the FIR path because only extractAndSign receives it.
                captureResult.setMinutiaeCount(minutiaeCount[0]);
                captureResult.setQuality(quality[0]);
                captureResult.setBioData(bioValue);

                captureResult.setFingerPosition(posCode);
            } catch (Exception ex) {
                // Other exceptions, including those from certificate setup, skip filling
                // captureResult and give errSignature.
                error = errSignature;
                DeviceIntegrityChecker.logMessage(ex.getMessage());
                DeviceIntegrityChecker.logMessage("\n\n");
                DeviceIntegrityChecker.logMessage(ex.toString());
            }

        }

        // Here the result is success, errTemplate or errSignature; all other codes left through
        // earlier returns.
        return error;
    }

    /**
     * Chooses ids for the build environment, checks the serial, and computes deviceInfoHash. The
     * hash is the Base64 SHA-256 of deviceId, rdsId, rdsVersion, deviceCode, modelId and the
     * Base64 device-info hash, joined in that order with no separators. Returns errDeviceOpen for
     * a serial of sixteen zero bytes and errDeviceHash when hashDeviceInfo gives null.
     */
    private int initSession(byte[] deviceAuth, JSGFPLib instance) {
        if (MainActivity.buildEnvironment.equals("Staging")) {
            deviceId = stagingDeviceId;
            rdsId = stagingRdsId;
            modelId = stagingModel;
            rdsVersion = MainActivity.appVersion;

        } else {

            modelId = prodModel;
            deviceId = prodDeviceId;
            rdsId = prodRdsId;
            rdsVersion = MainActivity.rdServiceVersion;
        }
        // The serial read here stays local and is compared with a fresh zero-filled array; it does
        // not update the serialNumber field.
        byte[] serial = new byte[16];
        byte[] nullArr = new byte[16];
        instance.a(serial);

        if (Arrays.equals(serial, nullArr)) {
            return errDeviceOpen;
        } else {

            byte[] byteArray = hashDeviceInfo(deviceAuth);

            if (byteArray == null) {
                return errDeviceHash;
            }

            // Offsets use String.length(), which equals the byte count only while these strings
            // are single-byte in the platform charset. With the current ids of 12, 11 and 4
            // characters and a 44-byte Base64 hash, combined is 71 bytes plus the rdsVersion and
            // deviceCode lengths.
            byte[] combined = new byte[deviceId.length() + rdsId.length() + rdsVersion.length() + deviceCode.length + modelId.length() + byteArray.length];

            System.arraycopy(deviceId.getBytes(), 0, combined, 0, deviceId.length());
            System.arraycopy(rdsId.getBytes(), 0, combined, deviceId.length(), rdsId.length());
            System.arraycopy(rdsVersion.getBytes(), 0, combined, deviceId.length() + rdsId.length(), rdsVersion.length());
            System.arraycopy(deviceCode, 0, combined, deviceId.length() + rdsId.length() + rdsVersion.length(), deviceCode.length);
            System.arraycopy(modelId.getBytes(), 0, combined, deviceId.length() + rdsId.length() + rdsVersion.length() + deviceCode.length, modelId.length());
            System.arraycopy(byteArray, 0, combined, deviceId.length() + rdsId.length() + rdsVersion.length() + deviceCode.length + modelId.length(), byteArray.length);

            // Changing the order or set of inputs above changes the dih value sent in Bios.
            byteArray = instance.computeSha256(combined);
            deviceInfoHash = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            return success;
        }

    }

    /**
     * Blanks biometric payloads in a DOM tree before it is logged. It descends only into Bios
     * children, clears the text of each Data element it meets, and clears the text of a Bio whose
     * type attribute is FID; Bio elements of other types keep their content. A Bio with no
     * attribute map returns from the whole call, so its later siblings are not visited.
     */
    private static void maskBiometricNodes(Node node) {
        NodeList nList = node.getChildNodes();

        if (nList.getLength() > 0) {

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);

                if (nNode.getNodeName().equals("Bios")) {
                    maskBiometricNodes(nNode);
                }
                if (nNode.getNodeName().equals("Data")) {
                    nNode.setTextContent("");
                }

                if (nNode.getNodeName().equals("Bio")) {
                    DeviceIntegrityChecker.logMessage("Removing Bio");

                    NamedNodeMap attrs = nNode.getAttributes();

                    if (attrs == null) {
                        return;
                    }

                    Boolean masking = false;
                    int fidFlag = 0;
                    for (int a = 0; a < attrs.getLength(); a++) {
                        Node attr = attrs.item(a);
                        String nodeName = attr.getNodeName();
                        if (nodeName.equals("type")) {
                            if (attr.getNodeValue().equals("FID")) {
                                fidFlag = 1;
                            }
                        }

                        if (nodeName.equals("value")) {
                            if (masking) {
                                attr.setNodeValue("maskingrealvaluewithdummy"); // Masking real value here
                            }
                        }
                    }
                    if (fidFlag == 1)
                        nNode.setTextContent("");

                }
            }
        } else {

            // A node with no children is handled through its own attributes only.
            NamedNodeMap attrs = node.getAttributes();

            if (attrs == null) {
                return;
            }

            Boolean masking = false;
            for (int a = 0; a < attrs.getLength(); a++) {
                Node attr = attrs.item(a);
                String nodeName = attr.getNodeName();
                if (nodeName.equals("type")) {
                    if (attr.getNodeValue().equals("FID")) {
                        attr.getParentNode().removeChild(attr);
                    }
                }
                if (nodeName.equals("value")) {
                    if (masking) {
                        attr.setNodeValue("maskingrealvaluewithdummy"); // Masking real value here
                    }
                }
            }
        }
    }

    /**
     * Returns the Base64 text bytes, not the raw digest, of the SHA-256 of the trimmed device-info
     * string; for a 32-byte digest that is 44 bytes. It returns null when no device is available
     * or the info call fails, and initSession appends the returned bytes as they are.
     */
    private byte[] hashDeviceInfo(byte[] deviceAuth) {

        ValdaTor.FDxSDKPro.a_2 device_info = new ValdaTor.FDxSDKPro.a_2();

        // get the JSGFPLib instance
        JSGFPLib instance = ((Capture) activity).getDevice();

        byte byteArray[] = null;

        // check that the instance is not null
        if (instance == null) {
            byteArray = null;
        } else {

            // read the device info
            if (instance.a(device_info) != 0) {
                instance.a();
                byteArray = null;
            } else {

                String deviceInfo = new String(device_info.a());
                deviceInfo = deviceInfo.trim();
                byte[] hashedDeviceInfo = instance.computeSha256(deviceInfo.getBytes());
                byteArray = Base64.encode(hashedDeviceInfo, Base64.NO_WRAP);

            }
        }

        return byteArray;
    }

    /**
     * Used when no fingers are requested. It performs the same key-store secret check and the same
     * certificate slot choice as captureTemplate, but without an image capture or the production
     * certificate hash check. Returns errKeyStore on a mismatch, otherwise success, and leaves
     * serialNumber filled for buildDeviceInfo.
     */
    private int initKeyStore(String env) {

        JSGFPLib instance = ((Capture) activity).getDevice();
        String serviceId = ((Capture) activity).serviceId;

        instance.a(serialNumber);

        String deviceSerialNumber = new String(serialNumber);
        DeviceIntegrityChecker.logMessage("Setting dev cert \n");
        instance.setCertFilePEM(3);
        byte[] cert = instance.getCI(3);
        String ci = new String(cert);

        String secret = deviceSerialNumber.trim() + serviceId + ci;
        secret += "\0";
        long kRet = instance.readKeyStore(secret.getBytes());
        if (kRet != 0) {
            DeviceIntegrityChecker.logMessage("Secret Mismatch");
            return errKeyStore;
        }
        DeviceIntegrityChecker.logMessage("Reading Key Store " + kRet + " \n");

        DeviceIntegrityChecker.logMessage("Setting UIDAI Cert \n");
        if (MainActivity.buildEnvironment.equals("Staging")) {
            instance.setCertFilePEM(0);
            instance.setCurrentUIdAICert(0);
        } else {
            if (env == null) {
                env = "P";
            }
            if (env.equals("PP")) {
                instance.setCertFilePEM(1);
                instance.setCurrentUIdAICert(1);
            } else {
                instance.setCertFilePEM(2);
                instance.setCurrentUIdAICert(2);
            }
        }

        return success;
    }

    /**
     * Reverses the encoding done in initialize, then strips the PEM begin and end markers and
     * every newline, so the mc attribute carries the bare certificate body on one line. certBase64
     * starts null, so initialize must have run first.
     */
    private String getCertificatePem() {
        // remove --BEGIN CERTIFICATE-- and
        // --END CERTIFICATE-- from certificate

        byte[] decodecertificate = Base64.decode(certBase64.getBytes(), Base64.NO_WRAP);
        String certificate = new String(decodecertificate);
        certificate = certificate.replace("-----BEGIN CERTIFICATE-----", "");
        certificate = certificate.replace("-----END CERTIFICATE-----", "");
        certificate = certificate.replace("\n", "").trim();
        return certificate;

    }


    /**
     * Ampersand is replaced first so that entities created by the later replacements are not
     * escaped again; for example, a<b&c becomes a&lt;b&amp;c. Null is returned as null, which
     * string concatenation then writes as the text null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Local time with second precision and no zone. captureAndBuildPidData calls it once per
     * request so that all uses of the timestamp agree.
     */
    private String currentTimestamp() {
        Date date = new Date();


        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    /**
     * Makes the same library call used for a password change, passing the default password as both
     * the old and the new value. Reports N when it returns 0 and Y otherwise; the flag is sent as
     * the pass parameter in DeviceInfo and in the capture log.
     */
    public String getPasswordFlag() {
        JSGFPLib instance = ((Capture) activity).getDevice();
        long ret = instance.b(defaultPassword, defaultPassword);

        if (ret == 0) {
            return "N";
        } else {
            return "Y";
        }
    }

    /**
     * Parses the string as UTF-8 XML, blanks biometric content with maskBiometricNodes, and
     * serialises the DOM back with a default Transformer. It works on a parsed copy, so the
     * caller's string is unchanged. Malformed input throws, and the callers only print the
     * exception.
     */
    public String prettyPrintXml(String xml) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.parse(is);

        document.getDocumentElement().normalize();

        maskBiometricNodes(document.getDocumentElement());

        Source source = new DOMSource(document);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.transform(source, result);
        return stringWriter.toString();
    }

    /**
     * Returns a PidData string in every case. The Resp element is always present, and DeviceInfo,
     * Skey, Hmac and Data are added only when the final error is 0. fidSize is reported only when
     * isFace is set.
     */
    public String captureAndBuildPidData(String pidOptions, boolean isFace, int fidSize) {

        DeviceIntegrityChecker.logMessage("Start SGI Capture");

        JSGFPLib instance = ((Capture) activity).getDevice();

        CaptureResult captureResult = null;

        int error = 0;
        int capTimeout = 0;

        int pCount = 0;

        // Face data is read from Capture before the options are parsed, so faceImageValue must
        // hold non-null Base64 whenever isFace is true.
        if (isFace) {
            faceData = ((Capture) activity).faceImageValue;
            faceTemplate = Base64.decode(faceData.getBytes(), Base64.DEFAULT);
        }

        // The flag is set without checking the results of the two calls, so they are not retried
        // later in the process.
        if (!libInitialized) {
            instance.a(255L);
            instance.b(255L);
            libInitialized = true;
        }

        int pidStatus = -1;

        PidOptions options = new PidOptions();

        // One timestamp per request: its text becomes the Pid ts, and its bytes go to every sign,
        // encrypt and HMAC call. Creating a second one partway through would make those values
        // disagree.
        String timeStamp = currentTimestamp();

        byte[] timestampBytes = timeStamp.getBytes();

        String currentPidVersion = pidVersion;

        List<CaptureResult> results = new ArrayList<CaptureResult>();

        byte[] encPid = null;
        byte[] encSkey = null;
        byte[] encHmac = null;
        byte[] hash = null;

        // A nonzero parse status skips all capture and becomes the errCode of the response.
        int status = options.parse(pidOptions);
        error = status;

        String ci = "";
        String qualities = "NA";
        String noOfMinutiae = "NA";

        if (status == success) {
            byte[] deviceAuth = null;

            // deviceAuth and the passwords come from custom options. Base64 decode failures are
            // only logged, so any password set by an earlier request stays in place.
            if (options.getCustomOption("deviceAuth") != null) {
                deviceAuth = options.getCustomOption("deviceAuth").getBytes();
            }

            try {

                String temp = options.getCustomOption("pass");

                if (temp != null) {
                    currentPassword = Base64.decode(options.getCustomOption("pass").getBytes(), Base64.DEFAULT);
                }

                temp = options.getCustomOption("newpass");
                if (temp != null) {
                    newPassword = Base64.decode(options.getCustomOption("newpass").getBytes(), Base64.DEFAULT);
                }
            } catch (Exception ex) {
                DeviceIntegrityChecker.logMessage("Exception while reading custom password " + ex.getMessage() + "\n");
            }

            // initSession must succeed before any capture, because it fills deviceInfoHash and the
            // ids used later.
            status = initSession(deviceAuth, instance);

            if (status == success) {

                capTimeout = options.getTimeout();

                String[] posh = options.getPosh();

                pCount = options.getFingerCount();

                // With a finger count of 0 the key store is prepared through initKeyStore, and its
                // result becomes pidStatus; otherwise pidStatus is set only by the captures below.
                if (pCount == 0) {
                    pidStatus = initKeyStore(options.getEnv());
                    error = pidStatus;
                } else {
                    error = status;
                }

                for (int i = 0; i < options.getFingerCount(); i++) {
                    captureResult = new CaptureResult();

                    // Each finger is captured with minimum quality 50 and the shared timestamp. A
                    // failing finger does not stop the loop, and error ends holding the result of
                    // the last finger.
                    error = captureTemplate(capTimeout, deviceAuth, posh[i], 50, timestampBytes, captureResult, options.getEnv(), options.getFingerType());
                    if (error == success) {
                        results.add(captureResult);
                        // Any successful finger sets pidStatus to 0, which after the loop
                        // overrides error. The block is then built from the fingers that did
                        // succeed, even if others failed.
                        pidStatus = error;

                        // fingerNo is the 1-based number of the next finger. With pCount 3, i=0
                        // prompts for finger 2 of 3, i=1 for finger 3 of 3, and i=2 shows nothing.
                        final int fingerNo = (i + 2);

                        if ((pCount > 1) && (fingerNo < ((pCount + 1)))) {
                            final int pCount1 = pCount;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((Capture) activity).progressDialog.setMessage("Place Finger " + Integer.toString(fingerNo) + " of " + Integer.toString(pCount1));
                                }
                            });


                            // Spins until more than 3000 ms have passed since initialTime. The
                            // dialog update is posted to the UI thread while this thread keeps
                            // looping.
                            int waitMs = 3000;
                            Date initialTime = new Date();
                            while (waitMs > 0) {
                                if ((new Date().getTime() - initialTime.getTime()) > 3000) {
                                    waitMs = 0;
                                }
                            }
                        }
                    } else {
                        // The prompt and pause are the same after a failure, so a failed finger
                        // still moves the user on to the next one.
                        final int fingerNo = (i + 2);

                        if ((pCount > 1) && (fingerNo < ((pCount + 1)))) {
                            final int pCount1 = pCount;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((Capture) activity).progressDialog.setMessage("Place Finger " + Integer.toString(fingerNo) + " of " + Integer.toString(pCount1));
                                }
                            });

                            // wait 3 secs
                            int waitMs = 3000;
                            Date initialTime = new Date();
                            while (waitMs > 0) {
                                if ((new Date().getTime() - initialTime.getTime()) > 3000) {
                                    waitMs = 0;
                                }
                            }
                        }
                    }
                }

            } else {
                error = status;
            }
        }

        // A successful initKeyStore or any successful finger makes the whole request succeed here.
        if (pidStatus == success) {
            error = pidStatus;
        }

        if (error == success) {

            byte[] pidBytes = null;
            int format = options.getFormat();

            String pidXml = "";

            // XML format: a Pid element with ts, ver and escaped wadh, then the Demo text inserted
            // without escaping. Bios follows only when there is at least one finger or a face, and
            // then an optional Pv with the escaped otp.
            if (format == 0) {
                pidXml = "<Pid ts=\"" + timeStamp + "\" ver=\"" + currentPidVersion + "\" " + "wadh=\"" + escapeXml(options.getWadh()) + "\" " + ">";

                String demoXml = options.getDemoXml();

                if (demoXml != null) {
                    pidXml += demoXml;
                }

                if ((results.size() > 0 || (isFace))) {
                    pidXml += "<Bios dih=\"" + deviceInfoHash + "\">";
                }

                // Qualities and minutiae counts are joined in result order with commas, for
                // example qualities 60 and 72 give 60,72. They remain NA when no PID block is
                // built.
                qualities = "";
                noOfMinutiae = "";
                for (int i = 0; i < results.size(); i++) {
                    pidXml += results.get(i).getBioData();

                    noOfMinutiae += results.get(i).getMinutiaeCount();
                    qualities += results.get(i).getQuality();

                    if (i < (results.size() - 1)) {
                        noOfMinutiae += ",";
                        qualities += ",";
                    }
                }

                if (isFace) {

                    // The face is signed over its decoded bytes, but the element content is the
                    // original Base64 text in faceData.
                    byte[] encBlock = instance.encSignTemplate(faceTemplate, timeStamp.getBytes(), deviceCode);
                    String bioValue = " <Bio type=\"FID\" posh=\"" + "FACE" + "\" bs=\"" + new String(encBlock) + "\">" + faceData
                            + "</Bio>";

                    pidXml += bioValue;
                }

                if ((results.size() > 0 || (isFace))) {
                    pidXml += "</Bios>";
                }


                String otp = options.getOtp();
                if (otp != null) {
                    pidXml += "<Pv otp=\"" + escapeXml(otp) + "\"/>";
                }
                pidXml += "</Pid>";
            } else if (format == 1) {
                // protobuf PID block
                Pid.Builder pidBuilder = Pid.newBuilder();
                // Protobuf format: each CaptureResult's XML fragment is parsed again to recover
                // its bs attribute and decoded content. The stored position code becomes a
                // Position, and the bio type is FMR for fingerType 0 and FIR otherwise.
                pidBuilder.setTs(timeStamp);
                pidBuilder.setVer(currentPidVersion);
                pidBuilder.setWadh(options.getWadh());
                options.getDemoXml();
                Demo.newBuilder();
                Bios.Builder biosBuilder = Bios.newBuilder();
                biosBuilder.setDih(deviceInfoHash);

                qualities = "";
                noOfMinutiae = "";
                for (int i = 0; i < results.size(); i++) {
                    Bio.Builder bioBuilder = Bio.newBuilder();
                    Position position = Position.forNumber(results.get(i).getFingerPosition());
                    BioType bioType = options.getFingerType() == 0 ? BioType.FMR : BioType.FIR;
                    bioBuilder.setPosh(position);
                    bioBuilder.setType(bioType);

                    // read the bs attribute and the content back from the Bio element
                    XmlPullParserFactory factory = null;
                    // The pull parser walks the fragment: the Bio start tag supplies bs, and each
                    // text event is Base64-decoded into content, so a later text event replaces an
                    // earlier one.
                    try {
                        factory = XmlPullParserFactory.newInstance();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = null;
                    try {
                        parser = factory.newPullParser();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    try {
                        parser.setInput(new StringReader(results.get(i).getBioData()));
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    int eventType = 0;
                    try {
                        eventType = parser.getEventType();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType != XmlPullParser.START_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("Bio")) {
                                    bioBuilder.setBs(parser.getAttributeValue(null, "bs"));
                                }
                            } else if (eventType == XmlPullParser.TEXT) {
                                bioBuilder.setContent(com.google.b.e.a(Base64.decode(parser.getText(), Base64.NO_WRAP)));
                            }
                        }
                        try {
                            eventType = parser.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("End document");

                    noOfMinutiae += results.get(i).getMinutiaeCount();
                    qualities += results.get(i).getQuality();

                    if (i < (results.size() - 1)) {
                        noOfMinutiae += ",";
                        qualities += ",";
                    }
                    biosBuilder.addBio(bioBuilder);
                }

                if (isFace) {
                    // The face entry is signed exactly as in the XML path, over the decoded
                    // template with the shared timestamp.
                    Bio.Builder bioBuilder = Bio.newBuilder();
                    Position position = Position.FACE;
                    BioType bioType = BioType.FID;
                    bioBuilder.setPosh(position);
                    bioBuilder.setType(bioType);
                    byte[] encBlock = instance.encSignTemplate(faceTemplate, timeStamp.getBytes(), deviceCode);
                    bioBuilder.setBs(new String(encBlock));
                    bioBuilder.setContent(com.google.b.e.a(Base64.decode(faceData, Base64.NO_WRAP)));
                    biosBuilder.addBio(bioBuilder);
                }

                // Bios is attached only when there is a finger or a face; its dih was set earlier
                // in either case.
                if ((results.size() > 0 || (isFace))) {
                    pidBuilder.setBios(biosBuilder);
                }

                String otp = options.getOtp();
                if (otp != null) {
                    Pv.Builder pvBuilder = Pv.newBuilder();
                    pvBuilder.setOtp(otp);
                    pidBuilder.setPv(pvBuilder);
                }

                // In this format pidXml holds the message's text form for logging, while pidBytes
                // are what get hashed and encrypted.
                Pid pid = pidBuilder.e();
                pidXml = pid.toString();
                pidBytes = pid.b();
            }

            // Staging builds log the PID block only after maskBiometricNodes has blanked its
            // biometric content.
            if (MainActivity.buildEnvironment.equals("Staging")) {
                try {
                    String xml = prettyPrintXml(pidXml);
                    DeviceIntegrityChecker.logMessage("PID BLOCK\n");
                    DeviceIntegrityChecker.logMessage(xml);
                    DeviceIntegrityChecker.logMessage("\nEnd PID BLOCK\n");
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (TransformerException e) {
                    e.printStackTrace();
                }
            }

            // The HMAC input is the SHA-256 of the unencrypted PID bytes of whichever format was
            // built.
            if (format == 0) {
                hash = instance.computeSha256(pidXml.getBytes());
            } else {
                hash = instance.computeSha256(pidBytes);
            }

            String env = options.getEnv();

            // The order matters: the previous session key is cleared, a new one is generated, and
            // it is encrypted for the response before the PID and HMAC encryption calls run.
            instance.clearSessionKey();
            instance.genSessionKey();
            DeviceIntegrityChecker.logMessage("Encrypt Session Key \n");

            try {
                encSkey = instance.encEncryptSession_key();
            } catch (Throwable ex) {
                // A failure here records errEncryptPid, but PID encryption still runs. A null
                // encPid sets errEncryptPid again, and a null HMAC sets errHmac.
                DeviceIntegrityChecker.logMessage("Crashed at Encrypt Session Key - " + ex.getMessage());
                encSkey = null;
                error = errEncryptPid;
            }
            DeviceIntegrityChecker.logMessage("Encrypt PID \n");

            if (format == 0) {
                encPid = instance.encEncryptPid(pidXml.getBytes(), pidXml.getBytes().length, timeStamp.getBytes());
            } else {
                encPid = instance.encEncryptPid(pidBytes, pidBytes.length, timeStamp.getBytes());
            }

            if (encPid != null) {
                DeviceIntegrityChecker.logMessage("Encrypt Hmac \n");
                encHmac = instance.encEncryptHmac(hash, timeStamp.getBytes());

                // The Skey ci uses the same slot rule as captureTemplate: 0 for Staging, 1 for PP,
                // and otherwise 2, with a null env read as P.
                if (MainActivity.buildEnvironment.equals("Staging")) {
                    instance.setCertFilePEM(0);
                    byte[] cert = instance.getCI(0);
                    ci = new String(cert);
                } else {
                    if (env == null) {
                        env = "P";
                    }
                    if (env.equals("PP")) {
                        instance.setCertFilePEM(1);
                        byte[] cert = instance.getCI(1);
                        ci = new String(cert);
                    } else {
                        instance.setCertFilePEM(2);
                        byte[] cert = instance.getCI(2);
                        ci = new String(cert);
                    }
                }

                if (encHmac == null) {
                    error = errHmac;
                }
            } else {
                error = errEncryptPid;
            }
        }

        // Any code not listed below keeps SUCCESS as its text, for example a nonzero status from
        // PidOptions.parse; the numeric errCode is still reported.
        String errMsg = "SUCCESS";

        if (error == errDeviceHash) {
            errMsg = "Error while Computing Device Hash/Device Open Error";
        }
        if (error == errDeviceInfo) {
            errMsg = "Error while getting Device Info";
        }
        if (error == errIncorrectPassword) {
            errMsg = "Incorrect password";
        }
        if (error == errPasswordLength) {
            errMsg = "Incorrect password length";
        }
        if (error == errEncryptPid) {
            errMsg = "Error while Encrypting PID";
        }
        if (error == errUidaiCert) {
            errMsg = "Invalid UIDAI Certificate";
        }
        if (error == errHmac) {
            errMsg = "Error while generating HMAC";
        }
        if (error == errLibInit) {
            errMsg = "Error while Initializing Valdator Library";
        }
        if (error == errUsbInit) {
            errMsg = "Error while Initializing USB";
        }
        if (error == errDeviceOpen) {
            errMsg = "Error while Opening Fingerprint Device";
        }
        if (error == errTemplate) {
            errMsg = "Error while Creating Template";
        }
        if (error == errSignature) {
            errMsg = "Error while Computing Signature";
        }
        if (error == errTemplateHash) {
            errMsg = "Error while Creating Template Hash";
        }
        if (error == errCaptureTimeout) {
            errMsg = "Capture timeout error";
        }
        if (error == errKeyStore) {
            errMsg = "Key Store read error";
        }

        String faceXml = "";

        // Face attributes always report pCount 1, together with the timeout and page count from
        // the options.
        if (isFace) {
            faceXml = "pType = \"0\" pCount = \"" + Integer.toString(1) + "\" pTimeout=\"" + Integer.toString(options.getPTimeout()) + "\" pgCount=\"" + Integer.toString(options.getPageCount()) + "\"";
        }

        String fingerXml = "";

        // fCount counts the fingers that succeeded, not the number requested.
        if (results.size() > 0) {
            int fType = options.getFingerType();
            fingerXml = "fType = \"" + fType + "\" fCount = \"" + Integer.toString(results.size()) + "\"";
        }

        // Resp is self-closed here; the remaining elements are appended after it, and PidData is
        // closed at the end whatever the error.
        String respXml = "<PidData><Resp errCode=\"" + Integer.toString(error) + "\" errInfo=\"" + errMsg + "\"  " + "nmPoints=\"" + noOfMinutiae + "\"  " + fingerXml + "  " + faceXml + " qScore=\"" + qualities + "\" />";


        DeviceIntegrityChecker.logMessage(respXml + "\n");
        DeviceIntegrityChecker.logMessage("CI for Skey : " + ci + "\n");

        // When the LogEnabled preference is Y, a summary without biometric data is sent through
        // DeviceRegistrar. Its key-management and algorithm exceptions are only printed.
        if (PrefsHelper.getValue(activity, "LogEnabled", "").equals("Y")) {
            String passFlag = getPasswordFlag();

            String logData = "<LogCapture userAgent=\"" + Capture.userAgent + "\" app=\"" + Capture.callingClassName + "\" errCode=\"" + Integer.toString(error) + "\" fCount=\"" + Integer.toString(results.size()) + "\" nmPoints=\"" + noOfMinutiae + "\" qScore=\"" + qualities + "\" pass=\"" + passFlag + "\" />";
            try {
                DeviceRegistrar.sendCaptureStatus(logData, activity);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        if (error == success) {

            // The encrypted arrays are turned into text with the platform charset and inserted
            // without escaping.
            String sKey = new String(encSkey);
            String sHmac = new String(encHmac);
            String sData = new String(encPid);

            respXml += buildDeviceInfo(isFace, fidSize);
            respXml += "<Skey ci=\"" + ci + "\" >" + sKey + "</Skey>";
            respXml += "<Hmac>" + sHmac + "</Hmac>";

            // Data type X marks the XML format, and P marks any other format.
            if (options.getFormat() == 0) {
                respXml += "<Data type=\"X\">" + sData + "</Data>";
            } else {
                respXml += "<Data type=\"P\">" + sData + "</Data>";
            }
        }

        respXml += "</PidData>";

        // Staging builds also log the full response after masking; maskBiometricNodes blanks the
        // top-level Data element.
        if (MainActivity.buildEnvironment.equals("Staging")) {
            try {
                String xml = prettyPrintXml(respXml);

                DeviceIntegrityChecker.logMessage("PID Data\n");
                DeviceIntegrityChecker.logMessage(xml);
                DeviceIntegrityChecker.logMessage("\nEnd PID Data\n");
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }

        return respXml;

    }

    /**
     * Selects the ids for the build environment again, then writes DeviceInfo with dpId, rdsId,
     * rdsVer, dc, mi and the bare certificate body as mc. The additional_info params are the
     * version from resources, fid_size for faces, camera from DeviceRegistrar, the trimmed serial
     * and the password flag. The serial is read from the serialNumber field, so it reflects the
     * last captureTemplate or initKeyStore call on this instance. Values are inserted without
     * escaping.
     */
    public String buildDeviceInfo(boolean isFace, int fidSize) {

        if (MainActivity.buildEnvironment.equals("Staging")) {
            deviceId = stagingDeviceId;
            rdsId = stagingRdsId;
            modelId = stagingModel;
            rdsVersion = MainActivity.appVersion;
        } else {
            modelId = prodModel;
            deviceId = prodDeviceId;
            rdsId = prodRdsId;
            rdsVersion = MainActivity.rdServiceVersion;
        }

        String dpId = deviceId;

        String rdsVer = rdsVersion;
        String dc = new String(deviceCode);
        String mi = modelId;
        String mc = getCertificatePem();

        String version_build = activity.getString(R.string.version_build);
        String serialNumberString = new String(serialNumber);
        String camera = DeviceRegistrar.getDeviceId(activity);

        String passFlag = getPasswordFlag();
        String fidSizeParam = "";
        if (isFace) {
            fidSizeParam = "<Param name=\"fid_size\" value=\"" + Integer.toString(fidSize) + "\" />";
        }

        String xml = "<DeviceInfo dpId=\"" + dpId + "\" rdsId=\"" + rdsId + "\" rdsVer=\"" + rdsVer + "\" dc=\"" + dc + "\" mi=\"" + mi + "\" mc=\"" + mc + "\" >";
        xml += "<additional_info>";

        xml += "<Param name=\"version\" value=\"" + version_build + "\" />" + fidSizeParam + "<Param name=\"camera\" value=\"" + camera + "\" />" + "<Param name=\"srno\" value=\"" + serialNumberString.trim() + "\" />" + "<Param name=\"pass\" value=\"" + passFlag + "\" />";

        xml += "</additional_info>";

        xml += "</DeviceInfo>";

        return xml;
    }

    /**
     * Must run before any capture. It stores the Capture activity, fills the 16-byte default
     * password, keeps the certificate as Base64 for getCertificatePem, and takes the device code
     * bytes.
     */
    public void initialize(Activity activity, String deviceCodeString, String cert, String rdsId) {
        defaultPassword = new byte[16];

        defaultPassword[0] = (byte) 0xFF;
        defaultPassword[1] = (byte) 0xFF;
        defaultPassword[2] = (byte) 0xFF;
        defaultPassword[3] = (byte) 0xFF;
        defaultPassword[4] = (byte) 0xFF;
        defaultPassword[5] = (byte) 0xFF;
        defaultPassword[6] = (byte) 0xFF;
        defaultPassword[7] = (byte) 0xFF;
        defaultPassword[8] = (byte) 0xFF;
        defaultPassword[9] = (byte) 0xFF;
        defaultPassword[10] = (byte) 0xFF;
        defaultPassword[11] = (byte) 0xFF;
        defaultPassword[12] = (byte) 0xFF;
        defaultPassword[13] = (byte) 0xFF;
        defaultPassword[14] = (byte) 0xFF;
        defaultPassword[15] = (byte) 0xFF;

        this.activity = activity;

        // Stored in encoded form and decoded again by getCertificatePem each time DeviceInfo is
        // built.
        certBase64 = Base64.encodeToString(cert.getBytes(), Base64.NO_WRAP);

        try {
            // A null deviceCodeString is caught and printed, which leaves deviceCode null for
            // later calls.
            deviceCode = deviceCodeString.getBytes();
        } catch (Exception ex) {
            System.out.println(ex);
        }

    }

    /**
     * Builds the fixed 46-byte header that captureTemplate places before the template. Multi-byte
     * fields are big-endian, which is ByteBuffer's default order. The two length fields follow
     * extractedTemplateSize: for a 500-byte template, the total length is 546 (00 00 02 22) and
     * the block length is 514 (00 00 02 02).
     */
    public byte[] buildFirHeader(int extractedTemplateSize, int imageWidth, int imageHeight, int imageBpp, int dpi, byte fingerPosition) {

        byte[] header = new byte[46];
        // header First 3 bytes of FIR

        String format = "FIR";
        // Bytes 0 to 2 and 4 to 6 hold the ASCII format and version tags, each followed by a zero
        // byte.
        System.arraycopy(format.getBytes(), 0, header, 0, 3);

        header[3] = 0;

        // Version of FIR
        String version = "010";
        System.arraycopy(version.getBytes(), 0, header, 4, 3);
        header[7] = 0;

        // 2 Bytes Product Id
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort((short) 0);
        System.arraycopy(bb.array(), 0, header, 8, 2);

        //4 Bytes Total FIR Length
        byte b[] = ByteBuffer.allocate(4).putInt(extractedTemplateSize + 46).array();
        List<byte[]> bList = Arrays.asList(b);
        Collections.reverse(bList);
        // Bytes 10 to 13 hold the total record length, which counts this header as well: template
        // size plus 46.
        System.arraycopy(b, 0, header, 10, 4);

        //2 Bytes CBEFF Id
        ByteBuffer bb2 = ByteBuffer.allocate(2);
        bb2.order(ByteOrder.BIG_ENDIAN);
        bb2.putShort((short) 0);
        System.arraycopy(bb2.array(), 0, header, 14, 2);

        //2 Bytes CBEFF Type
        ByteBuffer bb3 = ByteBuffer.allocate(2);
        bb3.order(ByteOrder.BIG_ENDIAN);
        bb3.putShort((short) 30);
        System.arraycopy(bb3.array(), 0, header, 16, 2);

        header[18] = (byte) 1;

        header[19] = (byte) 1;

        //Capture Equipments
        ByteBuffer bb4 = ByteBuffer.allocate(2);
        // Bytes 20 to 27 each hold dpi as a two-byte value, bytes 28 and 29 are fixed, and bytes
        // 30 to 31 repeat dpi.
        bb4.order(ByteOrder.BIG_ENDIAN);
        bb4.putShort((short) dpi);
        System.arraycopy(bb4.array(), 0, header, 20, 2);

        //Scan Resolution
        ByteBuffer bb5 = ByteBuffer.allocate(2);
        bb5.order(ByteOrder.BIG_ENDIAN);
        bb5.putShort((short) dpi);
        System.arraycopy(bb5.array(), 0, header, 22, 2);

        //Pixel Dimensions
        ByteBuffer bb6 = ByteBuffer.allocate(2);
        bb6.order(ByteOrder.BIG_ENDIAN);
        bb6.putShort((short) dpi);
        System.arraycopy(bb6.array(), 0, header, 24, 2);

        //Pixel Height
        short imageDpi1 = (short) dpi;
        ByteBuffer bb7 = ByteBuffer.allocate(2);
        bb7.order(ByteOrder.BIG_ENDIAN);
        bb7.putShort(imageDpi1);
        System.arraycopy(bb7.array(), 0, header, 26, 2);

        header[28] = (byte) 8;

        header[29] = (byte) 2;

        //CaptureEquipments
        ByteBuffer bb8 = ByteBuffer.allocate(2);
        bb8.order(ByteOrder.BIG_ENDIAN);
        bb8.putShort(imageDpi1);
        System.arraycopy(bb8.array(), 0, header, 30, 2);

        // 4 Bytes Block length
        byte b2[] = ByteBuffer.allocate(4).putInt(extractedTemplateSize + 14).array();
        List<byte[]> bList2 = Arrays.asList(b2);
        Collections.reverse(bList2);
        // Bytes 32 to 35 hold the template size plus 14. Byte 36 takes the position code from
        // captureTemplate, for example 8 for RIGHT_INDEX, and bytes 37 to 40 are fixed.
        System.arraycopy(b2, 0, header, 32, 4);

        //1 Byte Finger position
        header[36] = fingerPosition;
        //5 Bytes of Fingergeneral data
        header[37] = (byte) 1;
        header[38] = (byte) 1;
        header [39] = (byte) 100;
        header[40] = (byte) 0;


        //Pixel dimensions
        ByteBuffer bb9 = ByteBuffer.allocate(2);
        bb9.order(ByteOrder.BIG_ENDIAN);
        // Width at bytes 41 to 42 and height at bytes 43 to 44 keep only the low 16 bits of each
        // value.
        bb9.putShort((short) imageWidth);
        System.arraycopy(bb9.array(), 0, header, 41, 2);

        ByteBuffer bb10 = ByteBuffer.allocate(2);
        bb10.order(ByteOrder.BIG_ENDIAN);
        bb10.putShort((short) imageHeight);
        System.arraycopy(bb10.array(), 0, header, 43, 2);

        // The last header byte is zero, so the template begins at offset 46 in the record.
        header[45] = (byte) 0;

        return header;

    }
}
