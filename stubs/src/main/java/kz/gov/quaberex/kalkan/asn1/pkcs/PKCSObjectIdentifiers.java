/* Stand-in for the KALKAN provider's PKCS object identifiers (PKCS #1). */
package kz.gov.quaberex.kalkan.asn1.pkcs;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;

public interface PKCSObjectIdentifiers {
    DERObjectIdentifier sha1WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.5");
    DERObjectIdentifier sha256WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.11");
}
