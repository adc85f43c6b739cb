/* Stand-in for the KALKAN provider's DisplayText: BouncyCastle's DisplayText. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;

public class DisplayText extends org.bouncycastle.asn1.x509.DisplayText implements ASN1Encodable {

    /** type: 0 IA5String, 1 BMPString, 2 UTF8String, 3 VisibleString. */
    public DisplayText(int type, String text) {
        super(type, text);
    }
}
