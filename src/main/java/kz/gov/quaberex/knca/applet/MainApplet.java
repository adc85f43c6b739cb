/*
 * Exposes key listing, certificate lookup, signing and verification as public methods, most of
 * which return a ResultWrapper holding either a result or an error-code name. Most key operations
 * share one path: resolve a Storage by name with getStorage, get a password from getPassword (a
 * null password means cancel), then load the key store through the held Provider and read the
 * certificate or key for an alias. An AppletException's message becomes the error code, with the
 * try count attached for a wrong password; other exceptions are logged and reported as the common
 * code. CMS checks decode Base64, attach the content and verify each signer. The rest are digest
 * helpers, a TLS context built from a bundled trust store, and a stream reader.
 */
package kz.gov.quaberex.knca.applet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.smartcardio.CardException;
import javax.swing.JFrame;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.quaberex.knca.applet.osgi.BundleLog;
import kz.gov.quaberex.knca.applet.passwordframe.gui.PasswordDialog;
import kz.gov.quaberex.knca.applet.tokenchooser.gui.TokenChooserDialog;
import kz.gov.quaberex.knca.applet.utils.KeyStoreUtil;
import kz.gov.quaberex.knca.applet.utils.SignatureUtil;
import kz.gov.quaberex.knca.applet.utils.TokenLoader;
import kz.gov.quaberex.knca.applet.utils.X509Util;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;

import org.osgi.service.log.LogService;

/**
 * Holds the Provider that every key store, Signature, CertStore and CMS call here is routed to by
 * name. It also holds the password-mode flag that a background task sets once, shortly after
 * construction.
 */
public class MainApplet {
    /**
     * Passed to the key store utilities, and its getName() selects the implementation in
     * Signature.getInstance, CertStore.getInstance and the CMS generate and verify calls, so it
     * must be set before any of them run.
     */
    private Provider provider = null;
    /**
     * Written by the constructor's background task and read by getPassword; it stays false until
     * that task finishes, and stays false if the check fails.
     */
    boolean usePwdParam = false;
    
