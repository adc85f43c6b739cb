/*
 * Stand-in for the PC/SC driver: a javax.smartcardio TerminalFactory whose readers are the
 * subfolders of the device folder (see TokenFolder); a reader holds a card while its folder exists.
 * The readers carry no APDUs: connect() fails, the token classes read the folder instead.
 */
package kz.gov.quaberex.kalkan.pcsc.device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class FolderTerminalFactory extends TerminalFactorySpi {

    private static final long POLL_MILLIS = 100;

    /** params: unused (the JDK passes the factory's parameters, null for the default). */
    public FolderTerminalFactory(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new Terminals();
    }

    /** Polls until the condition holds or timeout (0 = no limit) ms pass; true if it holds. */
    private static boolean await(long timeout, java.util.function.BooleanSupplier condition) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (timeout != 0 && System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CardException("Interrupted", e);
            }
        }
        return true;
    }

    private static final class Terminals extends CardTerminals {

        /** Readers before and after the last change that waitForChange saw. */
        private List<String> before = TokenFolder.readerNames();

        private List<String> after = before;

        @Override
        public synchronized List<CardTerminal> list(State state) throws CardException {
            List<String> now = TokenFolder.readerNames();
            List<CardTerminal> out = new ArrayList<>();
            switch (state) {
                case ALL, CARD_PRESENT -> now.forEach(n -> out.add(new Terminal(n)));
                case CARD_ABSENT -> { }
                case CARD_INSERTION -> after.stream().filter(n -> !before.contains(n) && now.contains(n))
                        .forEach(n -> out.add(new Terminal(n)));
                case CARD_REMOVAL -> before.stream().filter(n -> !after.contains(n)).forEach(n -> out.add(new Terminal(n)));
            }
            return out;
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            List<String> last;
            synchronized (this) {
                last = after;
            }
            boolean changed = await(timeout, () -> !TokenFolder.readerNames().equals(last));
            synchronized (this) {
                before = last;
                after = changed ? TokenFolder.readerNames() : last;
            }
            return changed;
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
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card in reader " + name);
            }
            throw new CardException("The stand-in reader " + name + " carries no APDUs");
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return await(timeout, this::isCardPresent);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return await(timeout, () -> !isCardPresent());
        }

        @Override
        public String toString() {
            return "Reader " + name;
        }
    }
}
