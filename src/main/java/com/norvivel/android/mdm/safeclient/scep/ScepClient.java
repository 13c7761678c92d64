package com.norvivel.android.mdm.safeclient.scep;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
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
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * User certificate enrolment through SCEP (RFC 8894), returning the PKCS#12 (key and certificate)
 * that the KeyChain install screen and the vendor keystores take. The CMS messages are built and
 * read with Bouncy Castle's classes, without registering its provider.
 * Parameters: "scepUrl" (or "url") the SCEP service, "challengePassword", "subject" (an RFC 2253 name
 * such as "CN=user,O=corp"), "password" (or "certificate_password") protecting the PKCS#12, and
 * "certificateAlias" (or "name") naming its entry. Only an immediate grant is taken: a pending or
 * failed request ends in an exception that the callers report as a failed action.
 */
public class ScepClient {

    private static final String TAG = Constants.TAG_PREFFIX + "SCEP";

    // SCEP signed attributes
    private static final ASN1ObjectIdentifier MESSAGE_TYPE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2");
    private static final ASN1ObjectIdentifier PKI_STATUS = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3");
    private static final ASN1ObjectIdentifier FAIL_INFO = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.4");
    private static final ASN1ObjectIdentifier SENDER_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5");
    private static final ASN1ObjectIdentifier RECIPIENT_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.6");
    private static final ASN1ObjectIdentifier TRANSACTION_ID = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");

    private static final String PKCS_REQ = "19";
    private static final String CERT_REP = "3";
    private static final String STATUS_SUCCESS = "0";
    private static final String STATUS_FAILURE = "2";
    private static final String[] FAIL_INFOS = {"badAlg", "badMessageCheck", "badRequest", "badTime", "badCertId"};

    public static byte[] enrollCerificate(JSONObject parameters) throws Exception {
        String url = parameters.optString("scepUrl", parameters.optString("url"));
        AppLog.i(TAG, "SCEP enrolment at " + url);
        String caps = new String(request(url, "GetCACaps", null), StandardCharsets.UTF_8);
        X509Certificate recipient = recipient(request(url, "GetCACert", null));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = X500Name.getInstance(new X500Principal(parameters.getString("subject")).getEncoded());

        JcaPKCS10CertificationRequestBuilder csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        csr.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                new DERPrintableString(parameters.getString("challengePassword")));
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        PKCS10CertificationRequest request = csr.build(signer);

