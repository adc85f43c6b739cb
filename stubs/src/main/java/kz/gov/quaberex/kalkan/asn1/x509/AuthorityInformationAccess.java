/* Stand-in for the KALKAN provider's AuthorityInformationAccess: BouncyCastle's, from a sequence of AccessDescriptions. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public class AuthorityInformationAccess extends org.bouncycastle.asn1.x509.AuthorityInformationAccess
        implements ASN1Encodable {

    /**
     * An empty sequence gives an empty list here; BouncyCastle's reading of a sequence throws
     * instead.
     */
    public AuthorityInformationAccess(ASN1Sequence descriptions) {
        super(toArray(descriptions));
    }

    private static org.bouncycastle.asn1.x509.AccessDescription[] toArray(ASN1Sequence seq) {
        org.bouncycastle.asn1.x509.AccessDescription[] result = new org.bouncycastle.asn1.x509.AccessDescription[seq.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = org.bouncycastle.asn1.x509.AccessDescription.getInstance(seq.getObjectAt(i));
        }
        return result;
    }
}
