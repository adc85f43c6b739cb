/*
 * Stand-in for the KALKAN provider's CMSSignedDataGenerator: BouncyCastle's CMSSignedDataGenerator,
 * signing with JcaContentSignerBuilder under the provider named at generate(); the signature
 * algorithm follows from the digest OID and the key's algorithm.
 */
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {

    private record Signer(PrivateKey key, X509Certificate cert, String digestOid, AttributeTable signed,
            AttributeTable unsigned) {
    }

    private final List<Signer> signers = new ArrayList<>();

    public CMSSignedDataGenerator() {
        setDefiniteLengthEncoding(true);
    }

    public void addSigner(PrivateKey key, X509Certificate cert, String digestOID) {
        addSigner(key, cert, digestOID, null, null);
    }

    /** signedAttributes are added to the default ones (content type, signing time, message digest); either may be null. */
    public void addSigner(PrivateKey key, X509Certificate cert, String digestOID, AttributeTable signedAttributes,
            AttributeTable unsignedAttributes) {
        signers.add(new Signer(key, cert, digestOID, signedAttributes, unsignedAttributes));
    }

    public void addCertificatesAndCRLs(CertStore store) throws GeneralSecurityException, CMSException {
        addCertificates(new JcaCertStore(store.getCertificates(null)));
        if (!store.getCRLs(null).isEmpty()) {
            addCRLs(new JcaCRLStore(store.getCRLs(null)));
        }
    }

    /** Signs content with the signers added so far; encapsulate puts the content into the result. */
    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        for (Signer s : signers) {
            String algorithm = signatureAlgorithm(s.digestOid(), s.key().getAlgorithm(), provider);
            try {
                JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                        .setContentDigest(new DefaultDigestAlgorithmIdentifierFinder().find(new ASN1ObjectIdentifier(s.digestOid())));
                if (s.signed() != null) {
                    builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(s.signed()));
                }
                if (s.unsigned() != null) {
                    builder.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(s.unsigned()));
                }
                addSignerInfoGenerator(builder.build(
                        new JcaContentSignerBuilder(algorithm).setProvider(provider).build(s.key()), s.cert()));
            } catch (IllegalArgumentException e) {
                throw new NoSuchAlgorithmException("No signature algorithm " + algorithm, e);
            } catch (OperatorCreationException | GeneralSecurityException e) {
                if (e.getCause() instanceof NoSuchProviderException) {
                    throw (NoSuchProviderException) e.getCause();
                }
                throw new CMSException(e.getMessage(), e);
            }
        }
        signers.clear();
        return generate(content instanceof CMSTypedData ? (CMSTypedData) content : typed(content), encapsulate);
    }

    @Override
    public CMSSignedData generate(CMSTypedData content, boolean encapsulate) throws CMSException {
        return CMSSignedData.of(super.generate(content, encapsulate));
    }

    /** E.g. SHA256WITHRSA, GOST3411WITHECGOST3410, GOST3411-2012-512WITHECGOST3410-2012-512. */
    private static String signatureAlgorithm(String digestOid, String keyAlgorithm, String provider) {
        String digest = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(digestOid));
        Provider p = Security.getProvider(provider);
        if (digest.equals(digestOid) && p != null && p.getService("MessageDigest", digestOid) != null) {
            digest = p.getService("MessageDigest", digestOid).getAlgorithm();
        }
        String key = keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm;
        if (key.equals("ECGOST3410-2012")) {
            key += digest.endsWith("512") ? "-512" : "-256";
        }
        return digest + "WITH" + key;
    }

    private static CMSTypedData typed(CMSProcessable content) throws CMSException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            content.write(out);
            return new CMSProcessableByteArray(out.toByteArray());
        } catch (IOException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }
}
