/* Stand-in for the KALKAN library's PC/SC helpers: lists the cards in javax.smartcardio's readers. */
package kz.gov.quaberex.kalkan.pcsc;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public final class PCSCUtils {

    private PCSCUtils() {
    }

    /**
     * One Smartcard for each reader of the default TerminalFactory that holds a card, typed by the
     * first token storage that the card opens as. A failing reader list gives an empty list.
     */
    public static List<Smartcard> loadSlotList() {
        List<Smartcard> cards = new ArrayList<>();
        List<CardTerminal> terminals;
        try {
            terminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
        } catch (CardException e) {
            return cards;
        }
        for (CardTerminal terminal : terminals) {
            for (Storage storage : Storage.values()) {
                if (!storage.isToken()) {
                    continue;
                }
                try {
                    AKToken token = TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), terminal.getName(), null);
                    TokenDispatcher.INSTANCE.removeToken(token);
                    cards.add(new Smartcard(storage.getName(), terminal.getName()));
                    break;
                } catch (KalkanException e) {
                    // not a card of this type
                }
            }
        }
        return cards;
    }
}
