/* Stand-in for the KALKAN provider's GeneralNames: BouncyCastle's GeneralNames, from a sequence of GeneralName. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public class GeneralNames extends org.bouncycastle.asn1.x509.GeneralNames implements ASN1Encodable {

    public GeneralNames(ASN1Sequence names) {
        super(toArray(names));
    }

    private static org.bouncycastle.asn1.x509.GeneralName[] toArray(ASN1Sequence seq) {
        org.bouncycastle.asn1.x509.GeneralName[] result = new org.bouncycastle.asn1.x509.GeneralName[seq.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = org.bouncycastle.asn1.x509.GeneralName.getInstance(seq.getObjectAt(i));
        }
        return result;
    }
}
