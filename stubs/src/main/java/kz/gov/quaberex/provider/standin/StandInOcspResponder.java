/*
 * Stand-in for an OCSP responder: in-process, with its own run-time RSA key and certificate. It
 * answers from a file of revoked serial numbers (hex, one a line) named by the system property
 * security.ocsp.revoked, read at each request; every other serial is good. Without the setting
 * there is no responder: respond throws IOException.
 */
package kz.gov.quaberex.provider.standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * One instance per JVM is made at the first get, so its key and certificate are new in each run.
 * Unlike a responder serving a real authority, it decides the status from the serial number alone,
 * not from the CertID's issuer name and key hashes. Each revoked entry gives the list file's
 * last-modified time as its revocation time and keyCompromise as its reason.
 */
public final class StandInOcspResponder {

    public static final String REVOKED_PROPERTY = "security.ocsp.revoked";

    private static StandInOcspResponder instance;

    private final StandInKeys keys = new StandInKeys("Stand-in OCSP responder", KeyPurposeId.id_kp_OCSPSigning);

    private StandInOcspResponder() {
    }

    public static synchronized StandInOcspResponder get() {
        if (instance == null) {
            instance = new StandInOcspResponder();
        }
        return instance;
    }

    /** The certificate that signs the responses. */
    public X509Certificate getCertificate() {
        return keys.certificate;
    }

    /** Answers a DER OCSPRequest with a DER OCSPResponse; IOException when there is no responder. */
    public byte[] respond(byte[] request) throws IOException {
        String list = System.getProperty(REVOKED_PROPERTY);
        if (list == null || list.isBlank()) {
            throw new IOException("No OCSP responder: " + REVOKED_PROPERTY + " is not set");
        }
        Path file = Paths.get(list);
        Set<BigInteger> revoked = readSerials(file);
        Date revokedAt = new Date(Files.getLastModifiedTime(file).toMillis());
        try {
            OCSPReq req = new OCSPReq(request);
            BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(keys.certificate.getPublicKey(),
                    new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
            for (Req one : req.getRequestList()) {
                CertificateID id = one.getCertID();
                CertificateStatus status = revoked.contains(id.getSerialNumber())
                        ? new RevokedStatus(revokedAt, CRLReason.keyCompromise) : CertificateStatus.GOOD;
                builder.addResponse(id, status);
            }
            Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (nonce != null) {
                builder.setResponseExtensions(new Extensions(nonce));
            }
            X509CertificateHolder[] chain = {new JcaX509CertificateHolder(keys.certificate)};
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder(StandInKeys.SIGNATURE_ALGORITHM).build(keys.keyPair.getPrivate()),
                    chain, new Date())).getEncoded();
        } catch (OCSPException | OperatorCreationException | GeneralSecurityException e) {
            throw new IOException("The stand-in OCSP responder cannot answer: " + e.getMessage(), e);
        }
    }

    private static Set<BigInteger> readSerials(Path file) throws IOException {
        Set<BigInteger> serials = new HashSet<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String hex = line.trim();
            if (!hex.isEmpty() && !hex.startsWith("#")) {
                try {
                    serials.add(new BigInteger(hex, 16));
                } catch (NumberFormatException e) {
                    throw new IOException("Not a hex serial number in " + file + ": " + hex, e);
                }
            }
        }
        return serials;
    }
}
