/* Stand-in for the provider utility library's key usage bits, as indexed in X509Certificate.getKeyUsage(). */
package kz.gov.quaberex.reference;

public enum KeyUsageType {
    NON_REPUDIATION(1),
    KEY_ENCIPHERMENT(2),
    KEY_AGREEMENT(4);

    private final int bit;

    KeyUsageType(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }
}
