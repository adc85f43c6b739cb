/*
 * Stand-in for a smart card in its reader. The folder named by the system property
 * security.tokens.dir (read at each use) holds one subfolder per reader, named as the reader; a
 * card is in it while the subfolder exists. Its files (text is trimmed):
 *   type         the card's token storage name, e.g. KAZTOKEN, KZIDCARD, ETOKEN_72K, JACARTA
 *   pin          the PIN
 *   tries        PIN tries left (10 when absent); a wrong PIN lowers it, the right one sets it to 10,
 *                at 0 the card is blocked (PIN_BLOCKED)
 *   keystore.p12 the card's keys, a PKCS#12 file protected by the PIN (no file: no keys)
 *   iin          (KZIDCARD) the holder's IIN, 12 digits
 *   fullname     (KZIDCARD) the holder's full name, as "SURNAME GIVENNAME"
 * Formatting removes keystore.p12, sets the PIN to FACTORY_PIN and tries to MAX_TRIES.
 */
package kz.gov.quaberex.kalkan.pcsc.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kz.gov.quaberex.kalkan.exception.KALKANCardException;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

public final class TokenFolder {

    public static final String DIR_PROPERTY = "security.tokens.dir";

    public static final String KEY_STORE_FILE = "keystore.p12";

    public static final String FACTORY_PIN = "12345678";

    public static final int MAX_TRIES = 10;

    /** Guards every read-modify-write of the card files. */
    private static final Object LOCK = new Object();

    private final Path dir;

    private TokenFolder(Path dir) {
        this.dir = dir;
    }

    /** The folder of all readers, or null when the setting is unset. */
    static Path root() {
        String d = System.getProperty(DIR_PROPERTY);
        return d == null || d.isBlank() ? null : Paths.get(d);
    }

    /** The folder of that reader (whether or not it exists), or null for no root or a bad name. */
    static Path readerDir(String reader) {
        Path root = root();
        if (root == null || reader == null || reader.isEmpty()) {
            return null;
        }
        Path p = root.resolve(reader).normalize();
        return root.normalize().equals(p.getParent()) ? p : null;
    }

    /** The names of the readers holding a card, sorted. */
    static List<String> readerNames() {
        List<String> names = new ArrayList<>();
        Path root = root();
        if (root != null && Files.isDirectory(root)) {
            try (Stream<Path> s = Files.list(root)) {
                s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().forEach(names::add);
            } catch (IOException e) {
                // an unreadable folder lists no readers
            }
        }
        return names;
    }

    /** The card in that reader, which must be of that type. CARD_NOT_FOUND, WRONG_CARD_TYPE. */
    public static TokenFolder get(String reader, String type) throws KalkanException {
        Path p = readerDir(reader);
        if (p == null || !Files.isDirectory(p)) {
            throw new KALKANCardException(PCSCCode.CARD_NOT_FOUND, "No card in reader " + reader);
        }
        TokenFolder card = new TokenFolder(p);
        if (!card.read("type").equals(type)) {
            throw new KALKANCardException(PCSCCode.WRONG_CARD_TYPE, "The card in " + reader + " is not " + type);
        }
        return card;
    }

    /** A file's trimmed text. CARD_ERROR when it is missing. */
    public String read(String file) throws KalkanException {
        try {
            return Files.readString(dir.resolve(file), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new KALKANCardException(PCSCCode.CARD_ERROR, "The card has no " + file, e);
        }
    }

    private void write(String file, String text) throws KalkanException {
        try {
            Files.writeString(dir.resolve(file), text + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KALKANCardException(PCSCCode.CARD_ERROR, "Cannot write the card's " + file, e);
        }
    }

    /** PIN tries left. */
    public int tries() throws KalkanException {
        if (!Files.exists(dir.resolve("tries"))) {
            return MAX_TRIES;
        }
        try {
            return Integer.parseInt(read("tries"));
        } catch (NumberFormatException e) {
            throw new KALKANCardException(PCSCCode.CARD_ERROR, "The card's tries are not a number", e);
        }
    }

    /**
     * Checks the PIN. Null: INVALID_PIN_VALUE. No tries left: PIN_BLOCKED. Wrong: tries lowered,
     * WRONG_PIN with "RetryCount" (Integer, tries left) as detail and in the message. Right: tries
     * back to MAX_TRIES.
     */
    public void login(char[] pin) throws KalkanException {
        if (pin == null) {
            throw new KALKANCardException(PCSCCode.INVALID_PIN_VALUE, "No PIN given");
        }
        synchronized (LOCK) {
            int tries = tries();
            if (tries <= 0) {
                throw new KALKANCardException(PCSCCode.PIN_BLOCKED, "PIN blocked, RetryCount=0").set("RetryCount", 0);
            }
            if (!read("pin").equals(String.valueOf(pin))) {
                tries--;
                write("tries", Integer.toString(tries));
                throw new KALKANCardException(PCSCCode.WRONG_PIN, "Wrong PIN, RetryCount=" + tries).set("RetryCount", tries);
            }
            if (tries != MAX_TRIES) {
                write("tries", Integer.toString(MAX_TRIES));
            }
        }
    }

    /** The card's key store as a fresh in-memory copy (empty when the card has none). */
    public KeyStore openKeyStore(char[] pin) throws KalkanException {
        Path file = dir.resolve(KEY_STORE_FILE);
        synchronized (LOCK) {
            try {
                KeyStore ks = Devices.newFileKeyStore();
                if (Files.exists(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        ks.load(in, pin);
                    }
                } else {
                    ks.load(null, null);
                }
                return ks;
            } catch (IOException | GeneralSecurityException e) {
                throw new KALKANCardException(PCSCCode.CARD_ERROR, "The card's key store does not open with its PIN", e);
            }
        }
    }

    /** Writes the key store to the card under that PIN. */
    public void saveKeyStore(KeyStore ks, char[] pin) throws KalkanException {
        Path file = dir.resolve(KEY_STORE_FILE);
        Path tmp = dir.resolve(KEY_STORE_FILE + ".tmp");
        synchronized (LOCK) {
            try {
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    ks.store(out, pin);
                }
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | GeneralSecurityException e) {
                throw new KALKANCardException(PCSCCode.CARD_ERROR, "Cannot write the card's key store", e);
            }
        }
    }

    /** Factory state: no key store, PIN FACTORY_PIN, MAX_TRIES tries. */
    public void format() throws KalkanException {
        synchronized (LOCK) {
            try {
                Files.deleteIfExists(dir.resolve(KEY_STORE_FILE));
            } catch (IOException e) {
                throw new KALKANCardException(PCSCCode.CARD_ERROR, "Cannot format the card", e);
            }
            write("pin", FACTORY_PIN);
            write("tries", Integer.toString(MAX_TRIES));
        }
    }
}
