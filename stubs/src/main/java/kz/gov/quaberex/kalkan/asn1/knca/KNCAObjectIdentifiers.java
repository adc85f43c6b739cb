/*
 * Stand-in for the KALKAN provider's object identifiers of the Kazakh GOST algorithms
 * (arc 1.2.398.3.10.1).
 */
package kz.gov.quaberex.kalkan.asn1.knca;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;

public interface KNCAObjectIdentifiers {
    /** GOST 34.311-95 hash with a GOST 34.310-2004 signature. */
    DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier("1.2.398.3.10.1.1.1.2");
    /** GOST 34.311-2015 hash with a GOST 34.310-2015 signature, 512-bit key. */
    DERObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new DERObjectIdentifier("1.2.398.3.10.1.1.2.3.2");
}
