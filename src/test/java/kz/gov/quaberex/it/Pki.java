/*
 * Builds test PKI material at run time: RSA key pairs, X.509 certificates (self-signed or signed
 * by a given issuer), certificates issued from PEM certification requests, PKCS#12 files and PEM
 * text. The shorter cert overload and issue both pass through the full cert method. That method
 * takes each serial from one shared counter, so certificates made in the same run get distinct
 * serials.
 */
package kz.gov.quaberex.it;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/** Keys, certificates and key store files made at run time with BouncyCastle and the JDK. */
public final class Pki {

    public static final long DAY = 24L * 3600 * 1000;
    /**
     * Seeded with the current time and incremented before each use, so the first certificate gets
     * the seed plus one. Serials rise within a run, and the atomic counter keeps them distinct
     * across threads too.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private Pki() {
    }

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate for the key, signed by the issuer (self-signed when issuerCert is null), valid
     * from notBefore to notAfter. keyUsage as KeyUsage bits, 0 for none; a CA gets basic constraints.
     */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuerCert, PrivateKey issuerKey,
            Date notBefore, Date notAfter, int keyUsage, boolean ca, KeyPurposeId... extKeyUsages) throws Exception {
        // For a self-signed certificate the issuer name is the subject string itself. Otherwise it
        // is the issuer certificate's subject in RFC 2253 form, so the issuer name matches the
        // issuer's subject.
        X500Name issuer = new X500Name(issuerCert == null ? subject : issuerCert.getSubjectX500Principal().getName());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                notBefore, notAfter, new X500Name(subject), key);
        // Critical basic constraints with no path length limit; non-CA certificates get no basic
        // constraints extension at all.
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        // Added as a critical extension only when some bit is set, so 0 leaves the extension out
        // instead of writing an empty one.
        if (keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (extKeyUsages.length > 0) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(extKeyUsages));
        }
        // Signed with SHA256withRSA by issuerKey, so that key must be RSA; for a self-signed
        // certificate it is the subject's own private key.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** A certificate valid from yesterday for a year. */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuerCert, PrivateKey issuerKey,
            int keyUsage, boolean ca, KeyPurposeId... extKeyUsages) throws Exception {
        long now = System.currentTimeMillis();
        return cert(subject, key, issuerCert, issuerKey, new Date(now - DAY), new Date(now + 365 * DAY), keyUsage, ca,
                extKeyUsages);
    }

    /** A certificate for the public key of a PEM certification request, signed by the issuer. */
    public static X509Certificate issue(String csrPem, X509Certificate issuerCert, PrivateKey issuerKey, int keyUsage,
            KeyPurposeId... extKeyUsages) throws Exception {
        // Only the request's subject and public key are used, for a non-CA certificate valid from
        // yesterday for a year.
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(csr(csrPem));
        return cert(csr.getSubject().toString(), csr.getPublicKey(), issuerCert, issuerKey, keyUsage, false, extKeyUsages);
    }

    public static PKCS10CertificationRequest csr(String pem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // The cast expects the PEM to hold a certification request; any other PEM object
            // throws ClassCastException, and text with no PEM object gives null.
            return (PKCS10CertificationRequest) parser.readObject();
        }
    }

    /** A standard PKCS#12 file holding one key with its chain. */
    public static File p12(File file, String alias, char[] password, PrivateKey key, Certificate... chain) throws Exception {
        // The store is asked of the BouncyCastle provider by name, so that provider must be
        // registered before this call.
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        store.setKeyEntry(alias, key, password, chain);
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        return file;
    }

    public static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        // Closing the writer flushes the PEM text into the StringWriter, which is why the text is
        // read only after the try block.
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }
}
