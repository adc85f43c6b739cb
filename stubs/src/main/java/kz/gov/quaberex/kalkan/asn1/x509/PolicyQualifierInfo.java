/* Stand-in for the KALKAN provider's PolicyQualifierInfo: BouncyCastle's PolicyQualifierInfo. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class PolicyQualifierInfo extends org.bouncycastle.asn1.x509.PolicyQualifierInfo implements ASN1Encodable {

    /** A CPS pointer qualifier with the given URI. */
    public PolicyQualifierInfo(String cps) {
        super(cps);
    }

    public PolicyQualifierInfo(ASN1ObjectIdentifier policyQualifierId, org.bouncycastle.asn1.ASN1Encodable qualifier) {
        super(policyQualifierId, qualifier);
    }
}
