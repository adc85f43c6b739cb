/* Stand-in for the KALKAN provider's CRLDistPoint: BouncyCastle's CRLDistPoint. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;

public class CRLDistPoint extends org.bouncycastle.asn1.x509.CRLDistPoint implements ASN1Encodable {

    public CRLDistPoint(org.bouncycastle.asn1.x509.DistributionPoint[] points) {
        super(points);
    }
}
