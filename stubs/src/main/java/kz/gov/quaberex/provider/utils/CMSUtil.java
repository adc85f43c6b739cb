/*
 * Stand-in for the provider utility library's CMS signing on bcpkix: CAdES-BES (the ESS
 * signing-certificate-v2 attribute), and CAdES-T by adding a time-stamp token of the stand-in TSA
 * over each signature value as the signatureTimeStampToken unsigned attribute.
 */
package kz.gov.quaberex.provider.utils;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.standin.StandInTsa;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

public class CMSUtil {

    /**
     * Signs data with the entity's key, its chain going into the CMS. encapsulate puts the data
     * inside; digested means data is already the digest of the content (of the key's digest
     * algorithm), so the signature is detached whatever encapsulate says.
     */
    public static CMSSignedData createCAdES(SigningEntity entity, byte[] data, boolean encapsulate, boolean digested,
            Provider provider) throws ProviderUtilException {
        try {
            X509Certificate cert = entity.getCertificateChain().get(0);
            Algorithms alg = Algorithms.of(entity.getKey());
            MessageDigest md = Algorithms.digest(alg.digestName, provider);
            DigestCalculator digest = calculator(alg.digestAlgorithm, md, digested ? data : null);
            AttributeTable signed = new AttributeTable(signingCertificateV2(cert));
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(a -> digest)
                    .setContentDigest(alg.digestAlgorithm)
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signed))
                    .build(alg.contentSigner(entity.getKey(), provider), new JcaX509CertificateHolder(cert)));
            gen.addCertificates(new JcaCertStore(entity.getCertificateChain()));
            org.bouncycastle.cms.CMSSignedData cms = digested
                    ? gen.generate(new CMSAbsentContent(), false)
                    : gen.generate(new CMSProcessableByteArray(data), encapsulate);
            return new CMSSignedData(cms.toASN1Structure());
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNING_ERROR, "CMS signing failed: " + e.getMessage(), e);
        }
    }

    /** Adds to each signer a time-stamp token of the stand-in TSA over its signature value. */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity entity, TSAProfile profile, Provider provider)
            throws ProviderUtilException {
        KalkanHashAlgorithm hash = profile.getHashAlgorithm();
        try {
            List<SignerInformation> signers = new ArrayList<>();
            for (SignerInformation si : cms.getSignerInfos().getSigners()) {
                TimeStampToken token = timeStamp(Algorithms.digest(hash.getJcaName(), provider).digest(si.getSignature()),
                        hash, profile);
                AttributeTable unsigned = si.getUnsignedAttributes() != null ? si.getUnsignedAttributes()
                        : new AttributeTable(new ASN1EncodableVector());
                unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        token.toCMSSignedData().toASN1Structure());
                signers.add(SignerInformation.replaceUnsignedAttributes(si, unsigned));
            }
            return CMSSignedData.replaceSigners(cms, new SignerInformationStore(signers));
        } catch (ProviderUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_ERROR, "Time-stamping failed: " + e.getMessage(), e);
        }
    }

    private static TimeStampToken timeStamp(byte[] imprint, KalkanHashAlgorithm hash, TSAProfile profile) throws Exception {
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(true);
        gen.setReqPolicy(new ASN1ObjectIdentifier(profile.getTsaPolicy().getPolicyOid()));
        TimeStampRequest req = gen.generate(new ASN1ObjectIdentifier(hash.getOid()), imprint,
                new BigInteger(64, new SecureRandom()));
        TimeStampResponse resp = new TimeStampResponse(StandInTsa.get().respond(req.getEncoded()));
        resp.validate(req);
        TimeStampToken token = resp.getTimeStampToken();
        if (token == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_ERROR,
                    "The TSA gave no token: status " + resp.getStatus() + " " + resp.getStatusString());
        }
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(StandInTsa.get().getCertificate()));
        return token;
    }

    /** The ESS signing-certificate-v2 attribute (SHA-256 of the certificate, its issuer and serial). */
    private static Attribute signingCertificateV2(X509Certificate cert) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))), cert.getSerialNumber());
        return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(hash, issuerSerial))));
    }

    /** A digest calculator over md; with preset, it ignores its input and gives preset. */
    private static DigestCalculator calculator(AlgorithmIdentifier id, MessageDigest md, byte[] preset) {
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                md.update((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                md.update(b, off, len);
            }
        };
        return new DigestCalculator() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return id;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }

            @Override
            public byte[] getDigest() {
                byte[] d = md.digest();
                return preset != null ? preset.clone() : d;
            }
        };
    }
}
