/*
 * Stand-in for the KALKAN provider: BouncyCastle's services under the name "KALKAN", plus key pair
 * generators under the signature OIDs the callers pass (sha1WithRSA and sha256WithRSA give RSA; the
 * GOST 34.310-2004 and GOST 2015 OIDs give the EC GOST stand-in of KalkanKeyPairGeneratorSpi),
 * signatures under those GOST OIDs, the file key stores PKCS12 and JKS (FileKeyStoreSpi) and one key
 * store type per token storage (the device stand-in's TokenKeyStoreSpi).
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.pcsc.device.TokenKeyStoreSpi;

public class KalkanProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "KALKAN";

    /** The BouncyCastle provider the stand-ins work on, whether or not it is installed. */
    static final Provider BC = new BouncyCastleProvider();

    public KalkanProvider() {
        super(PROVIDER_NAME, "1.0", "KALKAN stand-in on BouncyCastle");
        for (Map.Entry<Object, Object> e : BC.entrySet()) {
            String key = e.getKey().toString();
            if (!key.startsWith("Provider.")) {
                put(key, e.getValue());
            }
        }

        put("KeyStore.PKCS12", FileKeyStoreSpi.class.getName());
        put("KeyStore.JKS", FileKeyStoreSpi.class.getName());

        String rsa = KalkanKeyPairGeneratorSpi.Rsa.class.getName();
        String gost2004 = KalkanKeyPairGeneratorSpi.Gost2004.class.getName();
        String gost2015 = KalkanKeyPairGeneratorSpi.Gost2015.class.getName();
        String gost2004Kz = KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId();
        String gost2004Gt = CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId();
        String gost2015Kz = KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId();
        put("KeyPairGenerator." + PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), rsa);
        put("KeyPairGenerator." + PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), rsa);
        put("KeyPairGenerator." + gost2004Kz, gost2004);
        put("KeyPairGenerator." + gost2004Gt, gost2004);
        put("KeyPairGenerator." + gost2015Kz, gost2015);

        put("Alg.Alias.Signature." + gost2004Kz, "GOST3411WITHECGOST3410");
        put("Alg.Alias.Signature." + gost2015Kz, "GOST3411-2012-512WITHECGOST3410-2012-512");
        put("Signature.ECGOST3410-2012", GOST2012SignatureSpi.class.getName());

        for (Storage s : Storage.values()) {
            if (s.isToken()) {
                putService(new TokenService(this, s));
            }
        }
    }

    /** The key store type of a token storage: a TokenKeyStoreSpi for that storage. */
    private static final class TokenService extends Service {

        private final Storage storage;

        TokenService(Provider provider, Storage storage) {
            super(provider, "KeyStore", storage.getName(), TokenKeyStoreSpi.class.getName(), null, null);
            this.storage = storage;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return new TokenKeyStoreSpi(storage);
        }
    }
}
