/*
 * Stand-in for the KALKAN provider's ASN1Set: a DER set of BouncyCastle (BouncyCastle's own ASN1Set
 * can't be subclassed outside its package).
 */
package kz.gov.quaberex.kalkan.asn1;

public class ASN1Set extends org.bouncycastle.asn1.DERSet implements ASN1Encodable {

    public ASN1Set(org.bouncycastle.asn1.ASN1Encodable element) {
        super(element);
    }
}
