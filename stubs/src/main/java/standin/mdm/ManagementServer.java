/*
 * Stand-in for the device-management server the client talks to (no such server can be had on
 * these machines). It listens with HTTPS on 127.0.0.1, with a certificate for that address that it
 * makes at start with the JDK's keytool, and answers the client's pages under /<page>/mobile/:
 * engine.php (registration and device report, command queue, queued answers), async_response.php,
 * push_report.php (command results and document reports), upload2.php (chunked uploads checked by
 * offset and MD5), download.php (files offered for file commands 2 and 3), service.php (JSON
 * actions) and appstorage.php (the app catalogue). Every answer is computed from the request and
 * from what the server holds: registered devices and the activation password, a command queue per
 * device that empties as results arrive, the posted device reports, uploads, offered files and the
 * catalogue. Under /scep it is also a SCEP service (RFC 8894: GetCACaps, GetCACert, PKIOperation)
 * with a CA made at start, issuing a certificate for each request whose challenge password is the
 * server's password. Tests start it in-process and trust it with trustInThisJvm(); by hand:
 * java -cp target/classes:<gson and Bouncy Castle jars> standin.mdm.ManagementServer [--port N] [--password P]
 * (the README gives the class path)
 * and queue a command with
 * curl -k -X POST --data '{"operation_id":1,"data":"C:\\dir"}' 'https://127.0.0.1:N/admin/queue?imei=IMEI'
 */
