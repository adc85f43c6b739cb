/* Stand-in for the KALKAN provider's ASN1Encodable: BouncyCastle's ASN1Encodable under the provider's name. */
package kz.gov.quaberex.kalkan.asn1;

public interface ASN1Encodable extends org.bouncycastle.asn1.ASN1Encodable {
}
