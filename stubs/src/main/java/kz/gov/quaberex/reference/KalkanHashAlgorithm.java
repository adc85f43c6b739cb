/*
 * Stand-in for the provider utility library's hash algorithms. No served package has the GOST 34.11-2015
 * hash, so its stand-in is BouncyCastle's GOST R 34.11-2012 (512 bit), under that algorithm's OID.
 */
package kz.gov.quaberex.reference;

public enum KalkanHashAlgorithm {
    HASH_GOST3411_2015_512("1.2.643.7.1.1.2.3", "GOST3411-2012-512");

    private final String oid;

    private final String jcaName;

    KalkanHashAlgorithm(String oid, String jcaName) {
        this.oid = oid;
        this.jcaName = jcaName;
    }

    public String getOid() {
        return oid;
    }

    /** The MessageDigest name. */
    public String getJcaName() {
        return jcaName;
    }
}
