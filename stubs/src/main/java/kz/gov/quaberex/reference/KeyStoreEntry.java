/* Stand-in for the provider utility library's key store entry: a key's certificate (or none). */
package kz.gov.quaberex.reference;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class KeyStoreEntry {

    private final X509Certificate x509Certificate;

    public KeyStoreEntry(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    /** The key's certificate, or null for a key that has none yet. */
    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /** The subject's common name; the whole subject when it has none. */
    public String getSubjectCn() {
        X500Name name = X500Name.getInstance(x509Certificate.getSubjectX500Principal().getEncoded());
        RDN[] cns = name.getRDNs(BCStyle.CN);
        return cns.length > 0 ? IETFUtils.valueToString(cns[0].getFirst().getValue()) : name.toString();
    }
}
