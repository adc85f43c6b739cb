/*
 * Stand-in for the KALKAN provider's CryptoPro object identifiers: the GOST R 34.11-94 hash and its
 * signature with the GOST key (arc 1.2.643.2.2), as registered.
 */
package kz.gov.quaberex.kalkan.asn1.cryptopro;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;

public interface CryptoProObjectIdentifiers {
    /** GOST R 34.11-94 hash (id-GostR3411-94). */
    DERObjectIdentifier gostR3411_GT = new DERObjectIdentifier("1.2.643.2.2.9");
    /** GOST R 34.11-94 with the GOST signature (id-GostR3411-94-with-GostR3410-2001). */
    DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = new DERObjectIdentifier("1.2.643.2.2.3");
}
