/*
 * Stand-in for the provider utility library's path validation: PKIX on java.security.cert (no
 * revocation lists), optionally an OCSP check with bcpkix through the stand-in responder.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.standin.StandInOcspResponder;

/**
 * Checks a certificate against the given chain, with flags set by withOCSP and allowExpired before
 * validate is called. buildPath walks up from cert, matching each issuer in the chain by subject
 * name and signature, until it reaches a self-signed certificate that is in the chain, which
 * becomes the only trust anchor. The JDK's PKIX validator then checks that path with revocation
 * checking off, at a date that allowExpired may move inside cert's validity. When cert is itself
 * that root, only its dates are checked. With OCSP, a request carrying a nonce goes to the
 * in-process StandInOcspResponder, whose response must verify against its certificate and echo the
 * nonce before cert's status is read.
 */
public class PKIXUtil {

    private final X509Certificate cert;

    private final List<X509Certificate> chain;

    private boolean ocsp;

    private boolean allowExpired;

    /** cert is checked against chain: its issuers, the self-signed ones being the trusted roots. */
    public PKIXUtil(X509Certificate cert, List<X509Certificate> chain) {
        this.cert = cert;
        this.chain = chain;
    }

    /** Also asks the OCSP responder about cert. */
    public PKIXUtil withOCSP() {
        ocsp = true;
        return this;
    }

    /** Validates at a date inside cert's validity when the present one is outside it. */
    public PKIXUtil allowExpired() {
        allowExpired = true;
        return this;
    }

    /**
     * CERT_PATH_INVALID when no path to a root of the chain validates; with OCSP, CERT_REVOKED
     * (root cause KalkanException with OCSPCode.STATUS_REVOKED) or OCSP_ERROR.
     */
    public void validate() throws ProviderUtilException {
        List<X509Certificate> path = new ArrayList<>();
        X509Certificate root = buildPath(path);
        try {
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
            params.setRevocationEnabled(false);
            params.setDate(validationDate());
            if (path.isEmpty()) {
                root.checkValidity(params.getDate());
            } else {
                CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
                CertPathValidator.getInstance("PKIX").validate(certPath, params);
            }
        } catch (GeneralSecurityException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_INVALID,
                    "Certificate path does not validate: " + e.getMessage(), e);
        }
        if (ocsp) {
            checkOcsp(path.size() > 1 ? path.get(1) : root);
        }
    }

    /** Fills path from cert up to (not including) the root of the chain it reaches; gives the root. */
    private X509Certificate buildPath(List<X509Certificate> path) throws ProviderUtilException {
        X509Certificate current = cert;
        while (path.size() <= chain.size()) {
            if (selfSigned(current)) {
                if (chain.contains(current)) {
                    return current;
                }
                break;
            }
            path.add(current);
            X509Certificate issuer = null;
            for (X509Certificate c : chain) {
                if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && signedBy(current, c)) {
                    issuer = c;
                    break;
                }
            }
            if (issuer == null) {
                break;
            }
            current = issuer;
        }
        throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_INVALID,
                "No path from " + cert.getSubjectX500Principal() + " to a trusted root");
    }

    private static boolean selfSigned(X509Certificate c) {
        return c.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, c);
    }

    private static boolean signedBy(X509Certificate c, X509Certificate issuer) {
        try {
            c.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private Date validationDate() {
        Date now = new Date();
        if (!allowExpired) {
            return now;
        }
        if (now.after(cert.getNotAfter())) {
            Date d = new Date(cert.getNotAfter().getTime() - 1000);
            return d.before(cert.getNotBefore()) ? cert.getNotBefore() : d;
        }
        if (now.before(cert.getNotBefore())) {
            return cert.getNotBefore();
        }
        return now;
    }

    private void checkOcsp(X509Certificate issuer) throws ProviderUtilException {
        try {
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
                    .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
            byte[] nonce = new BigInteger(64, new SecureRandom()).toByteArray();
            Extension nonceExt = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce));
            OCSPReq req = new OCSPReqBuilder().addRequest(id).setRequestExtensions(new Extensions(nonceExt)).build();

            OCSPResp resp = new OCSPResp(StandInOcspResponder.get().respond(req.getEncoded()));
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new IOException("OCSP response status " + resp.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
            X509Certificate responder = StandInOcspResponder.get().getCertificate();
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder.getPublicKey()))) {
                throw new IOException("OCSP response signature does not verify");
            }
            Extension echoed = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (echoed == null || !echoed.getExtnValue().equals(nonceExt.getExtnValue())) {
                throw new IOException("OCSP response nonce does not match");
            }
            for (SingleResp single : basic.getResponses()) {
                if (!single.getCertID().equals(id)) {
                    continue;
                }
                Object status = single.getCertStatus();
                if (status == CertificateStatus.GOOD) {
                    return;
                }
                if (status instanceof RevokedStatus) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_REVOKED, "Certificate is revoked",
                            new KalkanException(OCSPCode.STATUS_REVOKED, "Certificate " + cert.getSerialNumber().toString(16)
                                    + " revoked at " + ((RevokedStatus) status).getRevocationTime()));
                }
                throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_ERROR, "Certificate status unknown",
                        new KalkanException(OCSPCode.STATUS_UNKNOWN, "OCSP responder does not know the certificate"));
            }
            throw new IOException("OCSP response does not name the certificate");
        } catch (ProviderUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_ERROR, "OCSP check failed: " + e.getMessage(),
                    new KalkanException(OCSPCode.NO_RESPONSE, e.getMessage(), e));
        }
    }
}
