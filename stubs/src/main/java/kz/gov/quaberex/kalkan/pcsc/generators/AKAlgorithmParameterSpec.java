/*
 * Stand-in for the KALKAN library's key generation parameters for a token: the card, the new key's
 * alias and the PIN. A KALKAN KeyPairGenerator initialised with it makes the key pair and hands it
 * to kz.gov.quaberex.kalkan.pcsc.device.Devices.putGeneratedKey, which keeps it on the card.
 */
package kz.gov.quaberex.kalkan.pcsc.generators;

import java.security.spec.AlgorithmParameterSpec;

import kz.gov.quaberex.kalkan.pcsc.Smartcard;

public class AKAlgorithmParameterSpec implements AlgorithmParameterSpec {

    private final Smartcard smartcard;

    private final String alias;

    private final char[] password;

    private int keyLength;

    public AKAlgorithmParameterSpec(Smartcard smartcard, String alias, char[] password) {
        this.smartcard = smartcard;
        this.alias = alias;
        this.password = password == null ? null : password.clone();
    }

    public Smartcard getSmartcard() {
        return smartcard;
    }

    public String getAlias() {
        return alias;
    }

    public char[] getPassword() {
        return password == null ? null : password.clone();
    }

    /** Key size in bits for RSA; 0 when not set. */
    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }
}
