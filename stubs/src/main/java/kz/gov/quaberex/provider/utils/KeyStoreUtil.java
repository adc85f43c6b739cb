/*
 * Stand-in for the provider utility library's key store helpers: key stores through the KALKAN
 * provider (a file container is a key store file, or a folder for new keys and for finding the file
 * that holds a certificate's key; a token's container is its reader's name), key pairs with their
 * certification requests, certificate installation, password change, and the default CA
 * certificates from the folder named by the system property security.ca.dir.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.reference.KeyStoreEntry;

public class KeyStoreUtil {

    public static final String CA_DIR_PROPERTY = "security.ca.dir";

    /** A file store's password: upper and lower case letters and a digit, 6 to 32 characters. */
    private static final Pattern FILE_PASSWORD = Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{6,32}$");

    private static final Pattern OID = Pattern.compile("[0-9]+(\\.[0-9]+)+");

    /** Opens the key store; WRONG_KEYSTORE_PASSWORD, BLOCKED_KEYSTORE_PASSWORD, KEYSTORE_FILE_NOT_FOUND, KEYSTORE_LOAD_ERROR. */
    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws ProviderUtilException {
        if (storage.isToken()) {
            return load(storage, new ByteArrayInputStream(container.getBytes(StandardCharsets.UTF_8)), password, provider);
        }
        File file = new File(container);
        if (!file.isFile()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND, "No key store file " + container);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return load(storage, in, password, provider);
        } catch (IOException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, "Cannot read " + container, e);
        }
    }

    /** Each key's alias with its certificate (a key without one has an entry without a certificate). */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(KeyStore keyStore, char[] password) throws ProviderUtilException {
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    Certificate c = keyStore.getCertificate(alias);
                    entries.put(alias, new KeyStoreEntry(c instanceof X509Certificate ? (X509Certificate) c : null));
                }
            }
        } catch (KeyStoreException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e.getMessage(), e);
        }
        return entries;
    }

    /** The key under the alias with its certificate chain; KEY_NOT_FOUND without a key or a certificate. */
    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password)
            throws ProviderUtilException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = keyStore.getKey(alias, password);
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (!(key instanceof PrivateKey) || chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_NOT_FOUND, "No key with a certificate under " + alias);
        }
        List<X509Certificate> certs = new ArrayList<>();
        for (Certificate c : chain) {
            certs.add((X509Certificate) c);
        }
        return new SigningEntity((PrivateKey) key, certs);
    }

    /** The certificates in the files of the security.ca.dir folder (none when it is unset). */
    public static List<X509Certificate> getDefaultCACerts() {
        List<X509Certificate> certs = new ArrayList<>();
        String dir = System.getProperty(CA_DIR_PROPERTY);
        File[] files = dir == null || dir.isBlank() ? null : new File(dir).listFiles(File::isFile);
        if (files == null) {
            return certs;
        }
        Arrays.sort(files);
        for (File f : files) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                for (Certificate c : certificateFactory().generateCertificates(in)) {
                    certs.add((X509Certificate) c);
                }
            } catch (IOException | CertificateException e) {
                // a file that holds no certificates adds none
            }
        }
        return certs;
    }

    /**
     * Makes a key pair of the algorithm (a signature OID, or RSA, GOST2004, GOST2015) and gives
     * its certification request (PEM). A file container is a folder (or a file in it) that gets
     * a new key store file; on a token the key goes onto the card in the container reader. On an
     * ID card the first key pair without a certificate whose id is not omitted is used instead,
     * when there is one.
     */
    public static String genKeyPairAndGetCSR(Storage storage, String container, char[] password, String algorithm,
            int length, X509Name subject, X509ExtensionsGenerator extensions, Set<String> omittedKeyIds, Provider provider)
            throws ProviderUtilException {
        String sigOid = signatureOid(algorithm);
        Provider p = kalkan(provider);
        try {
            KeyPairGenerator kpg = p != null ? KeyPairGenerator.getInstance(sigOid, p) : KeyPairGenerator.getInstance(sigOid);
            KeyPair pair;
            String keyId;
            if (storage.isToken()) {
                KeyStore card = getKeyStore(storage, container, password, provider);
                pair = storage == Storage.KZIDCARD ? unusedKeyPair(card, password, omittedKeyIds) : null;
                if (pair != null) {
                    keyId = KALKANUtils.getKeyIdFromPK(pair.getPublic());
                } else {
                    byte[] rnd = new byte[20];
                    new SecureRandom().nextBytes(rnd);
                    keyId = Hex.encodeStr(rnd);
                    AKAlgorithmParameterSpec spec = new AKAlgorithmParameterSpec(new Smartcard(storage.getName(), container), keyId, password);
                    spec.setKeyLength(length);
                    kpg.initialize(spec);
                    try {
                        pair = kpg.generateKeyPair();
                    } catch (RuntimeException e) {
                        throw failure(e);
                    }
                }
            } else {
                File dir = new File(container);
                if (dir.isFile()) {
                    dir = dir.getAbsoluteFile().getParentFile();
                }
                if (!dir.isDirectory()) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND, "No folder " + container);
                }
                kpg.initialize(length);
                pair = kpg.generateKeyPair();
                keyId = KALKANUtils.getKeyIdFromPK(pair.getPublic());
                KeyStore ks = newKeyStore(storage.getName(), provider);
                ks.load(null, null);
                ks.setKeyEntry(keyId, pair.getPrivate(), password, new Certificate[] {null});
                save(ks, new File(dir, filePrefix(sigOid) + keyId + (storage == Storage.JKS ? ".jks" : ".p12")), password);
            }
            extensions.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(Hex.decode(keyId)));
            ASN1Set attributes = new ASN1Set(new Attribute(
                    org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions.generate())));
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(sigOid, subject, pair.getPublic(), attributes,
                    pair.getPrivate(), p != null ? p.getName() : null);
            StringWriter w = new StringWriter();
            try (PemWriter pem = new PemWriter(w)) {
                pem.writeObject(new PemObject("CERTIFICATE REQUEST", csr.getEncoded()));
            }
            return w.toString();
        } catch (ProviderUtilException e) {
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_GENERATION_ERROR, "Key generation failed: " + e.getMessage(), e);
        }
    }

    /**
     * The first key pair of the card that has no certificate yet and whose id (hex of
     * KALKANUtils.createKeyId) is not omitted; null when there is none.
     */
    private static KeyPair unusedKeyPair(KeyStore card, char[] password, Set<String> omittedKeyIds)
            throws GeneralSecurityException {
        for (String alias : Collections.list(card.aliases())) {
            if (card.isKeyEntry(alias) && card.getCertificate(alias) == null) {
                PrivateKey key = (PrivateKey) card.getKey(alias, password);
                PublicKey publicKey = publicKey(key);
                if (publicKey != null && (omittedKeyIds == null
                        || !omittedKeyIds.contains(KALKANUtils.getKeyIdFromPK(publicKey)))) {
                    return new KeyPair(publicKey, key);
                }
            }
        }
        return null;
    }

    /** The public key of an RSA or elliptic-curve (GOST) private key; null for another key. */
    private static PublicKey publicKey(PrivateKey key) throws GeneralSecurityException {
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
        }
        if (key instanceof ECPrivateKey) {
            ECParameterSpec params = ((ECPrivateKey) key).getParameters();
            return KeyFactory.getInstance(key.getAlgorithm(), BouncyCastleProvider.PROVIDER_NAME).generatePublic(
                    new ECPublicKeySpec(params.getG().multiply(((ECPrivateKey) key).getD()).normalize(), params));
        }
        return null;
    }

    /**
     * Puts the certificate, with its issuers among the default CA certificates, on the key that
     * matches it; gives the key store file's path (a token's container). In a folder every
     * .p12/.pfx/.jks file that opens with the password is tried. INAPPROPRIATE_CERT when the
     * file or token has no such key, KEYSTORE_FILE_NOT_FOUND when no file of the folder has it,
     * UNKNOWN_KNCA_CERTIFICATE_TYPE for a certificate neither for authentication nor for signing.
     */
    public static String setX509Certificate(Storage storage, String container, char[] password, X509Certificate cert,
            Provider provider) throws ProviderUtilException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException, IOException {
        if (X509Util.getKNCACertificateType(cert).isEmpty()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE,
                    "The certificate is neither for authentication nor for signing");
        }
        File file = new File(container);
        if (storage.isToken() || file.isFile()) {
            KeyStore ks = getKeyStore(storage, container, password, provider);
            String alias = matchingAlias(ks, password, cert, provider);
            if (alias == null) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.INAPPROPRIATE_CERT,
                        "The key store " + container + " has no key for the certificate");
            }
            install(ks, alias, password, cert, storage.isToken() ? null : file);
            return container;
        }
        File[] files = file.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(p12|pfx|jks)"));
        if (files == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND, "No key store file or folder " + container);
        }
        Arrays.sort(files);
        ProviderUtilException wrongPassword = null;
        boolean opened = false;
        for (File f : files) {
            KeyStore ks;
            try {
                ks = getKeyStore(storage, f.getPath(), password, provider);
            } catch (ProviderUtilException e) {
                if (e.getCode() == ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD) {
                    wrongPassword = e;
                }
                continue;
            }
            opened = true;
            String alias = matchingAlias(ks, password, cert, provider);
            if (alias != null) {
                install(ks, alias, password, cert, f);
                return f.getPath();
            }
        }
        if (!opened && wrongPassword != null) {
            throw wrongPassword;
        }
        throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND,
                "No key store file in " + container + " holds the certificate's key");
    }

    /**
     * Rewrites a key store file under a new password. UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION for
     * tokens, WRONG_PASSWORD_PATTERN, CHANGE_PASSWORD_CONSTRAINT for a store with an empty alias.
     */
    public static void changePassword(Storage storage, String container, char[] oldPassword, char[] newPassword,
            Provider provider) throws ProviderUtilException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException, IOException {
        if (storage.isToken()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
                    "Password change is for key store files only");
        }
        if (newPassword == null || !FILE_PASSWORD.matcher(new String(newPassword)).matches()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN,
                    "A password needs upper and lower case letters and a digit, 6 to 32 characters");
        }
        KeyStore ks = getKeyStore(storage, container, oldPassword, provider);
        List<String> aliases = Collections.list(ks.aliases());
        if (aliases.contains("")) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT, "The key store has an empty alias");
        }
        try {
            for (String alias : aliases) {
                if (ks.isKeyEntry(alias)) {
                    Certificate[] chain = ks.getCertificateChain(alias);
                    ks.setKeyEntry(alias, ks.getKey(alias, oldPassword), newPassword, chain != null ? chain : new Certificate[] {null});
                }
            }
        } catch (UnrecoverableKeyException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e.getMessage(), e);
        }
        save(ks, new File(container), newPassword);
    }

    /** Deletes the entry under the alias; KEY_NOT_FOUND when there is none. */
    public static void deleteEntry(Storage storage, String container, char[] password, String alias, Provider provider)
            throws ProviderUtilException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, IOException {
        KeyStore ks = getKeyStore(storage, container, password, provider);
        if (!ks.containsAlias(alias)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_NOT_FOUND, "No entry " + alias);
        }
        ks.deleteEntry(alias);
    }

    private static Provider kalkan(Provider provider) {
        return provider != null ? provider : Security.getProvider("KALKAN");
    }

    private static KeyStore newKeyStore(String type, Provider provider) throws KeyStoreException {
        Provider p = kalkan(provider);
        return p != null ? KeyStore.getInstance(type, p) : KeyStore.getInstance(type);
    }

    private static CertificateFactory certificateFactory() throws CertificateException {
        Provider p = kalkan(null);
        return p != null ? CertificateFactory.getInstance("X.509", p) : CertificateFactory.getInstance("X.509");
    }

    private static KeyStore load(Storage storage, InputStream in, char[] password, Provider provider) throws ProviderUtilException {
        try {
            KeyStore ks = newKeyStore(storage.getName(), provider);
            ks.load(in, password);
            return ks;
        } catch (IOException | GeneralSecurityException e) {
            throw failure(e);
        }
    }

    /** The failure of opening a key store or using a token, from its KalkanException or message. */
    private static ProviderUtilException failure(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof KalkanException) {
                KalkanException ke = (KalkanException) t;
                Object retry = ke.get("RetryCount");
                int tries = retry instanceof Integer ? (Integer) retry : -1;
                if (ke.getErrorCode() == PCSCCode.PIN_BLOCKED || (ke.getErrorCode() == PCSCCode.WRONG_PIN && tries == 0)) {
                    return new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD, ke.getMessage(), e, 0);
                }
                if (ke.getErrorCode() == PCSCCode.WRONG_PIN || ke.getErrorCode() == PCSCCode.INVALID_PIN_VALUE) {
                    return new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, ke.getMessage(), e, tries);
                }
                return new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, ke.getMessage(), e);
            }
        }
        String msg = String.valueOf(e.getMessage()).toLowerCase();
        if (msg.contains("wrong password") || msg.contains("password was incorrect") || e.getCause() instanceof UnrecoverableKeyException) {
            return new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e.getMessage(), e);
        }
        return new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e.getMessage(), e);
    }

    private static String signatureOid(String algorithm) throws ProviderUtilException {
        if (algorithm != null && OID.matcher(algorithm).matches()) {
            return algorithm;
        }
        switch (algorithm == null ? "" : algorithm.toUpperCase()) {
            case "RSA":
                return PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
            case "GOST2004":
            case "ECGOST3410":
            case "ECGOST34310":
                return KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId();
            case "GOST2015":
            case "ECGOST3410-2015":
            case "ECGOST34310-2015":
                return KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId();
            default:
                throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_GENERATION_ERROR, "Unknown key algorithm " + algorithm);
        }
    }

    private static String filePrefix(String sigOid) {
        if (sigOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            return "RSA_";
        }
        if (sigOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            return "RSA256_";
        }
        if (sigOid.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
            return "GOSTGT_";
        }
        if (sigOid.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
            return "GOSTKNCA_";
        }
        return "GOST512_";
    }

    /** The alias of the key whose public key is the certificate's, or null. */
    private static String matchingAlias(KeyStore ks, char[] password, X509Certificate cert, Provider provider)
            throws KeyStoreException, NoSuchAlgorithmException {
        PublicKey pub = cert.getPublicKey();
        for (String alias : Collections.list(ks.aliases())) {
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            Certificate own = ks.getCertificate(alias);
            if (own != null && Arrays.equals(own.getPublicKey().getEncoded(), pub.getEncoded())) {
                return alias;
            }
            try {
                Key key = ks.getKey(alias, password);
                if (key instanceof PrivateKey && matches((PrivateKey) key, pub, provider)) {
                    return alias;
                }
            } catch (UnrecoverableKeyException e) {
                // a key this password does not open is not the one
            }
        }
        return null;
    }

    /** Whether the private key belongs to the public key: RSA moduli, else a test signature. */
    private static boolean matches(PrivateKey key, PublicKey pub, Provider provider) {
        if (key instanceof RSAKey || pub instanceof RSAKey) {
            return key instanceof RSAKey && pub instanceof RSAKey
                    && ((RSAKey) key).getModulus().equals(((RSAKey) pub).getModulus());
        }
        try {
            Algorithms alg = Algorithms.of(key);
            byte[] data = new byte[32];
            new SecureRandom().nextBytes(data);
            Signature s = Algorithms.signature(alg.signatureName, provider);
            s.initSign(key);
            s.update(data);
            byte[] sig = s.sign();
            Signature v = Algorithms.signature(alg.signatureName, provider);
            v.initVerify(pub);
            v.update(data);
            return v.verify(sig);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Sets the certificate chain on the key and writes the store back to file (tokens write at once). */
    private static void install(KeyStore ks, String alias, char[] password, X509Certificate cert, File file)
            throws ProviderUtilException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        try {
            List<X509Certificate> chain = chainOf(cert);
            ks.setKeyEntry(alias, ks.getKey(alias, password), password, chain.toArray(new Certificate[0]));
        } catch (UnrecoverableKeyException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e.getMessage(), e);
        }
        if (file != null) {
            save(ks, file, password);
        }
    }

    /** The certificate followed by its issuers among the default CA certificates, as far as they go. */
    private static List<X509Certificate> chainOf(X509Certificate cert) {
        List<X509Certificate> cas = getDefaultCACerts();
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(cert);
        X509Certificate current = cert;
        while (chain.size() <= cas.size() && !current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
            X509Certificate issuer = null;
            for (X509Certificate ca : cas) {
                if (ca.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && !chain.contains(ca)) {
                    try {
                        current.verify(ca.getPublicKey());
                        issuer = ca;
                        break;
                    } catch (GeneralSecurityException | RuntimeException e) {
                        // not this one
                    }
                }
            }
            if (issuer == null) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    /** Writes the store to a new file beside the target, then moves it over the target. */
    private static void save(KeyStore ks, File file, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password);
        Path target = file.toPath();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, out.toByteArray());
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
