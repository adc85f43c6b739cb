/* Stand-in for the KALKAN provider's X509Extensions: BouncyCastle's X509Extensions. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

public class X509Extensions extends org.bouncycastle.asn1.x509.X509Extensions implements ASN1Encodable {

    public static final DERObjectIdentifier SubjectAlternativeName = new DERObjectIdentifier("2.5.29.17");

    public X509Extensions(ASN1Sequence extensions) {
        super(extensions);
    }
}
