/* Stand-in for the KALKAN provider's OIW object identifiers. */
package kz.gov.quaberex.kalkan.asn1.oiw;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;

public interface OIWObjectIdentifiers {
    /** SHA-1. */
    DERObjectIdentifier idSHA1 = new DERObjectIdentifier("1.3.14.3.2.26");
}
