/* Stand-in for the KALKAN library's TokenDispatcher: opens a token of a given type in a reader. */
package kz.gov.quaberex.kalkan.pcsc;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken5110;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken72K;
import kz.gov.quaberex.kalkan.pcsc.tokens.JaCarta;

public enum TokenDispatcher {
    INSTANCE;

    /**
     * The token in that reader, checked to be of that type (a token storage name); a non-null pin
     * is checked too. KalkanException: CARD_NOT_FOUND, WRONG_CARD_TYPE, WRONG_PIN, PIN_BLOCKED.
     */
    public AKToken instantiateToken(String type, String terminalName, char[] pin) throws KalkanException {
        switch (Storage.get(type)) {
            case ETOKEN_72K:
                return new EToken72K(terminalName, pin);
            case JACARTA:
                return new JaCarta(terminalName, pin);
            case ETOKEN_5110:
                return new EToken5110(terminalName, pin);
            default:
                return new AKToken(type, terminalName, pin);
        }
    }

    /** Releases the token; it answers no more calls. */
    public void removeToken(AKToken token) {
        if (token != null) {
            token.close();
        }
    }
}
