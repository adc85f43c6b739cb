/* Stand-in for the KALKAN library's JACARTA token driver: a JACARTA card of the device stand-in. */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;

public class JaCarta extends AKToken {

    /** See AKToken; a non-null pin is checked. */
    public JaCarta(String terminalName, char[] pin) throws KalkanException {
        super(Storage.JACARTA.getName(), terminalName, pin);
    }

    /** Back to the factory state: no key store, PIN TokenFolder.FACTORY_PIN, TokenFolder.MAX_TRIES tries. */
    public void formatAndResetPwd() throws KalkanException {
        card().format();
    }
}
