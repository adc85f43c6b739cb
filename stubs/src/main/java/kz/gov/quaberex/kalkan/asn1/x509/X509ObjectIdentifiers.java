/* Stand-in for the KALKAN provider's X.509 object identifiers (X.520 attribute types). */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;

public interface X509ObjectIdentifiers {
    DERObjectIdentifier countryName = new DERObjectIdentifier("2.5.4.6");
    DERObjectIdentifier organizationalUnitName = new DERObjectIdentifier("2.5.4.11");
}
