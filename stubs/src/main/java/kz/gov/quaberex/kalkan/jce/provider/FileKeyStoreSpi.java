/*
 * Stand-in for the KALKAN provider's file key stores (types PKCS12 and JKS): a PKCS#12 file on
 * BouncyCastle's PKCS#12 classes. Unlike BouncyCastle's and the JDK's stores it keeps a private key
 * without a certificate (chain {null}); such a key has no chain. A key is written as a shrouded key
 * bag, its certificates as certificate bags tied to it by localKeyId, a certificate entry as a
 * certificate bag with a friendlyName and no localKeyId. Reads standard .p12 files and, for JKS,
 * also the JDK's JKS files (written back as PKCS#12). A wrong password gives IOException
 * "PKCS12 key store mac invalid - wrong password or corrupted file.". Key passwords are not
 * checked on reading: the store's password opens every key.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import kz.gov.quaberex.kalkan.util.encoders.Hex;

public class FileKeyStoreSpi extends KeyStoreSpi {

    /** The text callers match to tell a wrong password. */
    public static final String WRONG_PASSWORD = "PKCS12 key store mac invalid - wrong password or corrupted file.";

    /** The JDK's attribute that marks a trusted certificate (read by its keytool). */
    private static final String TRUSTED_KEY_USAGE = "2.16.840.1.113894.746875.1.1";

    private static final int ITERATIONS = 2048;

    private static final class Entry {
        PrivateKey key;
        /** The key's chain, null when it has no certificate. */
        Certificate[] chain;
        /** The certificate of a certificate entry. */
        Certificate cert;
        Date date = new Date();
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        entries.clear();
        if (stream == null) {
            return;
        }
        byte[] data = stream.readAllBytes();
        if (data.length >= 4 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xed
                && (data[2] & 0xff) == 0xfe && (data[3] & 0xff) == 0xed) {
            loadJks(data, password);
            return;
        }
        PKCS12PfxPdu pfx;
        try {
            pfx = new PKCS12PfxPdu(data);
        } catch (Exception e) {
            throw new IOException("Not a PKCS#12 key store: " + e.getMessage(), e);
        }
        if (pfx.hasMac() && password != null) {
            boolean valid;
            try {
                valid = pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(KalkanProvider.BC), password);
            } catch (Exception e) {
                valid = false;
            }
            if (!valid) {
                throw new IOException(WRONG_PASSWORD);
            }
        }
        try {
            readBags(pfx, password == null ? new char[0] : password);
        } catch (IOException | CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(WRONG_PASSWORD, e);
        }
    }

    private void readBags(PKCS12PfxPdu pfx, char[] password) throws Exception {
        InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(KalkanProvider.BC).build(password);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(KalkanProvider.BC);
        List<PKCS12SafeBag> keyBags = new ArrayList<>();
        List<PKCS12SafeBag> certBags = new ArrayList<>();
        for (ContentInfo info : pfx.getContentInfos()) {
            PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                    ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
            for (PKCS12SafeBag bag : factory.getSafeBags()) {
                if (bag.getType().equals(PKCSObjectIdentifiers.certBag)) {
                    certBags.add(bag);
                } else if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)
                        || bag.getType().equals(PKCSObjectIdentifiers.keyBag)) {
                    keyBags.add(bag);
                }
            }
        }
        List<X509Certificate> certs = new ArrayList<>();
        for (PKCS12SafeBag bag : certBags) {
            certs.add(converter.getCertificate((X509CertificateHolder) bag.getBagValue()));
        }
        for (PKCS12SafeBag bag : keyBags) {
            PrivateKeyInfo info = bag.getBagValue() instanceof PKCS8EncryptedPrivateKeyInfo
                    ? ((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptor)
                    : (PrivateKeyInfo) bag.getBagValue();
            byte[] keyId = localKeyId(bag);
            String name = friendlyName(bag);
            X509Certificate end = null;
            for (int i = 0; i < certs.size() && end == null; i++) {
                PKCS12SafeBag cb = certBags.get(i);
                if (keyId != null ? Arrays.equals(keyId, localKeyId(cb)) : name != null && name.equals(friendlyName(cb))) {
                    end = certs.get(i);
                }
            }
            Entry e = new Entry();
            e.key = toPrivateKey(info);
            e.chain = end == null ? null : chain(end, certs);
            entries.put(uniqueAlias(name != null ? name : keyId != null ? Hex.encodeStr(keyId) : "key"), e);
        }
        for (int i = 0; i < certBags.size(); i++) {
            PKCS12SafeBag cb = certBags.get(i);
            String name = friendlyName(cb);
            if (localKeyId(cb) == null && name != null) {
                Entry e = new Entry();
                e.cert = certs.get(i);
                entries.put(uniqueAlias(name), e);
            }
        }
    }

    private static PrivateKey toPrivateKey(PrivateKeyInfo info) throws IOException {
        PrivateKey key = BouncyCastleProvider.getPrivateKey(info);
        return key != null ? key : new JcaPEMKeyConverter().setProvider(KalkanProvider.BC).getPrivateKey(info);
    }

    /** The end certificate followed by its issuers found among certs, up to a self-signed one. */
    private static Certificate[] chain(X509Certificate end, List<X509Certificate> certs) {
        List<Certificate> chain = new ArrayList<>();
        X509Certificate cur = end;
        while (cur != null && chain.size() < 10) {
            chain.add(cur);
            if (cur.getSubjectX500Principal().equals(cur.getIssuerX500Principal())) {
                break;
            }
            X509Certificate next = null;
            for (X509Certificate c : certs) {
                if (c != cur && !chain.contains(c) && c.getSubjectX500Principal().equals(cur.getIssuerX500Principal())) {
                    next = c;
                    break;
                }
            }
            cur = next;
        }
        return chain.toArray(new Certificate[0]);
    }

    private void loadJks(byte[] data, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore jks = KeyStore.getInstance("JKS", Security.getProvider("SUN"));
            try {
                jks.load(new ByteArrayInputStream(data), password);
            } catch (IOException e) {
                if (e.getCause() instanceof UnrecoverableKeyException) {
                    throw new IOException(WRONG_PASSWORD, e);
                }
                throw e;
            }
            for (String alias : Collections.list(jks.aliases())) {
                Entry e = new Entry();
                if (jks.isKeyEntry(alias)) {
                    e.key = (PrivateKey) jks.getKey(alias, password);
                    Certificate[] chain = jks.getCertificateChain(alias);
                    e.chain = new Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        e.chain[i] = bcCertificate(chain[i]);
                    }
                } else {
                    e.cert = bcCertificate(jks.getCertificate(alias));
                }
                e.date = jks.getCreationDate(alias);
                entries.put(alias, e);
            }
        } catch (KeyStoreException | UnrecoverableKeyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The JDK's certificate as BouncyCastle gives it, as the PKCS#12 path hands certificates out. */
    private static X509Certificate bcCertificate(Certificate c) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", KalkanProvider.BC)
                .generateCertificate(new ByteArrayInputStream(c.getEncoded()));
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (stream == null) {
            throw new IOException("A file key store needs an output stream");
        }
        try {
            PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
            OutputEncryptor encryptor = password == null ? null
                    : new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                            .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256))
                            .setIterationCount(ITERATIONS).setProvider(KalkanProvider.BC).build(password);
            List<PKCS12SafeBag> certBags = new ArrayList<>();
            List<Certificate> written = new ArrayList<>();
            for (Map.Entry<String, Entry> me : entries.entrySet()) {
                String alias = me.getKey();
                Entry e = me.getValue();
                if (e.key == null) {
                    continue;
                }
                Certificate end = e.chain == null ? null : e.chain[0];
                byte[] keyId = sha1(end != null ? end.getPublicKey().getEncoded() : e.key.getEncoded());
                PKCS12SafeBagBuilder kb = encryptor == null ? new JcaPKCS12SafeBagBuilder(e.key)
                        : new JcaPKCS12SafeBagBuilder(e.key, encryptor);
                pfx.addData(attributes(kb, alias, keyId).build());
                if (e.chain != null) {
                    certBags.add(attributes(new JcaPKCS12SafeBagBuilder((X509Certificate) end), alias, keyId).build());
                    for (int i = 1; i < e.chain.length; i++) {
                        if (!written.contains(e.chain[i]) && !e.chain[i].equals(end)) {
                            written.add(e.chain[i]);
                            certBags.add(new JcaPKCS12SafeBagBuilder((X509Certificate) e.chain[i]).build());
                        }
                    }
                }
            }
            for (Map.Entry<String, Entry> me : entries.entrySet()) {
                if (me.getValue().cert != null) {
                    PKCS12SafeBagBuilder cb = new JcaPKCS12SafeBagBuilder((X509Certificate) me.getValue().cert);
                    cb.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(me.getKey()));
                    cb.addBagAttribute(new org.bouncycastle.asn1.ASN1ObjectIdentifier(TRUSTED_KEY_USAGE),
                            KeyPurposeId.anyExtendedKeyUsage.toOID());
                    certBags.add(cb.build());
                }
            }
            for (PKCS12SafeBag bag : certBags) {
                pfx.addData(bag);
            }
            PKCS12PfxPdu pdu = password == null ? pfx.build(null, null)
                    : pfx.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256)
                            .setIterationCount(ITERATIONS).setProvider(KalkanProvider.BC), password);
            stream.write(pdu.getEncoded("DER"));
            stream.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot write the key store: " + e.getMessage(), e);
        }
    }

    private static PKCS12SafeBagBuilder attributes(PKCS12SafeBagBuilder b, String alias, byte[] keyId) {
        b.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(alias));
        b.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, new DEROctetString(keyId));
        return b;
    }

    private static ASN1Encodable attribute(PKCS12SafeBag bag, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        Attribute[] attrs = bag.getAttributes();
        if (attrs != null) {
            for (Attribute a : attrs) {
                if (a.getAttrType().equals(type) && a.getAttrValues().size() > 0) {
                    return a.getAttrValues().getObjectAt(0);
                }
            }
        }
        return null;
    }

    private static String friendlyName(PKCS12SafeBag bag) {
        ASN1Encodable v = attribute(bag, PKCS12SafeBag.friendlyNameAttribute);
        return v instanceof ASN1String ? ((ASN1String) v).getString() : null;
    }

    private static byte[] localKeyId(PKCS12SafeBag bag) {
        ASN1Encodable v = attribute(bag, PKCS12SafeBag.localKeyIdAttribute);
        return v instanceof ASN1OctetString ? ((ASN1OctetString) v).getOctets() : null;
    }

    private static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    private String uniqueAlias(String alias) {
        String a = alias;
        for (int i = 2; entries.containsKey(a); i++) {
            a = alias + "-" + i;
        }
        return a;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Entry e = entries.get(alias);
        return e == null ? null : e.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Entry e = entries.get(alias);
        return e == null || e.chain == null ? null : e.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Entry e = entries.get(alias);
        if (e == null) {
            return null;
        }
        return e.cert != null ? e.cert : e.chain != null ? e.chain[0] : null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry e = entries.get(alias);
        return e == null ? null : new Date(e.date.getTime());
    }

    /** A private key; chain may be null or hold nulls only ({null}) for a key without certificate. */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("Only private keys can be kept");
        }
        List<Certificate> certs = new ArrayList<>();
        if (chain != null) {
            for (Certificate c : chain) {
                if (c == null) {
                    break;
                }
                if (!(c instanceof X509Certificate)) {
                    throw new KeyStoreException("Only X.509 certificates can be kept");
                }
                certs.add(c);
            }
        }
        Entry e = new Entry();
        e.key = (PrivateKey) key;
        e.chain = certs.isEmpty() ? null : certs.toArray(new Certificate[0]);
        entries.put(alias, e);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Protected keys cannot be set");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        // Certificate entries cannot be added through this stub: the call throws
        // UnsupportedOperationException, while the JCA KeyStore contract declares
        // KeyStoreException for a set that fails. Callers catching only KeyStoreException will not
        // catch it, and a certificate entry can only come from loading a file.
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(entries.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        Entry e = entries.get(alias);
        return e != null && e.key != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Entry e = entries.get(alias);
        return e != null && e.cert != null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Entry> me : entries.entrySet()) {
            if (cert.equals(engineGetCertificate(me.getKey()))) {
                return me.getKey();
            }
        }
        return null;
    }
}
