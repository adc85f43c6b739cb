/* Stand-in for the KALKAN provider's KeyUsage: BouncyCastle's KeyUsage (bit masks as its constants). */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;

public class KeyUsage extends org.bouncycastle.asn1.x509.KeyUsage implements ASN1Encodable {

    public KeyUsage(int usage) {
        super(usage);
    }
}
