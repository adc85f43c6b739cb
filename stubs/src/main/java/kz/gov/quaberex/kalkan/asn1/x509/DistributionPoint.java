/* Stand-in for the KALKAN provider's DistributionPoint: BouncyCastle's DistributionPoint. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.ReasonFlags;

public class DistributionPoint extends org.bouncycastle.asn1.x509.DistributionPoint implements ASN1Encodable {

    public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPointName name, ReasonFlags reasons,
            org.bouncycastle.asn1.x509.GeneralNames cRLIssuer) {
        super(name, reasons, cRLIssuer);
    }
}
