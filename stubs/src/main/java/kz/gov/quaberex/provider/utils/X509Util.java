/* Stand-in for the provider utility library's certificate helpers, on the JDK and BouncyCastle. */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyUsageType;

public class X509Util {

    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    private static final String EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4";

    /** A certificate from PEM text, or from Base64 DER without the PEM lines; the provider may be null. */
    public static X509Certificate getX509Certificate(String text, Provider provider) throws CertificateException, IOException {
        byte[] bytes;
        if (text.contains("-----BEGIN")) {
            bytes = text.getBytes(StandardCharsets.US_ASCII);
        } else {
            try {
                bytes = Base64.getMimeDecoder().decode(text.trim());
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a PEM or Base64 certificate", e);
            }
        }
        CertificateFactory cf = provider != null ? CertificateFactory.getInstance("X.509", provider)
                : CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
    }

    /** The certificate as a PEM block. */
    public static String getPem(X509Certificate cert) {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Certificate cannot be encoded", e);
        }
    }

    /** The subject's name, its attributes in the certificate's order. */
    public static X509Name getSubjectDN(X509Certificate cert) {
        return new X509Name(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString());
    }

    /** The index-th value of the attribute oid in the name, or null when there is none. */
    public static String getRdn(X509Name name, DERObjectIdentifier oid, int index) {
        List<String> values = name.getValues(oid);
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    /** True when the certificate has a key usage extension with that bit set. */
    public static boolean containsKeyUsage(X509Certificate cert, KeyUsageType type) {
        boolean[] usage = cert.getKeyUsage();
        return usage != null && usage.length > type.getBit() && usage[type.getBit()];
    }

    /**
     * The kinds of the certificate (maybe none): AUTHENTICATION for extended key usage clientAuth,
     * or (older certificates lack it) key usage keyEncipherment or keyAgreement without
     * nonRepudiation; SIGNATURE for key usage nonRepudiation or extended key usage
     * emailProtection. UNKNOWN_KNCA_CERTIFICATE_TYPE when the extensions cannot be read.
     */
    public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate cert) throws ProviderUtilException {
        List<String> eku;
        try {
            eku = cert.getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE,
                    "Extended key usage cannot be read: " + e.getMessage(), e);
        }
        boolean nonRepudiation = containsKeyUsage(cert, KeyUsageType.NON_REPUDIATION);
        Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
        if ((eku != null && eku.contains(CLIENT_AUTH)) || (!nonRepudiation
                && (containsKeyUsage(cert, KeyUsageType.KEY_ENCIPHERMENT) || containsKeyUsage(cert, KeyUsageType.KEY_AGREEMENT)))) {
            types.add(KNCACertificateType.AUTHENTICATION);
        }
        if (nonRepudiation || (eku != null && eku.contains(EMAIL_PROTECTION))) {
            types.add(KNCACertificateType.SIGNATURE);
        }
        return types;
    }
}
