/*
 * Stand-in for the PC/SC driver: a javax.smartcardio TerminalFactory whose readers are the
 * subfolders of the device folder (see TokenFolder); a reader holds a card while its folder exists.
 * The readers carry no APDUs: the token classes read the folder instead.
 */
package kz.gov.quaberex.kalkan.pcsc.device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class FolderTerminalFactory extends TerminalFactorySpi {

    /** params: unused (the JDK passes the factory's parameters, null for the default). */
    public FolderTerminalFactory(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new Terminals();
    }

    private static final class Terminals extends CardTerminals {

        /** Every reader holds a card: the states listed (ALL, CARD_PRESENT) give every reader. */
        @Override
        public List<CardTerminal> list(State state) {
            List<CardTerminal> out = new ArrayList<>();
            TokenFolder.readerNames().forEach(n -> out.add(new Terminal(n)));
            return out;
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Terminal extends CardTerminal {

        private final String name;

        Terminal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isCardPresent() {
            Path p = TokenFolder.readerDir(name);
            return p != null && Files.isDirectory(p);
        }

        @Override
        public Card connect(String protocol) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }
    }
}
