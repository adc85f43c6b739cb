/* Stand-in for the KALKAN provider's ExtendedKeyUsage: BouncyCastle's ExtendedKeyUsage. */
package kz.gov.quaberex.kalkan.asn1.x509;

import java.util.Vector;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;

public class ExtendedKeyUsage extends org.bouncycastle.asn1.x509.ExtendedKeyUsage implements ASN1Encodable {

    /** The key purposes in the vector's order. */
    public ExtendedKeyUsage(Vector<KeyPurposeId> usages) {
        super(usages);
    }
}
