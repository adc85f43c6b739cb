/* Stand-in for the KALKAN provider's PolicyInformation: BouncyCastle's PolicyInformation. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

public class PolicyInformation extends org.bouncycastle.asn1.x509.PolicyInformation implements ASN1Encodable {

    /** policyQualifiers may be null: the policy then has none. */
    public PolicyInformation(ASN1ObjectIdentifier policyIdentifier, ASN1Sequence policyQualifiers) {
        super(policyIdentifier, policyQualifiers);
    }
}
