/* Stand-in for the KALKAN provider's AuthorityKeyIdentifierStructure: BouncyCastle's. */
package kz.gov.quaberex.kalkan.x509.extension;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

public class AuthorityKeyIdentifierStructure extends org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure {

    /** The identifier of the issuer certificate's key (its subject key identifier, else computed). */
    public AuthorityKeyIdentifierStructure(X509Certificate issuerCert) throws CertificateParsingException {
        super(issuerCert);
    }
}
