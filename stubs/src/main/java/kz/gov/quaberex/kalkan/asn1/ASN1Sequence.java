/*
 * Stand-in for the KALKAN provider's ASN1Sequence: the common type of the stand-in sequences, a DER
 * sequence of BouncyCastle (BouncyCastle's own ASN1Sequence can't be subclassed outside its package).
 */
package kz.gov.quaberex.kalkan.asn1;

public abstract class ASN1Sequence extends org.bouncycastle.asn1.DERSequence implements ASN1Encodable {

    protected ASN1Sequence(org.bouncycastle.asn1.ASN1EncodableVector elements) {
        super(elements);
    }

    protected ASN1Sequence(org.bouncycastle.asn1.ASN1Encodable[] elements) {
        super(elements);
    }
}
