/*
 * Stand-in for the KALKAN provider's key pair generators registered under signature OIDs, on
 * BouncyCastle. The Kazakh GOST 34.310-2004 / 34.311-95 and GOST 2015 algorithms are not to be had:
 * their keys are plain BouncyCastle EC GOST keys (ECGOST3410 on the CryptoPro curves for 2004,
 * ECGOST3410-2012 on the TC26 512-bit curves for 2015), which sign with GOST R 34.11 digests.
 * Initialised with an AKAlgorithmParameterSpec, the new pair is also kept on that token.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import kz.gov.quaberex.kalkan.pcsc.device.Devices;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;

public abstract class KalkanKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    /** The curve name the bundle gives for the Kazakh GOST 34.310-2004 keys, less its last letter. */
    private static final String KZ_CURVE_PREFIX = "Gost34310-2004-PKIGOVKZ-";

    private static final String GOST_2004_CURVE_PREFIX = "GostR3410-2001-CryptoPro-";

    private final String bcAlgorithm;

    private KeyPairGenerator delegate;

    /** The token that keeps the next pair, or null. */
    private AKAlgorithmParameterSpec token;

    protected KalkanKeyPairGeneratorSpi(String bcAlgorithm) {
        this.bcAlgorithm = bcAlgorithm;
    }

    /** Sets up the delegate for a key size (or 0 for the default). */
    protected abstract void initDefault(KeyPairGenerator kpg, int keySize, SecureRandom random) throws InvalidAlgorithmParameterException;

    private KeyPairGenerator newDelegate() {
        try {
            return KeyPairGenerator.getInstance(bcAlgorithm, KalkanProvider.BC);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        token = null;
        delegate = newDelegate();
        try {
            initDefault(delegate, keySize, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * null gives the default key; an AKAlgorithmParameterSpec the default key of its key length,
     * kept on the token; an ECGenParameterSpec names the Kazakh curve ("Gost34310-2004-PKIGOVKZ-A"
     * and its kin stand for the CryptoPro curve of the same letter).
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        KeyPairGenerator kpg = newDelegate();
        AKAlgorithmParameterSpec newToken = null;
        if (params == null) {
            initDefault(kpg, 0, random);
        } else if (params instanceof AKAlgorithmParameterSpec) {
            newToken = (AKAlgorithmParameterSpec) params;
            initDefault(kpg, newToken.getKeyLength(), random);
        } else {
            String letter = ((ECGenParameterSpec) params).getName().substring(KZ_CURVE_PREFIX.length());
            kpg.initialize(new ECGenParameterSpec(GOST_2004_CURVE_PREFIX + letter), random);
        }
        delegate = kpg;
        token = newToken;
    }

    /** Throws ProviderException whose cause is a KalkanException when the token refuses the key. */
    @Override
    public KeyPair generateKeyPair() {
        KeyPair pair = delegate.generateKeyPair();
        if (token != null) {
            Devices.putGeneratedKey(token, pair);
        }
        return pair;
    }

    /** RSA keys (sha1WithRSA, sha256WithRSA); 2048 bits by default. */
    public static final class Rsa extends KalkanKeyPairGeneratorSpi {
        public Rsa() {
            super("RSA");
        }

        @Override
        protected void initDefault(KeyPairGenerator kpg, int keySize, SecureRandom random) {
            kpg.initialize(keySize > 0 ? keySize : 2048, random);
        }
    }

    /** GOST 34.310-2004 stand-in: ECGOST3410 on GostR3410-2001-CryptoPro-A; the key size is ignored. */
    public static final class Gost2004 extends KalkanKeyPairGeneratorSpi {
        public Gost2004() {
            super("ECGOST3410");
        }

        @Override
        protected void initDefault(KeyPairGenerator kpg, int keySize, SecureRandom random) throws InvalidAlgorithmParameterException {
            kpg.initialize(new ECGenParameterSpec(GOST_2004_CURVE_PREFIX + "A"), random);
        }
    }

    /** GOST 2015 stand-in: ECGOST3410-2012 on Tc26-Gost-3410-12-512-paramSetA; the key size is ignored. */
    public static final class Gost2015 extends KalkanKeyPairGeneratorSpi {
        public Gost2015() {
            super("ECGOST3410-2012");
        }

        @Override
        protected void initDefault(KeyPairGenerator kpg, int keySize, SecureRandom random) throws InvalidAlgorithmParameterException {
            kpg.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-512-paramSetA"), random);
        }
    }
}
