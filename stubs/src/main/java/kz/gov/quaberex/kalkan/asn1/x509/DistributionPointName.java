/* Stand-in for the KALKAN provider's DistributionPointName: BouncyCastle's DistributionPointName. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;

public class DistributionPointName extends org.bouncycastle.asn1.x509.DistributionPointName implements ASN1Encodable {

    /** A full name. */
    public DistributionPointName(org.bouncycastle.asn1.x509.GeneralNames fullName) {
        super(fullName);
    }
}
