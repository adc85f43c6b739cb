/* Stand-in for the KALKAN provider's X509ExtensionsGenerator: BouncyCastle's, giving the stand-in X509Extensions. */
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;

public class X509ExtensionsGenerator extends org.bouncycastle.asn1.x509.X509ExtensionsGenerator {

    @Override
    public X509Extensions generate() {
        return new X509Extensions(ASN1Sequence.getInstance(super.generate().toASN1Primitive()));
    }
}
