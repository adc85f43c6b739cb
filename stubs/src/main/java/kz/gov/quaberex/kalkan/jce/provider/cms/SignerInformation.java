/* Stand-in for the KALKAN provider's SignerInformation: BouncyCastle's, verified with a named provider. */
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class SignerInformation extends org.bouncycastle.cms.SignerInformation {

    protected SignerInformation(org.bouncycastle.cms.SignerInformation base) {
        super(base);
    }

    static SignerInformation of(org.bouncycastle.cms.SignerInformation signer) {
        return signer instanceof SignerInformation ? (SignerInformation) signer : new SignerInformation(signer);
    }

    /** Whether the signature verifies with cert's key, also failing when cert was not valid at the signing time. */
    public boolean verify(X509Certificate cert, String provider) throws CMSException {
        try {
            return verify(builder(provider).build(cert));
        } catch (OperatorCreationException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }

    /** Whether the signature verifies with key. provider null: the JCA's choice. */
    public boolean verify(PublicKey key, String provider) throws CMSException {
        try {
            return verify(builder(provider).build(key));
        } catch (OperatorCreationException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }

    private static JcaSimpleSignerInfoVerifierBuilder builder(String provider) {
        JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
        return provider == null ? builder : builder.setProvider(provider);
    }

    /** A copy of signer with the given unsigned attributes (e.g. a timestamp). */
    public static SignerInformation replaceUnsignedAttributes(org.bouncycastle.cms.SignerInformation signer,
            AttributeTable unsignedAttributes) {
        return of(org.bouncycastle.cms.SignerInformation.replaceUnsignedAttributes(signer, unsignedAttributes));
    }
}
