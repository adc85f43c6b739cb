/*
 * Stateless singleton that hashes a byte array with SHA-1 or GOST R 34.11, selected by the
 * algorithm OID passed to getDataHash.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.security.NoSuchAlgorithmException;

import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.oiw.OIWObjectIdentifiers;
import kz.gov.quaberex.kalkan.crypto.Digest;
import kz.gov.quaberex.kalkan.crypto.digests.GOST3411Digest;
import kz.gov.quaberex.kalkan.crypto.digests.SHA1Digest;

public class HashFactory {
    public static final String DIGEST_SHA1 = OIWObjectIdentifiers.idSHA1.getId();
    public static final String DIGEST_GOST3411_GT = CryptoProObjectIdentifiers.gostR3411_GT.getId();
    private static final HashFactory INSTANCE = new HashFactory();

    private HashFactory() {
    }

    public static HashFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a fresh digest on every call by exact OID string match, so calls share no state. Any
     * other OID raises NoSuchAlgorithmException, and a null OID or null data throws
     * NullPointerException. The whole array is fed in at once, and the output buffer is sized by
     * getDigestSize.
     */
    public byte[] getDataHash(byte[] dataBytes, String digestAlgOid) throws NoSuchAlgorithmException {
        Digest digest = null;
        if (digestAlgOid.equals(DIGEST_SHA1)) {
            digest = new SHA1Digest();
        } else if (digestAlgOid.equals(DIGEST_GOST3411_GT)) {
            digest = new GOST3411Digest();
        } else
            throw new NoSuchAlgorithmException(digestAlgOid + " is unknown!");

        digest.update(dataBytes, 0, dataBytes.length);

        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
