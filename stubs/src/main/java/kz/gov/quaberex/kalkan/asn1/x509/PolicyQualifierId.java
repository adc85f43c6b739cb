/* Stand-in for the KALKAN provider's PolicyQualifierId: the policy qualifier OIDs (RFC 5280). */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;

public class PolicyQualifierId extends DERObjectIdentifier {

    public static final PolicyQualifierId id_qt_cps = new PolicyQualifierId("1.3.6.1.5.5.7.2.1");
    public static final PolicyQualifierId id_qt_unotice = new PolicyQualifierId("1.3.6.1.5.5.7.2.2");

    private PolicyQualifierId(String id) {
        super(id);
    }
}
