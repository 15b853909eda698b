/*
 * Stand-in for the RD service's management server at https://rdservice.example/ (that server can't be
 * had here). An HTTPS server (the JDK's HttpsServer, key stubs/keys/server.p12) on port 443 of the
 * address rdservice.example resolves to (-Djdk.net.hosts.file=stubs/hosts: 127.0.0.1). It answers the
 * app's XML requests from their content and its own state: the RD service version it wants, the
 * device codes (dc) it issued, the UIDAI certificates stubs/keys/uidai-N.pem, and the device CA
 * stubs/keys/ca.p12 that signs the devices' key requests. Production paths /rds/rest/..., Staging
 * paths /staging/rest/...; both reach the same state.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

public class ManagementServer {

    private static final String KEYS = "stubs/keys/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] PREFIXES = {"/rds/rest/", "/staging/rest/"};
    // path below the prefix -> root element of the request it takes
    private static final Map<String, String> ENDPOINTS = Map.of(
            "register/activatedevicev2req", "ActivateDeviceV2Req",
            "common/signdevicekeyv2", "SignDeviceKeyV2Req",
            "common/checkscstatusreq", "CheckSCStatusReq",
            "common/checkdcstatusreq", "CheckDCStatusReq",
            "common/checkrdstatusreq", "CheckRDStatusReq",
            "common/setcapturestatusreq", "SetCaptureStatusReq");

    private static ManagementServer shared;

    /** The RD service version the server wants; CheckRDStatus says Required for any other. */
    public volatile String rdsVersion = "1.0.1";
    /** The LogCapture device flag (Y/N) the server hands out. */
    public volatile boolean logCapture = true;

    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>(); // serial -> dc
    private final SSLContext sslContext;
    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final String provCert; // Base64 of the CA certificate's PEM text
    private final byte[][] uidaiPem = new byte[3][];
    private final String[] uidaiCi = new String[3];
    private HttpsServer server;
    private ExecutorService executor;

    /** The server of this JVM, started (again) when it is not running. */
    public static synchronized ManagementServer shared() {
        if (shared == null) {
            try {
                shared = new ManagementServer();
            } catch (Exception e) {
                throw new IllegalStateException("management server stand-in: cannot read " + KEYS, e);
            }
        }
        shared.startAgain();
        return shared;
    }

    private ManagementServer() throws Exception {
        KeyStore tls = load("server.p12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(tls, PASSWORD);
        // The default TLS context: under Robolectric that is Conscrypt's (an explicit SunJSSE one breaks TLS there).
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        KeyStore ca = load("ca.p12");
        caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        caCert = (X509Certificate) ca.getCertificate("ca");
        provCert = base64Pem(caCert.getEncoded());

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < 3; i++) {
            uidaiPem[i] = Files.readAllBytes(Paths.get(KEYS + "uidai-" + (i + 1) + ".pem"));
            X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(uidaiPem[i]));
            uidaiCi[i] = ci(c.getNotAfter());
        }
    }

    private static KeyStore load(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(KEYS + file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    public synchronized void startAgain() {
        if (server != null) return;
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName("rdservice.example"), 443);
        } catch (IOException e) {
            throw new IllegalStateException("rdservice.example does not resolve: run the JVM with -Djdk.net.hosts.file=stubs/hosts", e);
        }
        try {
            server = HttpsServer.create(address, 0);
        } catch (IOException e) {
            throw new IllegalStateException("management server stand-in cannot listen on " + address, e);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                params.setSSLParameters(sslContext.getDefaultSSLParameters());
            }
        });
        for (String prefix : PREFIXES) {
            server.createContext(prefix, this::handle);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "management-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        System.out.println("[management server] listening on https://rdservice.example/ (" + address + ")");
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        System.out.println("[management server] stopped");
    }

    public synchronized boolean running() {
        return server != null;
    }

    /** Every request body, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Drops every dc it issued: the next CheckDCStatus says Invalid, the next activation issues a new dc. */
    public void forgetDevices() {
        devices.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String endpoint = null;
        for (String prefix : PREFIXES) {
            if (path.startsWith(prefix)) endpoint = ENDPOINTS.get(path.substring(prefix.length()));
        }
        if (endpoint == null || !exchange.getRequestMethod().equals("POST")) {
            System.out.println("[management server] " + exchange.getRequestMethod() + " " + path + " -> 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        received.add(body);
        String response = answer(endpoint, body);
        System.out.println("[management server] POST " + path + " " + shorten(body.replace('\n', ' ')) + " -> " + shorten(response));
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A refused request: its error code and reason go into the response's root element. */
    private static final class Refused extends Exception {
        final String code;

        Refused(String code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private String answer(String requestName, String body) {
        String responseName = requestName.substring(0, requestName.length() - 3) + "Resp";
        String txn = "";
        String error = "0";
        String reason = null;
        String content = "";
        try {
            Element root = parse(body);
            if (root == null || !root.getTagName().equals(requestName)) throw new Refused("1", "malformed " + requestName);
            txn = root.getAttribute("txn");
            switch (requestName) {
                case "CheckRDStatusReq": content = checkRdStatus(root); break;
                case "CheckDCStatusReq": content = checkDcStatus(root); break;
                case "CheckSCStatusReq": content = checkScStatus(root); break;
                case "ActivateDeviceV2Req": content = activate(root); break;
                case "SignDeviceKeyV2Req": content = signDeviceKey(root); break;
                default: attr(root, "Device", "dc"); element(root, "LogCapture"); break; // SetCaptureStatusReq: kept in received
            }
        } catch (Refused r) {
            error = r.code;
            reason = r.getMessage();
        }
        return "<" + responseName + " ver=\"1\" ts=\"" + timestamp() + "\" txn=\"" + esc(txn) + "\" error=\"" + error + "\""
                + (reason == null ? "" : " errMsg=\"" + esc(reason) + "\"") + ">" + content + "</" + responseName + ">";
    }

    private String checkRdStatus(Element root) throws Refused {
        String version = attr(root, "RDS", "rdsVer");
        String wanted = rdsVersion;
        if (version.equals(wanted)) return "<RDS Status=\"Valid\" rdsVer=\"" + esc(wanted) + "\"/>";
        return "<RDS Status=\"Required\" rdsVer=\"" + esc(wanted) + "\" rdsMsg=\""
                + esc("RD service " + wanted + " is required (this one is " + version + ")") + "\"/>";
    }

    private String checkDcStatus(Element root) throws Refused {
        String dc = attr(root, "Device", "dc");
        boolean valid = !dc.isEmpty() && devices.containsValue(dc);
        return "<DeviceCert dc=\"" + esc(dc) + "\" Status=\"" + (valid ? "Valid" : "Invalid") + "\"/>" + deviceFlags();
    }

    private String checkScStatus(Element root) throws Refused {
        String type = attr(root, "Cert", "Type");
        String ci = attr(root, "Cert", "ci");
        int index = "123".indexOf(type);
        if (type.length() != 1 || index < 0) throw new Refused("1", "unknown certificate type " + type);
        if (ci.equals(uidaiCi[index])) return "<Cert Type=\"" + type + "\" Status=\"Valid\" ci=\"" + ci + "\"/>";
        return "<Cert Type=\"" + type + "\" Status=\"Expired\" ci=\"" + uidaiCi[index] + "\" pem=\""
                + Base64.getEncoder().encodeToString(uidaiPem[index]) + "\"/>";
    }

    private String activate(Element root) throws Refused {
        String serial = checkDevice(root);
        String dc = devices.computeIfAbsent(serial, s -> UUID.randomUUID().toString());
        return "<Device dc=\"" + dc + "\"/>" + deviceFlags();
    }

    private String signDeviceKey(Element root) throws Refused {
        String serial = checkDevice(root);
        String csr = attr(root, "Key", "csr");
        if (!devices.containsKey(serial)) throw new Refused("4", "unknown device " + serial);
        byte[] certificate;
        try {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
                throw new Refused("5", "the CSR's signature does not verify");
            }
            X500Name subject = request.getSubject().getRDNs().length > 0 ? request.getSubject() : new X500Name("CN=" + serial);
            Date now = new Date();
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                    BigInteger.valueOf(System.currentTimeMillis()), now, new Date(now.getTime() + 365L * 24 * 3600 * 1000),
                    subject, request.getSubjectPublicKeyInfo())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
                    .addExtension(Extension.authorityKeyIdentifier, false,
                            new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
            certificate = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
        } catch (Refused r) {
            throw r;
        } catch (Exception e) {
            throw new Refused("5", "bad CSR: " + e);
        }
        return "<Device Cert=\"" + base64Pem(certificate) + "\" ProvCert=\"" + provCert + "\"/>";
    }

    /** The Device Serial and idHash, Service ID, ts and Auth Data of an activation or key request; returns the serial. */
    private String checkDevice(Element root) throws Refused {
        String serial = attr(root, "Device", "Serial");
        String idHash = attr(root, "Device", "idHash");
        String serviceId = attr(root, "Service", "ID");
        String auth = attr(root, "Auth", "Data");
        if (serial.isEmpty()) throw new Refused("1", "no device serial");
        if (!idHash.equals(sha256(serial))) throw new Refused("2", "idHash is not the serial's hash");
        if (!auth.equals(sha256(serviceId + root.getAttribute("ts") + serial))) throw new Refused("3", "Auth Data does not verify");
        return serial;
    }

    private String deviceFlags() {
        return "<DeviceFlags LogCapture=\"" + (logCapture ? "Y" : "N") + "\"/>";
    }

    /** Base64 of the PEM text of a DER certificate (Base64 lines of 64). */
    private static String base64Pem(byte[] der) {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        return Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.US_ASCII));
    }

    private static Element parse(String body) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
            return builder.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element element(Element root, String name) throws Refused {
        Element e = (Element) root.getElementsByTagName(name).item(0);
        if (e == null) throw new Refused("1", "no " + name + " element");
        return e;
    }

    private static String attr(Element root, String name, String attribute) throws Refused {
        Element e = element(root, name);
        if (!e.hasAttribute(attribute)) throw new Refused("1", "no " + name + " " + attribute);
        return e.getAttribute(attribute);
    }

    private static String sha256(String text) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate's identifier: its expiry date, yyyyMMdd in UTC. */
    private static String ci(Date notAfter) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(notAfter);
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /** Long attribute values (keys, certificates) cut short for the printed line. */
    private static String shorten(String xml) {
        return xml.replaceAll("=\"([^\"]{24})[^\"]{16,}\"", "=\"$1...\"");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
