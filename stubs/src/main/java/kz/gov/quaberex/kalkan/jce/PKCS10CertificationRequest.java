/*
 * Stand-in for the KALKAN provider's PKCS10CertificationRequest: a request built and signed with
 * BouncyCastle's PKCS10CertificationRequestBuilder and JcaContentSignerBuilder; a signature OID that
 * BouncyCastle doesn't name is signed with the JCA Signature registered under that OID.
 */
package kz.gov.quaberex.kalkan.jce;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class PKCS10CertificationRequest extends JcaPKCS10CertificationRequest {

    private PublicKey publicKey;

    /**
     * A request for subject and key, signed with signingKey. signatureAlgorithm is a signature OID;
     * attributes (may be null) is the request's SET OF Attribute.
     */
    public PKCS10CertificationRequest(String signatureAlgorithm, X509Name subject, PublicKey key, ASN1Set attributes,
            PrivateKey signingKey) throws GeneralSecurityException {
        this(signatureAlgorithm, subject, key, attributes, signingKey, null);
    }

    /** As above, signing with the named provider (null: the JCA's choice). */
    public PKCS10CertificationRequest(String signatureAlgorithm, X509Name subject, PublicKey key, ASN1Set attributes,
            PrivateKey signingKey, String provider) throws GeneralSecurityException {
        super(build(signatureAlgorithm, subject, key, attributes, signingKey, provider));
        this.publicKey = key;
    }

    /** A request from its DER encoding. */
    public PKCS10CertificationRequest(byte[] encoded) throws IOException {
        super(encoded);
    }

    private static org.bouncycastle.pkcs.PKCS10CertificationRequest build(String algorithm, X509Name subject,
            PublicKey key, ASN1Set attributes, PrivateKey signingKey, String provider) throws GeneralSecurityException {
        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(
                X500Name.getInstance(subject.toASN1Primitive()), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
                builder.addAttribute(attribute.getAttrType(), attribute.getAttributeValues());
            }
        }
        try {
            return builder.build(signer(algorithm, signingKey, provider));
        } catch (OperatorCreationException | RuntimeOperatorException e) {
            if (e.getCause() instanceof GeneralSecurityException) {
                throw (GeneralSecurityException) e.getCause();
            }
            throw new SignatureException(e.getMessage(), e);
        }
    }

    private static ContentSigner signer(String algorithm, PrivateKey key, String provider)
            throws GeneralSecurityException, OperatorCreationException {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algorithm);
        try {
            JcaContentSignerBuilder builder = new JcaContentSignerBuilder(new DefaultAlgorithmNameFinder().getAlgorithmName(oid));
            return (provider == null ? builder : builder.setProvider(provider)).build(key);
        } catch (IllegalArgumentException unknownToBouncyCastle) {
            // signed below with the Signature registered under the OID
        }
        Signature signature = provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        signature.initSign(key);
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(oid);
            }

            public OutputStream getOutputStream() {
                return OutputStreamFactory.createStream(signature);
            }

            public byte[] getSignature() {
                try {
                    return signature.sign();
                } catch (SignatureException e) {
                    throw new RuntimeOperatorException(e.getMessage(), e);
                }
            }
        };
    }

    /** The DER encoding. */
    public byte[] getDEREncoded() {
        try {
            return getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public PublicKey getPublicKey() throws InvalidKeyException, NoSuchAlgorithmException {
        return publicKey != null ? publicKey : super.getPublicKey();
    }

    /** Whether the request's signature verifies with its own public key. */
    public boolean verify() throws GeneralSecurityException {
        try {
            return isSignatureValid(new JcaContentVerifierProviderBuilder().build(getPublicKey()));
        } catch (OperatorCreationException | PKCSException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }
}
