/* Stand-in for the KALKAN provider's GeneralName: BouncyCastle's GeneralName. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;

public class GeneralName extends org.bouncycastle.asn1.x509.GeneralName implements ASN1Encodable {

    /** tag: one of the name kinds (uniformResourceIdentifier, dNSName, rfc822Name, ...). */
    public GeneralName(int tag, String name) {
        super(tag, name);
    }
}
