/*
 * Stand-in for the smart card drivers' set-up: install() makes the JDK's default javax.smartcardio
 * TerminalFactory list the readers of the device folder (see TokenFolder). The JDK reads the default
 * type (system property javax.smartcardio.TerminalFactory.DefaultType) once, when
 * javax.smartcardio.TerminalFactory is first used, so install() must come first.
 */
package kz.gov.quaberex.kalkan.pcsc.device;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;

import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.exception.KALKANCardException;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.jce.provider.FileKeyStoreSpi;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;

public final class Devices {

    /** The TerminalFactory type of the device folder. */
    public static final String TERMINAL_TYPE = "TokenFolder";

    private static final String PROVIDER_NAME = "SecurityDevices";

    private Devices() {
    }

    /**
     * Adds the provider of the TerminalFactory type TERMINAL_TYPE and makes it the default one.
     * Throws IllegalStateException when javax.smartcardio's default was already fixed otherwise.
     */
    public static synchronized void install() {
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.addProvider(new DeviceProvider());
        }
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TERMINAL_TYPE);
        if (!TERMINAL_TYPE.equals(TerminalFactory.getDefaultType())) {
            throw new IllegalStateException("javax.smartcardio was used before Devices.install()");
        }
    }

    /**
     * Keeps a key pair made for a token (by a KeyPairGenerator initialised with that spec) on the
     * card, under the spec's alias with the certificate chain {null}. Throws ProviderException
     * whose cause is the KalkanException (CARD_NOT_FOUND, WRONG_CARD_TYPE, WRONG_PIN, ...).
     */
    public static void putGeneratedKey(AKAlgorithmParameterSpec spec, KeyPair pair) {
        try {
            Smartcard sc = spec.getSmartcard();
            if (sc == null || spec.getAlias() == null) {
                throw new KALKANCardException(PCSCCode.CARD_ERROR, "No card or alias for the new key");
            }
            char[] pin = spec.getPassword();
            TokenFolder card = TokenFolder.get(sc.getTerminalName(), sc.getType());
            card.login(pin);
            KeyStore ks = card.openKeyStore(pin);
            ks.setKeyEntry(spec.getAlias(), pair.getPrivate(), pin, new Certificate[] {null});
            card.saveKeyStore(ks, pin);
        } catch (KalkanException e) {
            throw new ProviderException(e.getMessage(), e);
        } catch (KeyStoreException e) {
            throw new ProviderException(e.getMessage(), new KALKANCardException(PCSCCode.CARD_ERROR, e.getMessage(), e));
        }
    }

    /** A new, unloaded PKCS#12 key store on the KALKAN provider's file key store (keeps chain {null}). */
    static KeyStore newFileKeyStore() {
        return new KeyStore(new FileKeyStoreSpi(), Security.getProvider(KalkanProvider.PROVIDER_NAME), "PKCS12") {
        };
    }

    /** Offers the device folder's TerminalFactory. */
    private static final class DeviceProvider extends Provider {

        private static final long serialVersionUID = 1L;

        DeviceProvider() {
            super(PROVIDER_NAME, "1.0", "Smart card readers of the device folder");
            putService(new Service(this, "TerminalFactory", TERMINAL_TYPE, FolderTerminalFactory.class.getName(), null, null));
        }
    }
}
