/*
 * Stand-in for the KALKAN provider's GOST 34.311-95 digest: no served package has the Kazakh hash, so
 * this is BouncyCastle's GOST R 34.11-94 digest (32-byte hash).
 */
package kz.gov.quaberex.kalkan.crypto.digests;

import kz.gov.quaberex.kalkan.crypto.Digest;

public class GOST3411Digest extends org.bouncycastle.crypto.digests.GOST3411Digest implements Digest {
}