package standin.mdm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ManagementServer {

    /** One enrolled device, created by its first accepted engine.php POST. */
    public static class Device {
        public final String imei;
        /** Every field of the last engine.php POST. */
        public final Map<String, String> report = new LinkedHashMap<>();
        public int connections;
        /** Commands not yet answered, by command_id. They leave only when their result arrives. */
        public final LinkedHashMap<Long, JsonObject> queue = new LinkedHashMap<>();
        /** Results by command_id: "code=message". */
        public final Map<Long, String> results = new LinkedHashMap<>();
        /** Document reports by command_id. */
        public final Map<Long, String> reports = new LinkedHashMap<>();
        /** Complete uploads by device path (fn). */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileModified = new HashMap<>();
        public final List<String> folders = new ArrayList<>();
        public String pushToken;
        public final List<JsonObject> appUpdates = new ArrayList<>();

        Device(String imei) {
            this.imei = imei;
        }
    }

    /** An upload announced by its metadata and filled chunk by chunk. */
    static class Upload {
        final String id;
        final String imei;
        final String fn;
        final long size;
        final String modified;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String id, String imei, String fn, long size, String modified) {
            this.id = id;
            this.imei = imei;
            this.fn = fn;
            this.size = size;
            this.modified = modified;
        }
    }

    /** One catalogue entry. */
    public static class App {
        final String id, name, version, description, category, url, downloadUrl;

        public App(String id, String name, String version, String description, String category, String url, String downloadUrl) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.description = description;
            this.category = category;
            this.url = url;
            this.downloadUrl = downloadUrl;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final X509Certificate certificate;
    private final KeyPair scepCaKey;
    private final X509Certificate scepCa;
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();

    private volatile String password;
    private volatile String version = "6.14.00";
    private volatile long nc = 10, ncr = 20, pli = 5;
    private volatile long ncd = -1;
    private volatile boolean unavailable = false;
    private int queueAnswers = 0;
    private long nextCommandId = 1;

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> bearerTokens = new HashMap<>();
    private final Map<String, String> queuedAnswers = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Long, byte[]> filesByCommand = new HashMap<>();
    private final Map<String, byte[]> filesByName = new HashMap<>();
    private final List<App> catalogue = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> rejected = new ArrayList<>();
    private final List<JsonObject> serviceCalls = new ArrayList<>();

    public ManagementServer(String password) throws Exception {
        this(password, 0);
    }

    public ManagementServer(String password, int port) throws Exception {
        this.password = password;
        random.nextBytes(secret);

        char[] storePassword = "standin".toCharArray();
        KeyStore keyStore = makeKeyStore(storePassword);
        certificate = (X509Certificate) keyStore.getCertificate("server");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        scepCaKey = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=Stand-in SCEP CA");
        long now = System.currentTimeMillis();
        scepCa = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName,
                BigInteger.ONE, new Date(now - 3600000L), new Date(now + 7 * 24 * 3600000L), caName, scepCaKey.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
                        | KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(scepCaKey.getPrivate())));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, storePassword);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-mdm");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** A key pair and a self-signed certificate for IP 127.0.0.1, made by keytool in a temp folder. */
    private static KeyStore makeKeyStore(char[] storePassword) throws Exception {
        File dir = Files.createTempDirectory("standin-mdm").toFile();
        File store = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "7", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", store.getAbsolutePath(), "-storetype", "PKCS12",
                "-storepass", new String(storePassword), "-keypass", new String(storePassword))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, storePassword);
        }
        store.delete();
        dir.delete();
        return ks;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The CA that signs the certificates issued through /scep. */
    public X509Certificate getScepCaCertificate() {
        return scepCa;
    }

    /** A socket factory that trusts this server's certificate (and nothing else). */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** Makes every HttpsURLConnection of this JVM trust the server; returns the previous factory. */
    public SSLSocketFactory trustInThisJvm() throws Exception {
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSocketFactory());
        return previous;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The activation payload (QR/SMS form) that points a client at this server. */
    public String activationPayload(String page, String securityCode) {
        String csv = "1234,https://127.0.0.1," + page + "," + getPort() + "," + password + ",,1,0," + securityCode + ",,";
        return "(" + Base64.getEncoder().encodeToString(csv.getBytes(StandardCharsets.UTF_8)) + ")";
    }

    // ---- state set by tests or by hand ----

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** Connection interval, roaming interval and policy loop, in minutes; ncd in epoch seconds (-1 none). */
    public synchronized void setIntervals(long nc, long ncr, long pli, long ncd) {
        this.nc = nc;
        this.ncr = ncr;
        this.pli = pli;
        this.ncd = ncd;
    }

    /** While set, every page answers 503. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** The next count engine.php answers are queued: the client gets a token and fetches the answer later. */
    public synchronized void queueNextAnswers(int count) {
        this.queueAnswers = count;
    }

    /** Forgets every queued answer, as a restarted or migrated server would. */
    public synchronized void forgetQueuedAnswers() {
        queuedAnswers.clear();
    }

    /** Adds a command for a device; a missing command_id is assigned. Returns the command_id. */
    public synchronized long queueCommand(String imei, JsonObject command) {
        long id;
        if (command.has("command_id")) {
            id = command.get("command_id").getAsLong();
        } else {
            id = nextCommandId;
            command.addProperty("command_id", id);
        }
        nextCommandId = Math.max(nextCommandId, id + 1);
        device(imei).queue.put(id, command);
        return id;
    }

    public long queueCommand(String imei, String commandJson) {
        return queueCommand(imei, JsonParser.parseString(commandJson).getAsJsonObject());
    }

    /** Offers a file for download, for one command id (if > 0) and under its original name. */
    public synchronized void offerFile(long commandId, String name, byte[] data) {
        if (commandId > 0) {
            filesByCommand.put(commandId, data);
        }
        if (name != null) {
            filesByName.put(name, data);
        }
    }

    public synchronized void addApp(App app) {
        catalogue.add(app);
    }

    public synchronized Device getDevice(String imei) {
        return devices.get(imei);
    }

    public synchronized boolean isRegistered(String imei) {
        Device d = devices.get(imei);
        return d != null && d.connections > 0;
    }

    public synchronized List<Device> getDevices() {
        return new ArrayList<>(devices.values());
    }

    /** "METHOD path" of every request, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** "page imei" of every request refused for its credentials. */
    public synchronized List<String> getRejected() {
        return new ArrayList<>(rejected);
    }

    public synchronized List<JsonObject> getServiceCalls() {
        return new ArrayList<>(serviceCalls);
    }

    private Device device(String imei) {
        Device d = devices.get(imei);
        if (d == null) {
            d = new Device(imei);
            devices.put(imei, d);
        }
        return d;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + path);
            }
            if (path.startsWith("/admin/")) {
                admin(ex, path.substring("/admin/".length()), body);
                return;
            }
            if (unavailable) {
                send(ex, 503, "//MDM//Service unavailable");
                return;
            }
            if (path.startsWith("/scep")) {
                scep(ex, parseForm(ex.getRequestURI().getRawQuery()), body);
                return;
            }
            if (!path.contains("/mobile/")) {
                send(ex, 404, "");
                return;
            }
            String page = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                switch (page) {
                    case "engine.php":
                        engine(ex, form(ex, body));
                        break;
                    case "async_response.php":
                        asyncResponse(ex, q.get("t"));
                        break;
                    case "push_report.php":
                        pushReport(ex, form(ex, body));
                        break;
                    case "upload2.php":
                        upload(ex, body);
                        break;
                    case "download.php":
                        Map<String, String> f = form(ex, body);
                        f.putAll(q);
                        download(ex, f);
                        break;
                    case "service.php":
                        service(ex, body);
                        break;
                    case "appstorage.php":
                        catalogue(ex, q.get("imei"));
                        break;
                    default:
                        send(ex, 404, "");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "//MDM//" + t);
        } finally {
            ex.close();
        }
    }

    // ---- SCEP ----

    private static final ASN1ObjectIdentifier SCEP_MESSAGE_TYPE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2");
    private static final ASN1ObjectIdentifier SCEP_PKI_STATUS = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3");
    private static final ASN1ObjectIdentifier SCEP_FAIL_INFO = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.4");
    private static final ASN1ObjectIdentifier SCEP_SENDER_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5");
    private static final ASN1ObjectIdentifier SCEP_RECIPIENT_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.6");
    private static final ASN1ObjectIdentifier SCEP_TRANSACTION_ID = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");

    private void scep(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
        String operation = q.getOrDefault("operation", "");
        switch (operation) {
            case "GetCACaps":
                send(ex, 200, "POSTPKIOperation\nSHA-256\nAES\nSCEPStandard\n".getBytes(StandardCharsets.US_ASCII),
                        Collections.singletonMap("Content-Type", "text/plain"));
                break;
            case "GetCACert":
                send(ex, 200, scepCa.getEncoded(), Collections.singletonMap("Content-Type", "application/x-x509-ca-cert"));
                break;
            case "PKIOperation":
                byte[] message = "POST".equals(ex.getRequestMethod()) ? body
                        : Base64.getDecoder().decode(q.getOrDefault("message", ""));
                send(ex, 200, pkiOperation(message), Collections.singletonMap("Content-Type", "application/x-pki-message"));
                break;
            default:
                send(ex, 400, "unknown SCEP operation " + operation);
        }
    }

    /**
     * Answers a PKCSReq: the request is checked (signature, message type, challenge password, CSR
     * signature) and either a certificate for the CSR's subject and key is issued (SUCCESS, the
     * certificate enveloped for the requester) or the answer is FAILURE badRequest.
     */
    private byte[] pkiOperation(byte[] message) throws Exception {
        CMSSignedData signed = new CMSSignedData(message);
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        @SuppressWarnings("unchecked")
        X509CertificateHolder requesterHolder = (X509CertificateHolder) signed.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        X509Certificate requester = new JcaX509CertificateConverter().getCertificate(requesterHolder);
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(requester))) {
            throw new IOException("PKIOperation signature not valid");
        }
        AttributeTable attributes = signer.getSignedAttributes();
        String messageType = ((ASN1String) attributes.get(SCEP_MESSAGE_TYPE).getAttrValues().getObjectAt(0)).getString();
        Attribute transactionId = attributes.get(SCEP_TRANSACTION_ID);
        ASN1Encodable senderNonce = attributes.get(SCEP_SENDER_NONCE).getAttrValues().getObjectAt(0);

        Hashtable<ASN1ObjectIdentifier, Attribute> answer = new Hashtable<>();
        answer.put(SCEP_MESSAGE_TYPE, new Attribute(SCEP_MESSAGE_TYPE, new DERSet(new DERPrintableString("3"))));
        answer.put(SCEP_TRANSACTION_ID, transactionId);
        answer.put(SCEP_RECIPIENT_NONCE, new Attribute(SCEP_RECIPIENT_NONCE, new DERSet(senderNonce)));
        answer.put(SCEP_SENDER_NONCE, new Attribute(SCEP_SENDER_NONCE, new DERSet(new DEROctetString(randomBytes(16)))));

        byte[] content = new byte[0];
        String failInfo = null;
        PKCS10CertificationRequest csr = null;
        if (!"19".equals(messageType)) {
            failInfo = "2";
        } else {
            RecipientInformation recipient = new CMSEnvelopedData((byte[]) signed.getSignedContent().getContent())
                    .getRecipientInfos().getRecipients().iterator().next();
            csr = new PKCS10CertificationRequest(recipient.getContent(new JceKeyTransEnvelopedRecipient(scepCaKey.getPrivate())));
            org.bouncycastle.asn1.pkcs.Attribute[] challenge = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
            String given = challenge.length == 0 ? null
                    : ((ASN1String) challenge[0].getAttrValues().getObjectAt(0)).getString();
            if (!password.equals(given) || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder()
                    .build(csr.getSubjectPublicKeyInfo()))) {
                synchronized (this) {
                    rejected.add("scep " + csr.getSubject());
                }
                failInfo = "2";
            }
        }
        if (failInfo == null) {
            long now = System.currentTimeMillis();
            X509CertificateHolder issued = new X509v3CertificateBuilder(X500Name.getInstance(scepCa.getSubjectX500Principal().getEncoded()),
                    new BigInteger(64, random), new Date(now - 3600000L), new Date(now + 365 * 24 * 3600000L),
                    csr.getSubject(), csr.getSubjectPublicKeyInfo())
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(scepCaKey.getPrivate()));
            CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
            certsOnly.addCertificate(issued);
            certsOnly.addCertificate(new X509CertificateHolder(scepCa.getEncoded()));
            CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
            envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(requester));
            content = envelope.generate(new CMSProcessableByteArray(certsOnly.generate(new CMSAbsentContent()).getEncoded()),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
            answer.put(SCEP_PKI_STATUS, new Attribute(SCEP_PKI_STATUS, new DERSet(new DERPrintableString("0"))));
        } else {
            answer.put(SCEP_PKI_STATUS, new Attribute(SCEP_PKI_STATUS, new DERSet(new DERPrintableString("2"))));
            answer.put(SCEP_FAIL_INFO, new Attribute(SCEP_FAIL_INFO, new DERSet(new DERPrintableString(failInfo))));
        }
        CMSSignedDataGenerator response = new CMSSignedDataGenerator();
        response.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(answer)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(scepCaKey.getPrivate()), scepCa));
        response.addCertificate(new X509CertificateHolder(scepCa.getEncoded()));
        return response.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    private boolean credentialsValid(String page, Map<String, String> f) {
        String imei = f.get("imei");
        if (imei == null || imei.isEmpty() || !password.equals(f.get("pwd"))) {
            rejected.add(page + " " + imei);
            return false;
        }
        return true;
    }

    private void engine(HttpExchange ex, Map<String, String> f) throws Exception {
        if (!credentialsValid("engine.php", f)) {
            send(ex, 200, "//MDM//invalid credentials");
            return;
        }
        String imei = f.get("imei");
        Device d = device(imei);
        d.report.clear();
        d.report.putAll(f);
        d.connections++;
        applyResults(d, f.get("fconf"), null);

        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("version", version);
        answer.addProperty("nc", nc);
        answer.addProperty("ncr", ncr);
        answer.addProperty("pli", pli);
        if (ncd > 0) {
            answer.addProperty("ncd", ncd);
        }
        answer.addProperty("authToken", authToken(imei));
        answer.addProperty("appStorageActivated", !catalogue.isEmpty());
        JsonArray commands = new JsonArray();
        for (JsonObject c : d.queue.values()) {
            commands.add(c.deepCopy());
        }
        answer.add("fileCommands", commands);

        if (queueAnswers > 0) {
            queueAnswers--;
            String token = hex(randomBytes(16));
            queuedAnswers.put(token, answer.toString());
            JsonObject queued = new JsonObject();
            queued.addProperty("status", "QUEUED");
            queued.addProperty("token", token);
            queued.addProperty("expiration_seconds", 600);
            send(ex, 200, queued.toString());
            return;
        }
        send(ex, 200, answer.toString());
    }

    private void asyncResponse(HttpExchange ex, String token) throws IOException {
        String answer = token == null ? null : queuedAnswers.remove(token);
        if (answer == null) {
            send(ex, 409, "//MDM//Passed response token not found");
            return;
        }
        send(ex, 200, answer);
    }

    /** fconf: "id=code=message;" repeated. Each result takes its command out of the queue. */
    private void applyResults(Device d, String fconf, String report) {
        if (fconf == null) {
            return;
        }
        for (String entry : fconf.split(";")) {
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split("=", 3);
            long id = Long.parseLong(parts[0].trim());
            String code = parts.length > 1 ? parts[1] : "";
            String message = parts.length > 2 ? parts[2] : "";
            d.results.put(id, code + "=" + message);
            d.queue.remove(id);
            if (report != null) {
                d.reports.put(id, report);
            }
        }
    }

    private void pushReport(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!credentialsValid("push_report.php", f)) {
            send(ex, 403, "//MDM//invalid credentials");
            return;
        }
        applyResults(device(f.get("imei")), f.get("fconf"), f.get("report"));
        send(ex, 200, "OK");
    }

    private void upload(HttpExchange ex, byte[] body) throws Exception {
        Map<String, byte[]> parts = isMultipart(ex) ? parseMultipart(ex, body) : null;
        Map<String, String> f = new LinkedHashMap<>();
        if (parts != null) {
            for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                f.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
            }
        } else {
            f = parseForm(new String(body, StandardCharsets.UTF_8));
        }
        if (!credentialsValid("upload2.php", f)) {
            send(ex, 403, "//MDM//invalid credentials");
            return;
        }
        Device d = device(f.get("imei"));

        if (f.containsKey("uploadid")) {
            Upload u = uploads.get(f.get("uploadid"));
            if (u == null || !u.imei.equals(d.imei)) {
                send(ex, 200, "//MDM//unknown upload");
                return;
            }
            String range = f.getOrDefault("range", "");
            long start = Long.parseLong(range.substring(range.indexOf('=') + 1, range.indexOf('-')));
            long end = Long.parseLong(range.substring(range.indexOf('-') + 1));
            byte[] chunk = parts.get("str");
            if (start != u.data.size() || chunk == null || end - start + 1 != chunk.length) {
                send(ex, 200, "//MDM//range mismatch, expected start " + u.data.size());
                return;
            }
            if (!hex(MessageDigest.getInstance("MD5").digest(chunk)).equalsIgnoreCase(f.get("md5checksum"))) {
                send(ex, 200, "//MDM//checksum mismatch");
                return;
            }
            u.data.write(chunk);
            if (u.data.size() >= u.size) {
                d.files.put(u.fn, u.data.toByteArray());
                uploads.remove(u.id);
                send(ex, 200, String.valueOf(u.data.size()));
            } else {
                send(ex, 200, "0");
            }
            return;
        }

        String fn = f.get("fn");
        if (!f.containsKey("filesize")) {
            if (fn != null && (fn.endsWith("\\") || fn.endsWith("/"))) {
                d.folders.add(fn);
                send(ex, 200, "1");
            } else {
                send(ex, 200, "//MDM//invalid request");
            }
            return;
        }
        long size = Long.parseLong(f.get("filesize"));
        String modified = f.get("modified");
        byte[] have = d.files.get(fn);
        if (size == 0) {
            d.files.put(fn, new byte[0]);
            send(ex, 200, "1");
            return;
        }
        if (have != null && have.length == size && String.valueOf(modified).equals(d.fileModified.get(fn))) {
            send(ex, 200, "1");
            return;
        }
        Upload partial = null;
        for (Upload u : uploads.values()) {
            if (u.imei.equals(d.imei) && u.fn.equals(fn) && u.size == size && String.valueOf(modified).equals(u.modified)) {
                partial = u;
            }
        }
        Map<String, String> headers = new LinkedHashMap<>();
        if (partial == null) {
            partial = new Upload(hex(randomBytes(8)), d.imei, fn, size, String.valueOf(modified));
            uploads.put(partial.id, partial);
        } else if (partial.data.size() > 0) {
            headers.put("MDM-Start-Range", String.valueOf(partial.data.size()));
        }
        headers.put("MDM-UploadID", partial.id);
        d.fileModified.put(fn, String.valueOf(modified));
        send(ex, 200, "0".getBytes(StandardCharsets.UTF_8), headers);
    }

    private void download(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!credentialsValid("download.php", f)) {
            send(ex, 403, "//MDM//invalid credentials");
            return;
        }
        byte[] data = null;
        if (f.get("id") != null) {
            data = filesByCommand.get(Long.parseLong(f.get("id")));
        }
        if (data == null && f.get("fn") != null) {
            data = filesByName.get(f.get("fn"));
        }
        if (data == null) {
            send(ex, 404, "//MDM//file not found");
            return;
        }
        send(ex, 200, data, Collections.emptyMap());
    }

    /** The device a service.php call comes from: Bearer token or "7PMDM <imei> <key>". */
    private String caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        if (auth.startsWith("Bearer ")) {
            return bearerTokens.get(auth.substring(7));
        }
        String[] parts = auth.split(" ");
        if (parts.length >= 2 && parts[0].equals("7PMDM")) {
            return parts[1];
        }
        return null;
    }

    private void service(HttpExchange ex, byte[] body) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String imei = caller(ex);
        request.addProperty("_caller", imei);
        serviceCalls.add(request);
        String action = request.has("action") ? request.get("action").getAsString() : "";
        JsonObject answer = new JsonObject();
        boolean known = imei != null && devices.containsKey(imei);
        switch (action) {
            case "setFirebaseToken":
            case "newAppUpdates":
            case "callingHome":
            case "pong":
            case "forensicLog":
                if (!known) {
                    answer.addProperty("status", "error");
                    answer.addProperty("errorCode", 401);
                    send(ex, 200, answer.toString());
                    return;
                }
                Device d = devices.get(imei);
                if (action.equals("setFirebaseToken")) {
                    d.pushToken = request.get("newToken").getAsString();
                }
                if (action.equals("newAppUpdates")) {
                    for (JsonElement e : request.getAsJsonArray("updates")) {
                        d.appUpdates.add(e.getAsJsonObject());
                    }
                    // a device with commands waiting is told to connect for them
                    answer.addProperty("connect", !d.queue.isEmpty());
                }
                answer.addProperty("status", "success");
                break;
            case "enrollFailure":
            case "sendSms":
                answer.addProperty("status", "success");
                break;
            default:
                answer.addProperty("status", "error");
                answer.addProperty("errorCode", -1);
        }
        send(ex, 200, answer.toString());
    }

    private void catalogue(HttpExchange ex, String imei) throws IOException {
        StringBuilder xml = new StringBuilder("<apps>");
        if (imei != null && devices.containsKey(imei)) {
            List<App> sorted = new ArrayList<>(catalogue);
            sorted.sort(Comparator.comparing(a -> a.category));
            for (App a : sorted) {
                xml.append("\n  <application>")
                        .append(tag("id", a.id)).append(tag("name", a.name)).append(tag("version", a.version))
                        .append(tag("description", a.description)).append(tag("category", a.category))
                        .append(tag("url", a.url)).append(tag("download_url", a.downloadUrl))
                        .append("\n  </application>");
            }
        }
        xml.append("\n</apps>\n");
        send(ex, 200, xml.toString());
    }

    private static String tag(String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "\n    <" + name + ">" + v + "</" + name + ">";
    }

    private void admin(HttpExchange ex, String what, byte[] body) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        switch (what) {
            case "queue":
                long id = queueCommand(q.get("imei"), new String(body, StandardCharsets.UTF_8));
                send(ex, 200, String.valueOf(id));
                break;
            case "file":
                offerFile(q.containsKey("id") ? Long.parseLong(q.get("id")) : 0, q.get("name"), body);
                send(ex, 200, "OK");
                break;
            case "state":
                send(ex, 200, state());
                break;
            default:
                send(ex, 404, "");
        }
    }

    private synchronized String state() {
        JsonObject s = new JsonObject();
        JsonArray list = new JsonArray();
        for (Device d : devices.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("imei", d.imei);
            o.addProperty("connections", d.connections);
            JsonObject report = new JsonObject();
            d.report.forEach(report::addProperty);
            o.add("report", report);
            JsonArray queue = new JsonArray();
            d.queue.values().forEach(queue::add);
            o.add("queue", queue);
            JsonObject results = new JsonObject();
            d.results.forEach((k, v) -> results.addProperty(String.valueOf(k), v));
            o.add("results", results);
            JsonObject files = new JsonObject();
            d.files.forEach((k, v) -> files.addProperty(k, v.length));
            o.add("uploads", files);
            o.addProperty("pushToken", d.pushToken);
            list.add(o);
        }
        s.add("devices", list);
        return s.toString();
    }

    // ---- helpers ----

    private String authToken(String imei) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            String token = hex(mac.doFinal(imei.getBytes(StandardCharsets.UTF_8)));
            bearerTokens.put(token, imei);
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static boolean isMultipart(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.toLowerCase().startsWith("multipart/form-data");
    }

    /** A urlencoded or multipart form. */
    private static Map<String, String> form(HttpExchange ex, byte[] body) {
        if (isMultipart(ex)) {
            Map<String, String> f = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> e : parseMultipart(ex, body).entrySet()) {
                f.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
            }
            return f;
        }
        return parseForm(new String(body, StandardCharsets.UTF_8));
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Parts by name, raw bytes. The body is read byte for byte through ISO-8859-1. */
    static Map<String, byte[]> parseMultipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String segment : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = segment.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = segment.substring(0, headerEnd);
            String value = segment.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            int n = headers.indexOf("name=\"");
            if (n < 0) {
                continue;
            }
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8), Collections.emptyMap());
    }

    private static void send(HttpExchange ex, int code, byte[] body, Map<String, String> headers) throws IOException {
        headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Starts the server by hand and prints how to point a client at it. */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        String pwd = "standin";
        String page = "mdm";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--password": pwd = args[i + 1]; break;
                case "--page": page = args[i + 1]; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        ManagementServer s = new ManagementServer(pwd, port);
        System.out.println("Stand-in management server on https://127.0.0.1:" + s.getPort() + "/" + page + "/mobile/");
        System.out.println("Activation payload: " + s.activationPayload(page, "54321"));
        System.out.println("Certificate (PEM):\n-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(s.getCertificate().getEncoded())
                + "\n-----END CERTIFICATE-----");
        System.out.println("Queue a command: curl -k -X POST --data '<json>' 'https://127.0.0.1:" + s.getPort() + "/admin/queue?imei=<imei>'");
        System.out.println("State: curl -k https://127.0.0.1:" + s.getPort() + "/admin/state");
        Thread.currentThread().join();
    }
}