    /**
     * Stores the provider, then starts a one-off HTTPS check on a separate thread, so the
     * constructor returns before usePwdParam is known.
     */
    public MainApplet(Provider provider) {
        this.provider = provider;

        // Asynchronously checks whether the password parameter may be used instead of the password dialog
        ExecutorService service = Executors.newSingleThreadExecutor();
        // Any HTTP status other than 200 sets the flag false; a connection or read failure is only
        // logged, leaving it at its earlier value, which is false on a new instance.
        service.execute(() -> {
            
            try {
                URL url = new URL("https://updates.example/updates/allowpass.txt");
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                // Limits the check to 5 seconds to connect and 10 seconds to read, so the
                // background thread cannot hang on an unreachable host.
                con.setConnectTimeout(5000);
                con.setReadTimeout(10000);
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    this.usePwdParam = true;
                } else {
                    this.usePwdParam = false;
                }
                    
            } catch (Exception e) {
                BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e);
            }
            
            BundleLog.LOG.log(LogService.LOG_INFO, "usePwdParam = " + this.usePwdParam);

        });
        // shutdown() lets the single queued task run to the end, then lets the worker thread exit;
        // no further tasks can be submitted.
        service.shutdown();
    }
    
    /**
     * Stores the language in the shared ProgramSettings, which is where the dialog labels used by
     * getPassword are looked up.
     */
    public void setLocale(String lang) {
        ProgramSettings.getInstance().setLanguage(lang);
    }
    
    public Provider getProvider() {
        return provider;
    }
    
    public void setProvider(Provider provider) {
        this.provider = provider;
    }
    
    /**
     * Maps the slot list text from TokenLoader to a wrapper: null or empty gives EMPTY_SLOT, the
     * exact text UNKNOWN_SMARTCARD gives that code, and any other text is returned as the result.
     */
    public ResultWrapper loadSlotList(String storageName) {
        ResultWrapper rw;
        try {
            String result = TokenLoader.loadSlotList(storageName);
            if(result == null || result.isEmpty()) {
                rw = new ResultWrapper(AECodes.EMPTY_SLOT.toString());
            }
            else if (result.equals("UNKNOWN_SMARTCARD")) {
                rw = new ResultWrapper(AECodes.UNKNOWN_SMARTCARD.toString());
            }
            else {
                rw = new ResultWrapper();
                rw.setResult(result);
            }
        } catch (CardException e) {
            rw = new ResultWrapper(AECodes.LOAD_SLOT_LIST_EXCEPTION.toString());
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
        }
        return rw;
    }
    
    /**
     * Builds the file chooser with a new JFrame as its owner and reads the selected path right
     * after construction; whatever getSelectedFilePath returns, including a null, becomes the
     * result.
     */
    public ResultWrapper showFileChooser(String fileExtension, String currentDirectory) {
        FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(), fileExtension, currentDirectory);
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(fileChooserDialog.getSelectedFilePath());
        return rw;
    }
    
    /**
     * Shows the token chooser, then returns the wrapper it built for the chosen storage as is.
     */
    public ResultWrapper showTokenChooser(Storage storage) {
        TokenChooserDialog dialog = new TokenChooserDialog(storage);
        dialog.setVisible(true);
        ResultWrapper rw = dialog.getSelectedStorage();

        return rw;
    }
    
    /**
     * An unknown storage name returns UNKNOWN_STORAGE at once; a token storage opens the token
     * chooser, and any other storage opens the file chooser with the given extension and start
     * directory.
     */
    public ResultWrapper browseKeyStore(String storageName, String fileExtension, String currentDirectory) {
        ResultWrapper rw;
        Storage storage;
        try {
            storage = getStorage(storageName);
        } catch (AppletException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }
        
        if(storage.isToken()) {
            rw = showTokenChooser(storage);
        }
        else {
            rw = showFileChooser(fileExtension, currentDirectory);
        }
        
        return rw;
    }
    
    /**
     * Returns the caller's password when the background check enabled the parameter. Otherwise it
     * uses the fixed cutoff below. A null result means the user cancelled the dialog, and every
     * caller turns that into CANCEL.
     */
    public char[] getPassword(String message, String password) {
        if (this.usePwdParam) {
            return password.toCharArray();
        } else {
            // The password parameter is accepted until 2020-04-01, the dialog is shown afterwards
            if (LocalDate.of(2020, 4, 1).isAfter(LocalDate.now())) {
                return password.toCharArray();
            } else {
                return getPwdDialog(message);
            }
        }        
    }
    
    /**
     * Reads the OK state and the typed password from the dialog once it has been built; if OK was
     * not pressed, null is returned so the caller reports CANCEL.
     */
    private char[] getPwdDialog(String message) {
        PasswordDialog passDialog = new PasswordDialog(message);
        passDialog.dispose();
        boolean result = passDialog.isOkPressed();

        if (result) {
            return passDialog.getPassword();
        }

        return null;
    }
    
    /**
     * Lists the store's certificates of the requested kind as newline-separated lines of the form
     * algorithm|CN|serialHex|alias. For example, an RSA certificate with serial 255 under alias k1
     * gives "RSA|<CN>|ff|k1".
     */
    public ResultWrapper getKeys(String storageName, String storagePath, String password, String type) {
        KeyStore keyStore = null;
        ResultWrapper rw = new ResultWrapper();
        try {
            Storage storage = getStorage(storageName);
            StringBuilder sb = new StringBuilder();
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.getKeys"), password);
            if (pwd != null) {
                keyStore = KeyStoreUtil.getKeyStore(storage, storagePath, pwd, provider);
                // Aliases without a certificate are skipped, and so are certificates that do not
                // match the requested type.
                Enumeration aliases = keyStore.aliases();

                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    if (cert != null) {
                        boolean included = false;
                        // Matches the type without regard to case. A type other than AUTH or SIGN
                        // matches nothing, so the method ends with EMPTY_KEY_LIST.
                        if (type.equalsIgnoreCase("AUTH") && X509Util.isAuthCert(cert)) {
                            included = true;
                        } else if (type.equalsIgnoreCase("SIGN") && X509Util.isSignKey(cert)) {
                            included = true;
                        }

                        if (included) {
                            String algName = "RSA";
                            // Only the two GOST signature OIDs give the GOST label; every other
                            // signature algorithm, whatever it is, is labelled RSA.
                            if (cert.getSigAlgOID().equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.toString())
                                    || cert.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.toString())) {
                                algName = "ГОСТ";
                            }

                            // The newline goes before every entry except the first, so the result
                            // has no trailing separator.
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(algName).append("|");
                            // Takes the first CN value (index 0) from the subject name parsed by
                            // X509Name.
                            sb.append(X509Util.getRdn(new X509Name(cert.getSubjectDN().getName()), X509Name.CN, 0)).append("|");
                            // BigInteger.toString(16) writes the serial in lowercase hex without
                            // leading zeros, for example 4096 becomes "1000".
                            sb.append(cert.getSerialNumber().toString(16)).append("|");
                            sb.append(alias);
                        }
                    }
                }

                if (sb.length() == 0) {
                    rw = new ResultWrapper(AECodes.EMPTY_KEY_LIST.name());
                } else {
                    rw = new ResultWrapper();
                    rw.setResult(sb.toString());
                }
            } else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            // Only a WRONG_PASSWORD failure carries a try count in the result; other
            // AppletException codes leave the result unset.
            if (e.getMessage().equals(AECodes.WRONG_PASSWORD.name())) {
                rw.setResult(e.getTryCount());
            }
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        } finally {
            keyStore = null;
        }
        return rw;
    }
    
    /**
     * Like getKeys, but always asks through the dialog and ignores any password parameter. It
     * returns a list of KeyInfo objects whose certificate text uses the same
     * algorithm|CN|serial|alias layout, with the CN and serial taken from the store entry.
     */
    public ResultWrapper getKeysInfo(String storageName, String storagePath, String type) {
        ResultWrapper rw = new ResultWrapper();
        List<KeyInfo> keyInfoList = new ArrayList<>();
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPwdDialog(ProgramSettings.getInstance().getDictionary("label.enterPass.getKeys"));
            if (pwd != null) {
                KNCACertificateType kncaCertificateType = null;
                // A type other than AUTH or SIGN passes a null certificate type to the provider
                // utility; what that utility does with null decides which entries come back.
                if (type.equalsIgnoreCase("AUTH")) {
                    kncaCertificateType = KNCACertificateType.AUTHENTICATION;
                } else if (type.equalsIgnoreCase("SIGN")) {
                    kncaCertificateType = KNCACertificateType.SIGNATURE;
                }

                Map<String, KeyStoreEntry> storeEntryMap = kz.gov.quaberex.provider.utils.KeyStoreUtil.getKeyStoreEntries(storage, storagePath, kncaCertificateType, pwd, provider);
                // The map key is used as the alias in the entry text, and the entry's certificate
                // supplies the algorithm label, the validity dates and the subject DN.
                storeEntryMap.forEach((s, k) -> {
                    X509Certificate cert = k.getX509Certificate();
                    StringBuilder sb = new StringBuilder();

                    String algName = "RSA";
                    if (cert.getSigAlgOID().equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.toString())
                            || cert.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.toString())) {
                        algName = "ГОСТ";
                    }

                    sb.append(algName).append("|");
                    sb.append(k.getSubjectCn()).append("|");
                    sb.append(k.getSerialNumber()).append("|");
                    sb.append(s);

                    KeyInfo keyInfo = new KeyInfo();
                    keyInfo.setCertInfo(sb.toString());
                    // Both validity dates use parseDateToString, so they share one pattern and
                    // time zone.
                    keyInfo.setCertNotAfter(parseDateToString(cert.getNotAfter()));
                    keyInfo.setCertNotBefore(parseDateToString(cert.getNotBefore()));
                    keyInfo.setSubjectDN(cert.getSubjectDN().getName());
                    keyInfoList.add(keyInfo);
                });

                if (keyInfoList.size() == 0) {
                    rw = new ResultWrapper(AECodes.EMPTY_KEY_LIST.name());
                } else {
                    rw = new ResultWrapper();
                    rw.setResult(keyInfoList);
                }

            } else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (ProviderUtilException e) {
            rw = new ResultWrapper(e.getMessage());
            if (e.getMessage().equals(AECodes.WRONG_PASSWORD.name())) {
                rw.setResult(e.getTryCount());
            }
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }

        return rw;
    }
    
    /**
     * Loads the certificate for the alias and returns its notAfter date as formatted text; the
     * storage, cancel and error handling match the other certificate getters.
     */
    public ResultWrapper getNotAfter(String storageName, String storagePath, String alias, String password) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.getNotAfter"), password);
            if(pwd != null) {
                X509Certificate x509Certificate = X509Util.getX509CertificateFromKeystore(storage, storagePath, alias, pwd, provider);
                rw = new ResultWrapper();
                rw.setResult(parseDateToString(x509Certificate.getNotAfter()));
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        
        return rw;
    }
    
    /**
     * Same flow as getNotAfter, but returns the formatted notBefore date.
     */
    public ResultWrapper getNotBefore(String storageName, String storagePath, String alias, String password) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.getNotBefore"), password);
            if(pwd != null) {
                X509Certificate x509Certificate = X509Util.getX509CertificateFromKeystore(storage, storagePath, alias, pwd, provider);
                rw = new ResultWrapper();
                rw.setResult(parseDateToString(x509Certificate.getNotBefore()));
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        
        return rw;
    }
    
    /**
     * Same flow as getNotAfter, but returns the subject distinguished name as the certificate's
     * getName() gives it.
     */
    public ResultWrapper getSubjectDN(String storageName, String storagePath, String alias, String password) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.getSubjectDN"), password);
            if(pwd != null) {
                X509Certificate x509Certificate = X509Util.getX509CertificateFromKeystore(storage, storagePath, alias, pwd, provider);
                rw = new ResultWrapper();
                rw.setResult(x509Certificate.getSubjectDN().getName());
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        
        return rw;
    }
    
    /**
     * Same flow as getSubjectDN, but returns the issuer distinguished name.
     */
    public ResultWrapper getIssuerDN(String storageName, String storagePath, String alias, String password) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.getIssuerDN"), password);
            if(pwd != null) {
                X509Certificate x509Certificate = X509Util.getX509CertificateFromKeystore(storage, storagePath, alias, pwd, provider);
                rw = new ResultWrapper();
                rw.setResult(x509Certificate.getIssuerDN().getName());
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        
        return rw;
    }
    
    /**
     * Returns the oidIndex-th value (counting from zero) of the first subject attribute whose
     * dotted OID matches oid, ignoring case. For example, with two OU values, index 1 returns the
     * second value.
     */
    public ResultWrapper getRdnByOid(String storageName, String storagePath, String alias, String password, String oid, int oidIndex) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.getRdnByOid"), password);
            if(pwd != null) {
                X509Certificate x509Certificate = X509Util.getX509CertificateFromKeystore(storage, storagePath, alias, pwd, provider);
                X509Name x509Name = new X509Name(x509Certificate.getSubjectDN().getName());
                for (Object o : x509Name.getOIDs()) {
                    DERObjectIdentifier objectIdentifier = (DERObjectIdentifier) o;
                    if (objectIdentifier.getId().equalsIgnoreCase(oid)) {
                        Vector values = x509Name.getValues(objectIdentifier);
                        // With two values and oidIndex 2, 2 - 1 = 1 < 2, so RDN_NOT_FOUND is
                        // thrown; a negative index passes this test but makes Vector.get throw,
                        // which ends as the common error code.
                        if (values.size() - 1 < oidIndex) {
                            BundleLog.LOG.log(LogService.LOG_ERROR, "Индекс идентификатора (oidIndex) больше чем количество RDN по заданому идентификатору (oid).");
                            // This and the throw below are caught by the AppletException handler
                            // in the same method, so the caller gets a wrapper with RDN_NOT_FOUND,
                            // not an exception.
                            throw new AppletException(AECodes.RDN_NOT_FOUND.name());
                        }
                        rw = new ResultWrapper();
                        rw.setResult((String)values.get(oidIndex));
                        // Returns on the first OID that matches, so a later attribute with the
                        // same OID is never looked at.
                        return rw;
                    }
                }

                BundleLog.LOG.log(LogService.LOG_ERROR, "RDN с указаным идентификатором (" + oid + ") не найден.");
                
                throw new AppletException(AECodes.RDN_NOT_FOUND.name());
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        
        return rw;
    }
    
    /**
     * Produces a raw signature, not a CMS envelope, over the UTF-8 bytes of the text, returned as
     * Base64.
     */
    public ResultWrapper signPlainData(String storageName, String storagePath, String alias, String password, String dataToSign) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.signPlainData"), password);
            if(pwd != null) {
                KeyStore ks = KeyStoreUtil.getKeyStore(storage, storagePath, pwd, provider);
                // The private key is read with the same password that opened the key store.
                PrivateKey privateKey = (PrivateKey)ks.getKey(alias, pwd);
                X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                // The Signature algorithm is named by the certificate's signature algorithm OID,
                // and the implementation is taken from the held provider.
                Signature signature = Signature.getInstance(cert.getSigAlgOID(), provider.getName());
                signature.initSign(privateKey);
                signature.update(dataToSign.getBytes("UTF-8"));
                rw = new ResultWrapper();
                rw.setResult(new String(Base64.encode(signature.sign())));
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        }
        catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        return rw;
    }
    
    /**
     * Checks a raw Base64 signature over the UTF-8 bytes of the text against the public key of the
     * alias's certificate. A signature that does not match gives false, while bad Base64 or a bad
     * key gives the common code.
     */
    public ResultWrapper verifyPlainData(String storageName, String storagePath, String alias, String password, String dataToVerify, String base64EcodedSignature) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.verifyPlainData"), password);
            if(pwd != null) {
                X509Certificate x509Certificate = X509Util.getX509CertificateFromKeystore(storage, storagePath, alias, pwd, provider);
                Signature signature = Signature.getInstance(x509Certificate.getSigAlgOID(), provider.getName());
                signature.initVerify(x509Certificate.getPublicKey());
                signature.update(dataToVerify.getBytes("UTF-8"));
                rw = new ResultWrapper();
                rw.setResult(signature.verify(Base64.decode(base64EcodedSignature.getBytes("UTF-8"))));
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        }
        catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        return rw;
    }
    
    /**
     * Builds a CMS SignedData over the UTF-8 bytes of the text with the alias's key and returns
     * its DER encoding in Base64; attached decides whether the content is embedded or left
     * detached.
     */
    public ResultWrapper createCMSSignature(String storageName, String storagePath, String alias, String password, String dataToSign, boolean attached) {
        KeyStore keyStore = null;
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.createCMSSignature"), password);
            if(pwd != null) {
                keyStore = KeyStoreUtil.getKeyStore(storage, storagePath, pwd, provider);
                Certificate[] chain;
                // A token storage supplies only the end-entity certificate, while a file store
                // supplies the full chain; in both cases chain[0] is taken as the signer
                // certificate.
                if(storage.isToken())
                    chain = new Certificate[] {keyStore.getCertificate(alias)};
                else 
                    chain = keyStore.getCertificateChain(alias);
                PrivateKey privateKey = KeyStoreUtil.getPrivateKey(storage, storagePath, alias, pwd, provider);
                X509Certificate x509Certificate = (X509Certificate) chain[0];
                
                CertStore chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(chain)), provider.getName());
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                // Picks the digest from the certificate's signature OID: SHA-1 or SHA-256 for the
                // two RSA OIDs, and the matching GOST digest for the two GOST OIDs. Any other OID
                // ends with UNKNOWN_SIG_ALG.
                if(x509Certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA1);
                else if(x509Certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA256);
                else if(x509Certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_GOST34311_95);
                else if(x509Certificate.getSigAlgOID().equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_GOST3411_GT);
                else
                    throw new AppletException(AECodes.UNKNOWN_SIG_ALG.name());
                // Puts every certificate of the chain into the SignedData, so a verifier can find
                // the signer's certificate inside it.
                generator.addCertificatesAndCRLs(chainStore);
                CMSProcessable content = new CMSProcessableByteArray(dataToSign.getBytes("UTF-8"));
                CMSSignedData signedData = generator.generate(content, attached, provider.getName());
                byte[] signedDataEncoded = signedData.getEncoded();
                
                rw = new ResultWrapper();
                // Base64 output is plain ASCII, so decoding it as ASCII keeps every character.
                rw.setResult(new String(Base64.encode(signedDataEncoded), "ASCII"));             
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        }
        catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        finally {
            keyStore = null;
        }
        
        return rw;
    }
    
    /**
     * Reads the whole file into memory, then signs those bytes exactly as createCMSSignature signs
     * text; a read failure returns FILE_READ_ERROR before any password is asked for.
     */
    public ResultWrapper createCMSSignatureFromFile(String storageName, String storagePath, String alias, String password, String filePath, boolean attached) {
        byte[] data = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            data = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(data);
            
        }
        catch (IOException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            return new ResultWrapper(AECodes.FILE_READ_ERROR.name());
        }
        finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                BundleLog.LOG.log(LogService.LOG_ERROR, null, ex);
                return new ResultWrapper(ex.getMessage());
            }
        }
        
        KeyStore keyStore = null;
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.createCMSSignature"), password);
            if(pwd != null) {
                keyStore = KeyStoreUtil.getKeyStore(storage, storagePath, pwd, provider);
                Certificate[] chain;
                // Same rule as in createCMSSignature: a token storage gives a one-certificate
                // chain, and a file store gives the full stored chain.
                if(storage.isToken())
                    chain = new Certificate[] {keyStore.getCertificate(alias)};
                else
                    chain = keyStore.getCertificateChain(alias);
                PrivateKey privateKey = KeyStoreUtil.getPrivateKey(storage, storagePath, alias, pwd, provider);
                X509Certificate x509Certificate = (X509Certificate)chain[0];
                
                CertStore chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(chain)), provider.getName());
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                if(x509Certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA1);
                else if(x509Certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA256);
                else if(x509Certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_GOST34311_95);
                else if(x509Certificate.getSigAlgOID().equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId()))
                    generator.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_GOST3411_GT);
                else
                    throw new AppletException(AECodes.UNKNOWN_SIG_ALG.name());
                generator.addCertificatesAndCRLs(chainStore);
                // The file bytes are signed as they are, with no text encoding step.
                CMSProcessable content = new CMSProcessableByteArray(data);
                CMSSignedData signedData = generator.generate(content, attached, provider.getName());
                byte[] signedDataEncoded = signedData.getEncoded();
                
                rw = new ResultWrapper();
                rw.setResult(new String(Base64.encode(signedDataEncoded), "ASCII"));
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        }
        catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        finally {
            keyStore = null;
        }
        
        return rw;
    }
    
    /**
     * Returns true only if every signer verifies against every embedded certificate that matches
     * its signer ID. A detached signature is checked against the UTF-8 bytes of signedData, and an
     * attached one ignores that argument.
     */
    public ResultWrapper verifyCMSSignature(String sigantureToVerify, String signedData) {
        ResultWrapper rw;
        try {
            CMSSignedData cms = new CMSSignedData(Base64.decode(sigantureToVerify));
            boolean isAttachedContent = (cms.getSignedContent() != null);

            // Attached content is parsed again from its own encoding; detached content is joined
            // with the given bytes so each signer's digest is computed over them.
            if(isAttachedContent)
                cms = new CMSSignedData(cms.getEncoded());
            else {
                CMSProcessableByteArray data = new CMSProcessableByteArray(signedData.getBytes("UTF-8"));
                cms = new CMSSignedData(data, cms.getEncoded());
            }
            

            SignerInformationStore signers = cms.getSignerInfos();
            // Only certificates carried inside the signature are used, so verification does not
            // depend on any local key store.
            CertStore certs = cms.getCertificatesAndCRLs("Collection", provider.getName());
            
            Iterator<?> it = signers.getSigners().iterator();
            
            // A signature without signers, or a signer whose certificate is not embedded, is not valid
            boolean overAllResult = signers.size() > 0;
            while(it.hasNext()) {
                SignerInformation signer = (SignerInformation)it.next();
                Collection<?> certCollection = certs.getCertificates(signer.getSID());
                // Once the result is false, the && stops any later signer.verify call from
                // running, though the loops still go over the remaining signers.
                overAllResult = overAllResult && !certCollection.isEmpty();
                Iterator<?> certIt = certCollection.iterator();
                while(certIt.hasNext()) {
                    X509Certificate cert = (X509Certificate)certIt.next();
                    overAllResult = overAllResult && signer.verify(cert, provider.getName());
                        
                }
            }
            rw = new ResultWrapper();
            rw.setResult(overAllResult);
            return rw;
            
        }
        catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            // A failure whose cause is a SignatureException gives SIGNATURE_VALIDATION_ERROR
            // together with false; any other failure gives the common code.
            if (e.getCause() instanceof SignatureException) {
                rw = new ResultWrapper(AECodes.SIGNATURE_VALIDATION_ERROR.name(), false);
                return rw;                
            }
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        
        return rw;
    }
    
    /**
     * Same check as verifyCMSSignature, but detached content is the raw bytes of the file; the
     * file is read even when the signature turns out to be attached.
     */
    public ResultWrapper verifyCMSSignatureFromFile(String signatureToVerify, String filePath) {
        byte[] signedData = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            signedData = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(signedData);
            
        }
        catch (IOException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            return new ResultWrapper(AECodes.FILE_READ_ERROR.name());
        }
        finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                BundleLog.LOG.log(LogService.LOG_ERROR, null, ex);
                return new ResultWrapper(ex.getMessage());
            }
        }
        
        ResultWrapper rw;
        try {
            CMSSignedData cms = new CMSSignedData(Base64.decode(signatureToVerify));
            
            boolean isAttachedContent = (cms.getSignedContent() != null);

            if(isAttachedContent)
                cms = new CMSSignedData(cms.getEncoded());
            else {
                // The file bytes are used as they are, so a detached signature made over text
                // verifies only if the file holds exactly those UTF-8 bytes.
                CMSProcessableByteArray data = new CMSProcessableByteArray(signedData);
                cms = new CMSSignedData(data, cms.getEncoded());
            }
            SignerInformationStore signers = cms.getSignerInfos();
            CertStore certs = cms.getCertificatesAndCRLs("Collection", provider.getName());
            
            Iterator<?> it = signers.getSigners().iterator();
            
            // A signature without signers, or a signer whose certificate is not embedded, is not valid
            boolean overAllResult = signers.size() > 0;
            while(it.hasNext()) {
                SignerInformation signer = (SignerInformation)it.next();
                Collection<?> certCollection = certs.getCertificates(signer.getSID());
                overAllResult = overAllResult && !certCollection.isEmpty();
                Iterator<?> certIt = certCollection.iterator();
                while(certIt.hasNext()) {
                    X509Certificate cert = (X509Certificate)certIt.next();
                    overAllResult = overAllResult && signer.verify(cert, provider.getName());
                        
                }
            }
            rw = new ResultWrapper();
            rw.setResult(overAllResult);
            return rw;
        }
        catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            if (e.getCause() instanceof SignatureException) {
                rw = new ResultWrapper(AECodes.SIGNATURE_VALIDATION_ERROR.name(), false);
                return rw;                
            }
            rw = new ResultWrapper(AECodes.COMMON.toString());
        }
        return rw;
    }

    /**
     * Resolves the storage through Storage.get; a null lookup is logged and thrown as
     * UNKNOWN_STORAGE, which each caller turns into that error code.
     */
    private Storage getStorage(String storageName) throws AppletException {
        Storage storage = Storage.get(storageName);
        if(storage == null) {
            BundleLog.LOG.log(LogService.LOG_ERROR, "Unknown storage name : " + storageName);
            throw new AppletException(AECodes.UNKNOWN_STORAGE.toString());
        }
        
        return storage;
    }
    
    /**
     * Hands the XML, key location, alias, password and provider to SignatureUtil.signXml and
     * returns its output as the result; only AppletException is turned into an error code here.
     */
    public ResultWrapper signXml(String storageName, String storagePath, String alias, String password, String xmlToSign) {
        KeyStore keyStore = null;
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            rw = new ResultWrapper();
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.signXml"), password);
            if(pwd != null) {
                rw.setResult(SignatureUtil.signXml(storage, storagePath, alias, pwd, provider, xmlToSign));
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
                
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        finally {
            keyStore = null;
        }
        
        return rw;
    }
    
    /**
     * Signs the element picked by name and ID attribute through SignatureUtil.signXmlById, placing
     * the signature under signatureParentElement.
     */
    public ResultWrapper signXmlByElementId(String storageName, String storagePath, String alias, String password, String xmlToSign, 
            String elementName, String idAttrName, String signatureParentElement) {
        ResultWrapper rw;
        try {
            Storage storage = getStorage(storageName);
            rw = new ResultWrapper();
            // A null element name or parent element is passed on as an empty string; idAttrName is
            // passed on unchanged.
            if(elementName == null)
                elementName = "";
            if(signatureParentElement == null)
                signatureParentElement = "";
            char[] pwd = getPassword(ProgramSettings.getInstance().getDictionary("label.enterPass.signXmlByElementId"), password);
            if(pwd != null) {
                rw.setResult(SignatureUtil.signXmlById(storage, storagePath, alias, pwd, provider, xmlToSign, elementName, idAttrName, signatureParentElement));
            }
            else {
                rw = new ResultWrapper(AECodes.CANCEL.toString());
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        
        return rw;
    }
    
    /**
     * Returns the verification outcome of SignatureUtil.verifyXml for the whole XML, or the
     * AppletException's code.
     */
    public ResultWrapper verifyXml(String xmlSignature) {
        ResultWrapper rw;
        try {
            rw = new ResultWrapper();
            rw.setResult(SignatureUtil.verifyXml(xmlSignature));
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        
        return rw;
    }
    
    /**
     * Verifies with the ID attribute name and signature element given, so signatures made by
     * signXmlByElementId can be checked.
     */
    public ResultWrapper verifyXml(String xmlSignature, String idAttrName, String signatureElement) {
        ResultWrapper rw;
        try {
            rw = new ResultWrapper();
            rw.setResult(SignatureUtil.verifyXml(xmlSignature, idAttrName, signatureElement));
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
            if(e.getMessage().equals(AECodes.WRONG_PASSWORD.name()))
                rw.setResult(e.getTryCount());
        }
        
        return rw;
    }
    
    /**
     * Formats the date as day.month.year hour:minute:second on a 24-hour clock, in the Asia/Almaty
     * zone whatever the machine's own zone; null stays null.
     */
    private String parseDateToString(Date date) {
        if(date == null)
            return null;
        String pattern = "dd.MM.yyyy HH:mm:ss";
        // SimpleDateFormat is not thread-safe, so a new one is made on each call and never shared.
        DateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(TimeZone.getTimeZone("Asia/Almaty"));
        return df.format(date);
    }
    
    /**
     * Digests the UTF-8 bytes of the text with the named algorithm and returns the hash as hex,
     * two characters per byte, so a 32-byte SHA-256 hash gives 64 characters.
     */
    public ResultWrapper getHash(String data, String digestAlgName) {
        ResultWrapper rw = new ResultWrapper();
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgName);
            md.update(data.getBytes("UTF-8"));
            hash = md.digest();
        } catch (NoSuchAlgorithmException ex) {
            rw = new ResultWrapper("Алгоритм шифрования " + digestAlgName + " не найден.");
            return rw;
        } catch (Exception e) {
            rw = new ResultWrapper(e.getMessage());
            return rw;
        }
        rw.setResult(Hex.encodeStr(hash));

        return rw;
    }
    
    /**
     * Returns the GOST 34.11 digest of the bytes in Base64, with the algorithm looked up among the
     * installed providers. On failure it returns the exception's message, so the return value
     * alone cannot tell a digest from an error.
     */
    public String convertByteGost3411ForITS(byte[] original) {
		try {
			MessageDigest md = MessageDigest.getInstance("GOST3411");
			md.update(original);
			byte[] digest = md.digest();
			return new String(Base64.encode(digest));
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}


	/**
	 * Same as convertByteGost3411ForITS, applied to the UTF-8 bytes of the text.
	 */
	public String convertStringGost3411ForITS(String original) {
		try {
			MessageDigest md = MessageDigest.getInstance("GOST3411");
			md.update(original.getBytes("UTF-8"));
			byte[] digest = md.digest();
			return new String(Base64.encode(digest));
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}
	
	/**
	 * Builds a TLS context that trusts only the certificates in the bundled trusted.jks resource.
	 * It gives no key managers, so no client certificate is offered.
	 */
	public SSLContext createSSLContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// A null password lets the JKS store load without checking its integrity, which is all
		// that is needed for trust anchors.
		keyStore.load(MainApplet.class.getResourceAsStream("/trusted.jks"), null);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		SSLContext sslCtx = SSLContext.getInstance("TLS");
		sslCtx.init(null, tmf.getTrustManagers(), new SecureRandom());

		return sslCtx;
	}

	/**
	 * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1. For
	 * example, 2500 bytes might come as reads of 1024, 1024 and 452. An empty stream gives an
	 * empty array.
	 */
	public byte[] getBytesFromIS(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[1024];
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		// The stream passed in is not closed here, so the caller keeps ownership of it.
		buffer.flush();
		return buffer.toByteArray();
	}
}
