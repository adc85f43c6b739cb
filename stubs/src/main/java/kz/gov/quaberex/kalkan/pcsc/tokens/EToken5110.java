/* Stand-in for the KALKAN library's ETOKEN_5110 token driver: a ETOKEN_5110 card of the device stand-in. */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;

public class EToken5110 extends AKToken {

    /** See AKToken; a non-null pin is checked. */
    public EToken5110(String terminalName, char[] pin) throws KalkanException {
        super(Storage.ETOKEN_5110.getName(), terminalName, pin);
    }

    /** Back to the factory state: no key store, PIN TokenFolder.FACTORY_PIN, TokenFolder.MAX_TRIES tries. */
    public void formatAndResetPwd() throws KalkanException {
        card().format();
    }
}
