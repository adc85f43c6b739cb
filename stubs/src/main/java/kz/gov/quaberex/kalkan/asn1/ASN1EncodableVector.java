/* Stand-in for the KALKAN provider's ASN1EncodableVector: BouncyCastle's ASN1EncodableVector. */
package kz.gov.quaberex.kalkan.asn1;

public class ASN1EncodableVector extends org.bouncycastle.asn1.ASN1EncodableVector {
}
