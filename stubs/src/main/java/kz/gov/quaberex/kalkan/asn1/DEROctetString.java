/* Stand-in for the KALKAN provider's DEROctetString: BouncyCastle's DEROctetString. */
package kz.gov.quaberex.kalkan.asn1;

public class DEROctetString extends org.bouncycastle.asn1.DEROctetString implements ASN1Encodable {

    public DEROctetString(byte[] octets) {
        super(octets);
    }
}
