/* Stand-in for the KALKAN provider's SHA1Digest: BouncyCastle's SHA1Digest. */
package kz.gov.quaberex.kalkan.crypto.digests;

import kz.gov.quaberex.kalkan.crypto.Digest;

public class SHA1Digest extends org.bouncycastle.crypto.digests.SHA1Digest implements Digest {
}
