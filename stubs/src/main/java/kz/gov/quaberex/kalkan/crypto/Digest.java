/* Stand-in for the KALKAN provider's Digest: BouncyCastle's Digest interface. */
package kz.gov.quaberex.kalkan.crypto;

public interface Digest extends org.bouncycastle.crypto.Digest {
}
