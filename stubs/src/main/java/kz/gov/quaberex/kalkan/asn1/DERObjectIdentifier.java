/* Stand-in for the KALKAN provider's DERObjectIdentifier: BouncyCastle's ASN1ObjectIdentifier. */
package kz.gov.quaberex.kalkan.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends ASN1ObjectIdentifier implements ASN1Encodable {

    public DERObjectIdentifier(String identifier) {
        super(identifier);
    }
}
