/*
 * Stand-in for the KALKAN library's token driver: a card of the device stand-in (one reader folder,
 * see kz.gov.quaberex.kalkan.pcsc.device.TokenFolder). An ID card (KZIDCARD) gives its holder's
 * IIN and full name from its files `iin` and `fullname`.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import kz.gov.quaberex.kalkan.exception.KALKANCardException;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.device.TokenFolder;

public class AKToken {

    private final TokenFolder card;

    private boolean closed;

    /**
     * Opens the card in that reader, which must be of that type (a token storage name); a non-null
     * pin is checked. KalkanException: CARD_NOT_FOUND, WRONG_CARD_TYPE, WRONG_PIN, PIN_BLOCKED.
     */
    public AKToken(String type, String terminalName, char[] pin) throws KalkanException {
        this.card = TokenFolder.get(terminalName, type);
        if (pin != null) {
            card.login(pin);
        }
    }

    /** "IIN" (the 12 digits) or "FULLNAME" of an ID card's holder. */
    public String getPublicPartInfo(String field) throws KalkanException {
        return card().read("IIN".equals(field) ? "iin" : "fullname");
    }

    /** The card, while this token is open. */
    protected TokenFolder card() throws KalkanException {
        if (closed) {
            throw new KALKANCardException(PCSCCode.CARD_ERROR, "The token was released");
        }
        return card;
    }

    /** Releases the token. */
    public void close() {
        closed = true;
    }
}
