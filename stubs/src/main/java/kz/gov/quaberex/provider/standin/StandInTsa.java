/*
 * Stand-in for a time-stamp authority: in-process, with its own run-time RSA key and certificate,
 * answering RFC 3161 requests with bcpkix's TimeStampResponseGenerator.
 */
package kz.gov.quaberex.provider.standin;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import kz.gov.quaberex.reference.TSAPolicy;

/**
 * Tokens carry the GOST 2015 policy OID from TSAPolicy but an SHA256withRSA signature. The key is
 * made at the first get and kept for the JVM's life. Token serials count up from the clock's
 * milliseconds at that moment.
 */
public final class StandInTsa {

    private static StandInTsa instance;

    private final StandInKeys keys = new StandInKeys("Stand-in TSA", KeyPurposeId.id_kp_timeStamping);

    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    private StandInTsa() {
    }

    public static synchronized StandInTsa get() {
        if (instance == null) {
            instance = new StandInTsa();
        }
        return instance;
    }

    /** The certificate that signs the time-stamp tokens. */
    public X509Certificate getCertificate() {
        return keys.certificate;
    }

    /**
     * Answers a DER TimeStampReq with a DER TimeStampResp; one with an unknown hash or a bad
     * imprint gets a rejection.
     */
    public byte[] respond(byte[] request) throws IOException {
        TimeStampRequest req = new TimeStampRequest(request);
        try {
            TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().build(StandInKeys.SIGNATURE_ALGORITHM,
                            keys.keyPair.getPrivate(), keys.certificate),
                    new JcaDigestCalculatorProviderBuilder().build()
                            .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                    new ASN1ObjectIdentifier(TSAPolicy.TSA_GOST_2015.getPolicyOid()));
            tokens.addCertificates(new JcaCertStore(List.of(keys.certificate)));
            TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
            return gen.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
        } catch (TSPException | GeneralSecurityException | OperatorCreationException e) {
            throw new IOException("The stand-in TSA cannot answer: " + e.getMessage(), e);
        }
    }
}
