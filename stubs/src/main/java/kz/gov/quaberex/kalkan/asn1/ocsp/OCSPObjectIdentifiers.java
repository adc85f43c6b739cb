/* Stand-in for the KALKAN provider's OCSP object identifiers (RFC 6960). */
package kz.gov.quaberex.kalkan.asn1.ocsp;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;

public interface OCSPObjectIdentifiers {
    /** The OCSP no-check extension. */
    DERObjectIdentifier id_pkix_ocsp_nocheck = new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.5");
}
