/*
 * Stand-in helper of the provider utility library: the signature and digest a key signs with. RSA
 * keys: SHA256withRSA. The GOST stand-in keys of the KALKAN provider stand-in: ECGOST3410 keys
 * (GOST 34.310-2004) sign under the Kazakh 34.311-95/34.310-2004 OID, 512-bit ECGOST3410-2012
 * keys (GOST 2015) under the Kazakh 2015 OID; XML gets the
 * RFC 4051 / RFC 9231 GOST URIs of the algorithms that really run (BouncyCastle's).
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

final class Algorithms {

    private static final String XML_MORE = "http://www.w3.org/2001/04/xmldsig-more#";

    private static final String CPXMLSEC = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:";

    /** The Signature name under the KALKAN provider. */
    final String signatureName;

    /** The signature algorithm for certificates, requests and CMS. */
    final AlgorithmIdentifier signatureAlgorithm;

    /** The MessageDigest name and OID for CMS attributes and XML references. */
    final String digestName;

    final AlgorithmIdentifier digestAlgorithm;

    /** The XMLDSig URIs, or null where the JDK's own RSA-SHA256 applies. */
    final String xmlSignatureUri;

    final String xmlDigestUri;

    private Algorithms(String signatureName, AlgorithmIdentifier signatureAlgorithm, String digestName, String digestOid,
            String xmlSignatureUri, String xmlDigestUri) {
        this.signatureName = signatureName;
        this.signatureAlgorithm = signatureAlgorithm;
        this.digestName = digestName;
        this.digestAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid));
        this.xmlSignatureUri = xmlSignatureUri;
        this.xmlDigestUri = xmlDigestUri;
    }

    private static AlgorithmIdentifier id(String oid) {
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
    }

    /** The algorithms for a key (private or public); IllegalArgumentException for another kind. */
    static Algorithms of(Key key) {
        String alg = key.getAlgorithm();
        if ("RSA".equals(alg)) {
            return new Algorithms("SHA256withRSA", new AlgorithmIdentifier(
                    new ASN1ObjectIdentifier("1.2.840.113549.1.1.11"), DERNull.INSTANCE),
                    "SHA-256", "2.16.840.1.101.3.4.2.1", null, null);
        }
        if ("ECGOST3410".equals(alg) || "GOST3410".equals(alg)) {
            return new Algorithms("GOST3411WITHECGOST3410", id(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId()),
                    "GOST3411", "1.2.643.2.2.9", XML_MORE + "gostr34102001-gostr3411", XML_MORE + "gostr3411");
        }
        if ("ECGOST3410-2012".equals(alg)) {
            return new Algorithms("GOST3411-2012-512WITHECGOST3410-2012-512",
                    id(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId()), "GOST3411-2012-512",
                    "1.2.643.7.1.1.2.3", CPXMLSEC + "gostr34102012-gostr34112012-512", CPXMLSEC + "gostr34112012-512");
        }
        throw new IllegalArgumentException("No signature algorithm for " + alg + " keys");
    }

    /** A content signer for bcpkix's builders: this signature algorithm, the Signature from the provider. */
    ContentSigner contentSigner(PrivateKey key, Provider provider) throws GeneralSecurityException {
        Signature s = signature(signatureName, provider);
        s.initSign(key);
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    s.update(b, off, len);
                } catch (SignatureException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return signatureAlgorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return s.sign();
                } catch (SignatureException e) {
                    throw new RuntimeOperatorException(e.getMessage(), e);
                }
            }
        };
    }

    /** A Signature from the provider, or from the installed ones when it has none (or is null). */
    static Signature signature(String name, Provider provider) throws NoSuchAlgorithmException {
        if (provider != null) {
            try {
                return Signature.getInstance(name, provider);
            } catch (NoSuchAlgorithmException e) {
                // fall back to the installed providers
            }
        }
        return Signature.getInstance(name);
    }

    /** A MessageDigest from the provider, or from the installed ones when it has none (or is null). */
    static MessageDigest digest(String name, Provider provider) throws NoSuchAlgorithmException {
        if (provider != null) {
            try {
                return MessageDigest.getInstance(name, provider);
            } catch (NoSuchAlgorithmException e) {
                // fall back to the installed providers
            }
        }
        return MessageDigest.getInstance(name);
    }
}
