/* Stand-in for the KALKAN provider's DERSequence: BouncyCastle's DERSequence. */
package kz.gov.quaberex.kalkan.asn1;

public class DERSequence extends ASN1Sequence {

    public DERSequence(org.bouncycastle.asn1.ASN1EncodableVector elements) {
        super(elements);
    }

    public DERSequence(org.bouncycastle.asn1.ASN1Encodable[] elements) {
        super(elements);
    }
}
