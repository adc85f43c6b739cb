/* Stand-in helper for the TSA and OCSP stand-ins: a run-time RSA key and a self-signed certificate for it. */
package kz.gov.quaberex.provider.standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Each object makes a 2048-bit RSA key and self-signs its certificate, with a serial from the
 * clock in milliseconds, so what the key signs chains to no issuing authority, unlike a real TSA's
 * or OCSP responder's certificate.
 */
final class StandInKeys {

    static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    final KeyPair keyPair;

    final X509Certificate certificate;

    /** A new RSA key and a ten-year certificate named cn whose only (critical) extended key usage is purpose. */
    StandInKeys(String cn, KeyPurposeId purpose) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            keyPair = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=" + cn);
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86_400_000L), new Date(now + 10 * 365 * 86_400_000L), name, keyPair.getPublic());
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
            ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
            X509CertificateHolder holder = builder.build(signer);
            certificate = new JcaX509CertificateConverter().getCertificate(holder);
        } catch (GeneralSecurityException | OperatorCreationException | CertIOException e) {
            throw new IllegalStateException("Cannot make the stand-in's key", e);
        }
    }
}
