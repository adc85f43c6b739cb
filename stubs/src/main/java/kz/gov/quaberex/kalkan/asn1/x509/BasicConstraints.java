/* Stand-in for the KALKAN provider's BasicConstraints: BouncyCastle's BasicConstraints. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;

public class BasicConstraints extends org.bouncycastle.asn1.x509.BasicConstraints implements ASN1Encodable {

    public BasicConstraints(boolean cA) {
        super(cA);
    }

    /** A CA certificate with the given path length constraint. */
    public BasicConstraints(int pathLenConstraint) {
        super(pathLenConstraint);
    }
}