        // the request is signed with a self-signed certificate for the new key
        Date now = new Date();
        X509Certificate self = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 3600000L),
                new Date(now.getTime() + 24 * 3600000L), subject, keyPair.getPublic()).build(signer));

        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
        CMSEnvelopedData enveloped = envelope.generate(new CMSProcessableByteArray(request.getEncoded()),
                new JceCMSContentEncryptorBuilder(caps.contains("AES") ? CMSAlgorithm.AES128_CBC : CMSAlgorithm.DES_EDE3_CBC).build());

        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String transactionId = hex(MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded()));
        Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
        put(attributes, MESSAGE_TYPE, new DERPrintableString(PKCS_REQ));
        put(attributes, TRANSACTION_ID, new DERPrintableString(transactionId));
        put(attributes, SENDER_NONCE, new DEROctetString(nonce));

        CMSSignedDataGenerator signed = new CMSSignedDataGenerator();
        signed.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), self));
        signed.addCertificate(new X509CertificateHolder(self.getEncoded()));
        byte[] message = signed.generate(new CMSProcessableByteArray(enveloped.getEncoded()), true).getEncoded();

        CMSSignedData response = new CMSSignedData(request(url, "PKIOperation", caps.contains("POSTPKIOperation") ? message : null,
                message));
        SignerInformation info = response.getSignerInfos().getSigners().iterator().next();
        if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(recipient))) {
            throw new SecurityException("SCEP response signature not valid");
        }
        AttributeTable answer = info.getSignedAttributes();
        if (!CERT_REP.equals(text(answer, MESSAGE_TYPE)) || !transactionId.equals(text(answer, TRANSACTION_ID))
                || answer.get(RECIPIENT_NONCE) == null || !MessageDigest.isEqual(nonce,
                ASN1OctetString.getInstance(answer.get(RECIPIENT_NONCE).getAttrValues().getObjectAt(0)).getOctets())) {
            throw new SecurityException("SCEP response does not answer this request");
        }
        String status = text(answer, PKI_STATUS);
        if (STATUS_FAILURE.equals(status)) {
            String failInfo = text(answer, FAIL_INFO);
            int i = failInfo == null ? -1 : Integer.parseInt(failInfo);
            throw new IOException("SCEP enrolment refused: " + (i >= 0 && i < FAIL_INFOS.length ? FAIL_INFOS[i] : failInfo));
        }
        if (!STATUS_SUCCESS.equals(status)) {
            throw new IOException("SCEP enrolment not granted (pkiStatus " + status + ")");
        }

        RecipientInformation mine = new CMSEnvelopedData((byte[]) response.getSignedContent().getContent())
                .getRecipientInfos().getRecipients().iterator().next();
        byte[] certsOnly = mine.getContent(new JceKeyTransEnvelopedRecipient(keyPair.getPrivate()));
        X509Certificate issued = null;
        List<X509Certificate> others = new ArrayList<>();
        for (X509CertificateHolder holder : new CMSSignedData(certsOnly).getCertificates().getMatches(null)) {
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
            if (cert.getPublicKey().equals(keyPair.getPublic())) {
                issued = cert;
            } else {
                others.add(cert);
            }
        }
        if (issued == null) {
            throw new IOException("SCEP response holds no certificate for the new key");
        }
        AppLog.i(TAG, "Certificate issued: " + issued.getSubjectX500Principal() + " by " + issued.getIssuerX500Principal());

        X509Certificate[] chain = new X509Certificate[1 + others.size()];
        chain[0] = issued;
        for (int i = 0; i < others.size(); i++) {
            chain[i + 1] = others.get(i);
        }
        char[] password = parameters.optString("password", parameters.optString("certificate_password", "")).toCharArray();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        pkcs12.setKeyEntry(parameters.optString("certificateAlias", parameters.optString("name", "scepCertificate")),
                keyPair.getPrivate(), password, chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkcs12.store(out, password);
        return out.toByteArray();
    }

    /**
     * The certificate requests are encrypted for: the CA's own (a single DER certificate), or the
     * RA's when the answer is a certificate bundle (the one that is not a CA).
     */
    private static X509Certificate recipient(byte[] caCert) throws Exception {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        try {
            return converter.getCertificate(new X509CertificateHolder(caCert));
        } catch (IOException notSingle) {
            X509Certificate ca = null;
            for (X509CertificateHolder holder : new CMSSignedData(caCert).getCertificates().getMatches(null)) {
                X509Certificate cert = converter.getCertificate(holder);
                if (cert.getBasicConstraints() < 0) {
                    return cert;
                }
                ca = cert;
            }
            if (ca == null) {
                throw new IOException("GetCACert returned no certificate");
            }
            return ca;
        }
    }

    /** One SCEP operation: a GET with the message as parameter, or a POST of the message when posted is set. */
    private static byte[] request(String url, String operation, byte[] posted, byte[] message) throws IOException {
        String query = url + (url.contains("?") ? "&" : "?") + "operation=" + operation;
        if (message != null && posted == null) {
            query += "&message=" + URLEncoder.encode(android.util.Base64.encodeToString(message, android.util.Base64.NO_WRAP), "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(query).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (posted != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-pki-message");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(posted);
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("SCEP " + operation + " answered HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] request(String url, String operation, byte[] message) throws IOException {
        return request(url, operation, null, message);
    }

    private static void put(Hashtable<ASN1ObjectIdentifier, Attribute> table, ASN1ObjectIdentifier type, ASN1Encodable value) {
        table.put(type, new Attribute(type, new DERSet(value)));
    }

    private static String text(AttributeTable table, ASN1ObjectIdentifier type) {
        Attribute attribute = table.get(type);
        return attribute == null ? null : ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
