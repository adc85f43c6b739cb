/* Stand-in for the KALKAN library's Smartcard: a card of a token storage type in a named reader. */
package kz.gov.quaberex.kalkan.pcsc;

import java.util.Objects;

public class Smartcard {

    private final String type;

    private final String terminalName;

    /** type is a token storage name (for example KAZTOKEN), terminalName the reader's name. */
    public Smartcard(String type, String terminalName) {
        this.type = type;
        this.terminalName = terminalName;
    }

    public String getType() {
        return type;
    }

    public String getTerminalName() {
        return terminalName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Smartcard s && Objects.equals(type, s.type) && Objects.equals(terminalName, s.terminalName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, terminalName);
    }

    @Override
    public String toString() {
        return type + " in " + terminalName;
    }
}
