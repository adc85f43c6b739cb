/* Stand-in for the KALKAN provider's AccessDescription: BouncyCastle's AccessDescription. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AccessDescription extends org.bouncycastle.asn1.x509.AccessDescription implements ASN1Encodable {

    public AccessDescription(ASN1ObjectIdentifier accessMethod, org.bouncycastle.asn1.x509.GeneralName accessLocation) {
        super(accessMethod, accessLocation);
    }
}
