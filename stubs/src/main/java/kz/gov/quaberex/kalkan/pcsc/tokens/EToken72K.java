/* Stand-in for the KALKAN library's ETOKEN_72K token driver: a ETOKEN_72K card of the device stand-in. */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;

public class EToken72K extends AKToken {

    /** See AKToken; a non-null pin is checked. */
    public EToken72K(String terminalName, char[] pin) throws KalkanException {
        super(Storage.ETOKEN_72K.getName(), terminalName, pin);
    }

    /** Back to the factory state: no key store, PIN TokenFolder.FACTORY_PIN, TokenFolder.MAX_TRIES tries. */
    public void formatAndResetPwd() throws KalkanException {
        card().format();
    }
}
