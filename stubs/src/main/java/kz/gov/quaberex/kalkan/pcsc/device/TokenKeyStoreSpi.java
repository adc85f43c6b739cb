/*
 * Stand-in for a smart card's key store (each token key store type of the KALKAN provider): the
 * card's keystore.p12 in its reader folder (see TokenFolder), opened with the PIN.
 * load(stream, pin): the stream's text (UTF-8) is the reader's name; the card must be of this
 * store's type and the PIN right, else IOException whose cause is the KalkanException
 * (CARD_NOT_FOUND, WRONG_CARD_TYPE, WRONG_PIN with "RetryCount", PIN_BLOCKED, INVALID_PIN_VALUE).
 * Key passwords are ignored: the PIN guards every key. Writes go to the card at once, so store()
 * has nothing left to do.
 */
package kz.gov.quaberex.kalkan.pcsc.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;

public class TokenKeyStoreSpi extends KeyStoreSpi {

    private final Storage storage;

    private TokenFolder card;

    private char[] pin;

    /** The card's entries as last read or written. */
    private KeyStore keys;

    public TokenKeyStoreSpi(Storage storage) {
        this.storage = storage;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (stream == null) {
            throw new IOException("A " + storage.getName() + " key store loads from its reader's name");
        }
        String reader = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            TokenFolder c = TokenFolder.get(reader, storage.getName());
            c.login(password);
            keys = c.openKeyStore(password);
            card = c;
            pin = password.clone();
        } catch (KalkanException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Does nothing: every change is already on the card. */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    private interface Change {
        void apply(KeyStore ks) throws KeyStoreException;
    }

    /** Applies the change to the card's current key store and writes it back. */
    private void write(Change change) throws KeyStoreException {
        try {
            KeyStore ks = card.openKeyStore(pin);
            change.apply(ks);
            card.saveKeyStore(ks, pin);
            keys = ks;
        } catch (KalkanException e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        write(ks -> ks.setKeyEntry(alias, key, pin, chain));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Protected keys cannot be put on a card");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        write(ks -> ks.deleteEntry(alias));
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return keys.getKey(alias, pin);
        } catch (KeyStoreException e) {
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    /** The reads below go to the loaded copy, which KeyStore only lets them use once loaded. */
    private <T> T read(Read<T> r) {
        try {
            return r.get(keys);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Read<T> {
        T get(KeyStore ks) throws KeyStoreException;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return read(ks -> ks.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return read(ks -> ks.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return read(ks -> ks.getCreationDate(alias));
    }

    @Override
    public Enumeration<String> engineAliases() {
        return read(KeyStore::aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return read(ks -> ks.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return read(KeyStore::size);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return read(ks -> ks.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return read(ks -> ks.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return read(ks -> ks.getCertificateAlias(cert));
    }
}
