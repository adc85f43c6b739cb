/* Stand-in for the provider utility library's signing entity: a private key and its certificate chain. */
package kz.gov.quaberex.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class SigningEntity {

    private final PrivateKey key;

    private final List<X509Certificate> certificateChain;

    public SigningEntity(PrivateKey key, List<X509Certificate> certificateChain) {
        this.key = key;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getKey() {
        return key;
    }

    /** The signer's certificate first, then its issuers as the key store holds them. */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }
}
